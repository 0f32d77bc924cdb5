/*
 * 替身（stand-in）：zrc.widget 的下拉刷新头，见 ZrcListView。
 */
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

/** 列表顶上的一行字：下拉刷新、松开刷新、正在刷新（带一个圆点）、刷新的结果 */
public class SimpleHeader extends TextView {
	private final ShapeDrawable mCircle = new ShapeDrawable(new OvalShape());

	public SimpleHeader(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		int size = (int) (12 * getResources().getDisplayMetrics().density);
		mCircle.setBounds(0, 0, size, size);
		setCompoundDrawablePadding(size / 2);
	}

	/** 正在刷新时圆点的颜色 */
	public void setCircleColor(int color) {
		mCircle.getPaint().setColor(color);
	}

	void show(String text, boolean loading) {
		setText(text);
		setCompoundDrawables(loading ? mCircle : null, null, null, null);
	}
}
