/*
 * 替身（stand-in）：分享SDK的回调，见 cn.sharesdk.framework.Platform。
 */
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 分享前按平台修改分享内容 */
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
