/*
 * 替身（stand-in）：zrc.widget 的加载更多的列表尾，见 ZrcListView。
 */
package zrc.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.widget.TextView;

/** 列表底下的一行：正在加载更多时显示一个圆点和“正在加载…” */
public class SimpleFooter extends TextView {
	private final ShapeDrawable mCircle = new ShapeDrawable(new OvalShape());

	public SimpleFooter(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setText("正在加载…");
		int size = (int) (12 * getResources().getDisplayMetrics().density);
		mCircle.setBounds(0, 0, size, size);
		setCompoundDrawablePadding(size / 2);
		setCompoundDrawables(mCircle, null, null, null);
	}

	/** 圆点的颜色 */
	public void setCircleColor(int color) {
		mCircle.getPaint().setColor(color);
	}
}
