/*
 * Plays a video by id in the VideoView it was given: the address is the video_url string resource
 * followed by the id and ".mp4", and playback starts straight away.
 */
package cn.allezo.camera.youku.player.base;

import android.net.Uri;
import android.widget.VideoView;

import cn.allezo.camera.R;

/**
 * 播放器：按视频编号播放。视频放在设置 video_url 给的地址下，文件名是 编号.mp4。
 */
public class YoukuPlayer {
	private final VideoView mVideoView;

	YoukuPlayer(VideoView videoView) {
		mVideoView = videoView;
	}

	public void playVideo(String vid) {
		mVideoView.setVideoURI(Uri.parse(mVideoView.getContext().getString(R.string.video_url) + vid + ".mp4"));
		mVideoView.start();
	}
}
