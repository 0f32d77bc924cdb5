/*
 * Wraps a styled dialog with a title and three fixed buttons found by id in the inflated layout.
 * builder() must run before setTitle, the button setters or show, since it creates the view and
 * dialog they use. Each button setter wraps its listener so the caller's handler runs and then the
 * dialog closes.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.R;

/**
 * 连接记录仪的选择框：标题和三个按钮（连接记录仪、WiFi设置、取消），点了按钮就关闭。
 */
public class AlertDialog {
	private final Context mContext;
	private Dialog mDialog;
	private TextView mTitle;
	private View mView;

	public AlertDialog(Context context) {
		mContext = context;
	}

	public AlertDialog builder() {
		mView = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog, null);
		mTitle = (TextView) mView.findViewById(R.id.txt_title);
		mDialog = new Dialog(mContext, R.style.dialog_style);
		mDialog.setContentView(mView);
		return this;
	}

	public AlertDialog setTitle(String title) {
		mTitle.setText(title);
		return this;
	}

	/** 连接记录仪 */
	public AlertDialog setPositiveButton(View.OnClickListener listener) {
		return setButton(R.id.btn_pos, listener);
	}

	/** WiFi设置 */
	public AlertDialog setPositiveButton1(View.OnClickListener listener) {
		return setButton(R.id.btn_pos1, listener);
	}

	/** 取消 */
	public AlertDialog setPositiveButton2(View.OnClickListener listener) {
		return setButton(R.id.btn_pos2, listener);
	}

	private AlertDialog setButton(int id, final View.OnClickListener listener) {
		// The listener is called with no null check, so each setter needs a non-null listener. A
		// button whose setter is never called gets no click handler here.
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onClick(v);
				mDialog.dismiss();
			}
		});
		return this;
	}

	public void show() {
		mDialog.show();
	}
}
