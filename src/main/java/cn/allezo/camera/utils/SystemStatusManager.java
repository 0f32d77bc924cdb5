/*
 * Adds a hidden view at the top of the window's decor view, as tall as the system status bar.
 * Callers show and colour it to tint the area behind the status bar.
 */
package cn.allezo.camera.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 透明状态栏下，在状态栏的位置放一个着色的View。
 */
public class SystemStatusManager {
	private final View mStatusBarTintView;

	public SystemStatusManager(Activity activity) {
		ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
		int height = 0;
		// Looks up the platform dimension named status_bar_height. If it is not found, the view's
		// height stays 0.
		int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resId > 0) {
			height = activity.getResources().getDimensionPixelSize(resId);
		}
		mStatusBarTintView = new View(activity);
		// Full width and the status bar height, with TOP gravity, place the view over the status
		// bar area.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
		params.gravity = Gravity.TOP;
		mStatusBarTintView.setLayoutParams(params);
		// Starts hidden; setStatusBarTintEnabled(true) shows it.
		mStatusBarTintView.setVisibility(View.GONE);
		decorView.addView(mStatusBarTintView);
	}

	public void setStatusBarTintEnabled(boolean enabled) {
		mStatusBarTintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	/** 0 表示无背景 */
	public void setStatusBarTintResource(int res) {
		mStatusBarTintView.setBackgroundResource(res);
	}
}
