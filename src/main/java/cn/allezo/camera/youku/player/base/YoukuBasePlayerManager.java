/*
 * Connects a VideoView-based player to its host activity. attach wires the play/pause and
 * full-screen buttons on a YoukuPlayerView and hands a YoukuPlayer to the subclass. The activity
 * forwards lifecycle events, back keys and configuration changes here. mFullScreen is the one
 * switch between small and full screen: goFullScreen and goSmall change it together with window
 * flags, requested orientation and layout params, then call the matching abstract callback. attach
 * must run before any method that reads mPlayerView.
 */
package cn.allezo.camera.youku.player.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import cn.allezo.camera.R;

/**
 * 播放管理者：界面把生命周期和按键交给它，它管播放器和小屏/全屏的切换。
 * 界面实现拿到播放器（onInitializationSuccess）和切换小屏/全屏的回调。
 */
public abstract class YoukuBasePlayerManager {
	private final Activity mActivity;
	private YoukuPlayerView mPlayerView;
	private boolean mFullScreen;
	/**
	 * Result of the last onKeyDown, read back through shouldCallSuperKeyDown so the activity knows
	 * whether to pass the key on.
	 */
	private boolean mCallSuperKeyDown = true;
	/** 界面暂停前是否在播放、播到了哪里 */
	private boolean mWasPlaying;
	/**
	 * Position saved by onPause; it is used only when mWasPlaying is set.
	 */
	private int mPosition;

	public YoukuBasePlayerManager(Activity activity) {
		mActivity = activity;
	}

	public abstract void onInitializationSuccess(YoukuPlayer player);

	public abstract void onSmallscreenListener();

	public abstract void onFullscreenListener();

	/** 平板横屏时的布局（手机不用） */
	public abstract void setPadHorizontalLayout();

	void attach(YoukuPlayerView view) {
		mPlayerView = view;
		view.mPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoView video = mPlayerView.mVideoView;
				if (video.isPlaying()) {
					video.pause();
				} else {
					video.start();
				}
				// The label follows the state after the toggle: the pause text while playing, the
				// play text otherwise.
				mPlayerView.mPlay.setText(video.isPlaying() ? R.string.player_pause : R.string.player_play);
			}
		});
		view.mFull.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mFullScreen) {
					goSmall();
				} else {
					goFullScreen();
				}
			}
		});
		// The subclass gets the player last, after both buttons are wired.
		onInitializationSuccess(new YoukuPlayer(view.mVideoView));
	}

	/** 装上控制条 */
	public void addPlugins() {
		mPlayerView.mControls.setVisibility(View.VISIBLE);
	}

	public void onCreate() {
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/** 横屏全屏播放 */
	public void goFullScreen() {
		mFullScreen = true;
		mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		mPlayerView.setLayoutParams(mPlayerView.mFullParams);
		mPlayerView.mFull.setText(R.string.player_exit_full_screen);
		onFullscreenListener();
	}

	/** 回到竖屏小屏播放 */
	public void goSmall() {
		mFullScreen = false;
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mPlayerView.setLayoutParams(mPlayerView.mSmallParams);
		mPlayerView.mFull.setText(R.string.player_full_screen);
		onSmallscreenListener();
	}

	/** 是否全屏 */
	public boolean onSearchRequested() {
		// Only returns the full-screen state.
		return mFullScreen;
	}

	public void onBackPressed() {
		// In small mode nothing happens here, so the activity does its own back handling.
		if (mFullScreen) {
			goSmall();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// Rotating the device also drives the mode. The mFullScreen checks stop goFullScreen or
		// goSmall from running again when the orientation they requested fires this callback.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE && !mFullScreen) {
			goFullScreen();
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && mFullScreen) {
			goSmall();
		}
	}

	/** 全屏时返回键回到小屏，不交给界面 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back in full screen gives false, switches to small and consumes the key. Any other key,
		// or back in small mode, gives true and returns false.
		mCallSuperKeyDown = !(keyCode == KeyEvent.KEYCODE_BACK && mFullScreen);
		if (!mCallSuperKeyDown) {
			goSmall();
			return true;
		}
		return false;
	}

	public boolean shouldCallSuperKeyDown() {
		return mCallSuperKeyDown;
	}

	public void onPause() {
		VideoView video = mPlayerView.mVideoView;
		// Saved before pausing, since pausing would make isPlaying false.
		mWasPlaying = video.isPlaying();
		mPosition = video.getCurrentPosition();
		video.pause();
	}

	public void onResume() {
		if (mWasPlaying) {
			// Seeks and then starts to resume where playback stopped. The flag is cleared so a
			// later resume does not replay this.
			mPlayerView.mVideoView.seekTo(mPosition);
			mPlayerView.mVideoView.start();
			mWasPlaying = false;
		}
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onLowMemory() {
	}

	public void onDestroy() {
		// Stops the video and releases its playback; the video view needs a new source before it
		// can play again.
		mPlayerView.mVideoView.stopPlayback();
	}
}
