/*
 * A dialog with a given content view and theme; its window width or height is overridden only when
 * the value passed is positive.
 */
package cn.allezo.camera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * 以给定的View为内容、给定主题的对话框；宽高为0时按内容大小。
 */
public class DialogStyle extends Dialog {

	public DialogStyle(Context context, int width, int height, View layout, int theme) {
		super(context, theme);
		setContentView(layout);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Zero or a negative value keeps the window's existing value. For example, width 600 and
		// height 0 sets only the width.
		if (width > 0) params.width = width;
		if (height > 0) params.height = height;
		getWindow().setAttributes(params);
	}
}
