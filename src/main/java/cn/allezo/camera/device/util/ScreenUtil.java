/*
 * Reads the screen's pixel size from the context's display metrics and toggles the window's
 * fullscreen flag to hide or show the status bar.
 */
package cn.allezo.camera.device.util;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * 屏幕尺寸和状态栏
 */
public class ScreenUtil {

	public static int ScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int ScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/** 全屏时隐藏状态栏，否则显示 */
	public static void isStateShow(Activity activity, boolean fullScreen) {
		if (fullScreen) {
			// The flag applies to this activity's window only.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
}
