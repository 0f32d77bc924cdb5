/*
 * Builds a full-width dialog anchored to the bottom, with rows added one by one into a content
 * layout plus a cancel row that only dismisses. builder() must be called first, because it
 * inflates the layout and creates mDialog and mContent, which every other method uses. Items are
 * then added and show() displays the dialog. Clicking an item dismisses the dialog and then
 * reports the item's position.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.camera.R;

/**
 * 从底部弹出的选项菜单：一列选项加一个取消按钮，点选项后关闭并回调。
 * 用法：new ActionSheetDialog(context).builder().addSheetItem(...).show();
 */
public class ActionSheetDialog {

	/** 选项文字的颜色 */
	public enum SheetItemColor {
		/**
		 * The only colour on offer; its hex string is parsed with Color.parseColor when an item is
		 * added.
		 */
		Gray("#333333");

		private final String mColor;

		SheetItemColor(String color) {
			mColor = color;
		}

	}

	/** 点击选项的回调，which 从1开始 */
	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private final Context mContext;
	private Dialog mDialog;
	private LinearLayout mContent;

	public ActionSheetDialog(Context context) {
		mContext = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet, null);
		mContent = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mDialog is read at click time, by which point builder has assigned it.
				mDialog.dismiss();
			}
		});
		mDialog = new Dialog(mContext, R.style.ActionSheetDialogStyle);
		mDialog.setContentView(view);
		Window window = mDialog.getWindow();
		// LEFT|BOTTOM gravity together with the MATCH_PARENT width below pins the sheet across the
		// bottom edge of the screen.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		mDialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String text, SheetItemColor color, final OnSheetItemClickListener listener) {
		// The position comes from the rows already present: the first item is 1, the second 2, in
		// the order added. This relies on the content layout holding only items.
		final int which = mContent.getChildCount() + 1;
		TextView item = (TextView) LayoutInflater.from(mContext).inflate(R.layout.view_actionsheet_item, mContent, false);
		item.setText(text);
		item.setTextColor(Color.parseColor(color.mColor));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, then calls back. A null listener just closes the sheet.
				mDialog.dismiss();
				if (listener != null) {
					listener.onClick(which);
				}
			}
		});
		mContent.addView(item);
		return this;
	}

	public void show() {
		mDialog.show();
	}
}
