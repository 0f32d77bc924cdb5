/*
 * 替身（stand-in）：分享SDK的微信好友平台，见 cn.sharesdk.framework.Platform。
 */
package cn.sharesdk.wechat.friends;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {

	public static final String NAME = "Wechat";

	public Wechat(Context context) {
		super(context, NAME, "微信好友");
	}
}
