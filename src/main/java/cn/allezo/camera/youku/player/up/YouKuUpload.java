/*
 * Supplies the client id by reading the youku_client_id string resource through the application
 * context from BaseApplication.getAppContext().
 */
package cn.allezo.camera.youku.player.up;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;

/**
 * 视频托管方的上传。分享界面只用到它的客户端编号（设置 youku_client_id），用来向开放接口查视频的状态。
 */
public class YouKuUpload {

	public static String getCLIENT_ID() {
		return BaseApplication.getAppContext().getString(R.string.youku_client_id);
	}
}
