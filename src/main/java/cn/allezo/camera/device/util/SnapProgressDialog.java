/*
 * Builds the app's loading dialog only through createDialog, which sets the layout before
 * setMessage looks up its text view; setMessage returns the dialog so calls can be chained.
 */
package cn.allezo.camera.device.util;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import cn.allezo.camera.R;

/**
 * 等待记录仪回复时的转圈对话框。
 */
public class SnapProgressDialog extends Dialog {

	private SnapProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static SnapProgressDialog createDialog(Context context) {
		SnapProgressDialog dialog = new SnapProgressDialog(context, R.style.dialog_style);
		dialog.setContentView(R.layout.snap_progress_dialog);
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	public SnapProgressDialog setMessage(String message) {
		((TextView) findViewById(R.id.tv_loading_msg)).setText(message);
		return this;
	}
}
