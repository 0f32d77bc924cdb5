/*
 * 替身（stand-in）：分享SDK（cn.sharesdk）在这里拿不到，这是只含应用调用的成员的简单替代，随应用一起编译。
 * 不连接任何分享平台：share() 检查要分享的图片（或网址），再用Toast显示分享到哪个平台、分享了什么。
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

/** 一个分享平台 */
public class Platform {

	/** 分享类型：图片 */
	public static final int SHARE_IMAGE = 2;

	private final Context mContext;
	private final String mName;
	private final String mLabel;

	protected Platform(Context context, String name, String label) {
		mContext = context;
		mName = name;
		mLabel = label;
	}

	public String getName() {
		return mName;
	}

	/** 平台的中文名 */
	public String getLabel() {
		return mLabel;
	}

	/** 分享，结果用Toast显示 */
	public void share(ShareParams params) {
		String result;
		String path = params.getImagePath();
		if (params.getUrl() != null) {
			String title = params.getTitle() == null ? "" : "“" + params.getTitle() + "” ";
			result = "已分享到" + mLabel + "：" + title + params.getUrl();
		} else if (path == null || path.length() == 0) {
			result = mLabel + "分享失败：没有要分享的内容";
		} else if (!new File(path).isFile()) {
			result = mLabel + "分享失败：找不到图片 " + path;
		} else {
			String title = params.getTitle() == null ? "" : "“" + params.getTitle() + "” ";
			String type = params.getShareType() == SHARE_IMAGE ? "图片" : "";
			result = "已分享到" + mLabel + "：" + title + type + new File(path).getName();
		}
		// Results go only to this Toast. ShareSDK's own share() works in the background and
		// reports through a PlatformActionListener, which this stub has no way to set.
		Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
	}

	/** 分享的内容 */
	public static class ShareParams {
		private String mImagePath;
		private String mTitle;
		private int mShareType;
		private String mUrl;

		public void setImagePath(String imagePath) {
			mImagePath = imagePath;
		}

		public String getImagePath() {
			return mImagePath;
		}

		public void setTitle(String title) {
			mTitle = title;
		}

		public String getTitle() {
			return mTitle;
		}

		public void setShareType(int shareType) {
			mShareType = shareType;
		}

		public int getShareType() {
			return mShareType;
		}

		/** 分享一个网址（分享页的视频和图片） */
		public void setUrl(String url) {
			mUrl = url;
		}

		public String getUrl() {
			return mUrl;
		}
	}
}
