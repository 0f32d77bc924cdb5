/*
 * Base for this app's activities. onCreate hides the title bar, makes the status bar translucent
 * and caches the BaseApplication singleton in mappApplication, and the toast and dialog helpers
 * then forward their calls to it. Subclasses must run super.onCreate before they use
 * mappApplication or any helper, because the field stays null until then.
 */
package cn.allezo.camera.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.SystemStatusManager;

public class BaseActivity extends FragmentActivity {

	/**
	 * Set in onCreate and used by every subclass for toasts, dialogs and app-wide state.
	 */
	protected BaseApplication mappApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setTranslucentStatus(this);
		// 流程控制类
		mappApplication = BaseApplication.getInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Cancelling on stop keeps a toast raised by this screen from staying up after the screen
		// leaves view.
		cancleToast();
	}
	
	/** 吐出一个Toast */
	public void showToast(String text) {
		mappApplication.showToast(text);
	}
	
	/** 取消吐Toast */
	public void cancleToast() {
		mappApplication.cancleToast();
	}
	
	public void ShowMessageDialog(Context context,String title,String message,String OkBtnText,String CancleBtnText,BaseApplication.MessageCallBack callBack) {
		mappApplication.ShowMessageDialog(context, title, message, OkBtnText, CancleBtnText, callBack);
	}
	
	public void ShowPromptDialog(Context context,String message,String buttonText,BaseApplication.MessageCallBack callBack) {
		mappApplication.ShowPromptDialog(context, message, buttonText, callBack);
	}
	
	public void ShowCardInfoDialog(Context context,String title_msg,String info_msg,String context_msg,String money_msg) {
		mappApplication.ShowCardInfoDialog(context, title_msg, info_msg, context_msg, money_msg);
	}
	
	/**
	 * make the status bar translucent
	 */
	public void setTranslucentStatus(Activity activity) {
		// The translucent flag is set only on KitKat and later, but the tint manager below runs on
		// every API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window window = activity.getWindow();
			WindowManager.LayoutParams winParams = window.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			window.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(activity);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);// 状态栏无背景
	}
}
