/*
 * Opens the list of share platforms for one file record. The callback fills in the title and link
 * for the chosen platform just before sending, and uses a default text when the description is
 * null or empty.
 */
package cn.allezo.camera.carshare;

import android.content.Context;

import cn.allezo.camera.R;
import cn.allezo.camera.common.FileRecord;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * 分享一条视频或图片：弹出分享平台的列表，分享它的描述和地址。
 */
public class ShareUtil {

	public static void showShare(final Context context, final FileRecord fileRecord) {
		OnekeyShare oks = new OnekeyShare();
		oks.disableSSOWhenAuthorize();
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				String describe = fileRecord.getDescription();
				paramsToShare.setTitle(describe == null || describe.equals("") ? context.getString(R.string.to_look_my_share) : describe);
				paramsToShare.setUrl(fileRecord.getUrl());
			}
		});
		oks.show(context);
	}
}
