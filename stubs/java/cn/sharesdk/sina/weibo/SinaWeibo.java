/*
 * 替身（stand-in）：分享SDK的新浪微博平台，见 cn.sharesdk.framework.Platform。
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

	public static final String NAME = "SinaWeibo";

	public SinaWeibo(Context context) {
		super(context, NAME, "新浪微博");
	}
}
