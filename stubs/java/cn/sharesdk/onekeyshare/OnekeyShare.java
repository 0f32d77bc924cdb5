/*
 * 替身（stand-in）：分享SDK的一键分享，见 cn.sharesdk.framework.Platform。
 * show() 弹出平台列表；选一个平台后由回调填写分享内容，再由该平台分享。
 */
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {

	private ShareContentCustomizeCallback mCallback;

	/** 授权时不用客户端单点登录（替身不做授权，什么也不做） */
	public void disableSSOWhenAuthorize() {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		mCallback = callback;
	}

	public void show(Context context) {
		// This stub always offers these three platforms, while ShareSDK's one-key share lists the
		// platforms set up for the app.
		final Platform[] platforms = { new QQ(context), new SinaWeibo(context), new Wechat(context) };
		String[] labels = new String[platforms.length];
		for (int i = 0; i < platforms.length; i++) {
			labels[i] = platforms[i].getLabel();
		}
		new AlertDialog.Builder(context).setTitle("分享到").setItems(labels, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Platform.ShareParams params = new Platform.ShareParams();
				if (mCallback != null) {
					mCallback.onShare(platforms[which], params);
				}
				platforms[which].share(params);
			}
		}).setNegativeButton("取消", null).show();
	}
}
