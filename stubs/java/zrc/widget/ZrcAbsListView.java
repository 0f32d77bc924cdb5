/*
 * 替身（stand-in）：下拉刷新、上拉加载更多的列表库（zrc.widget）在这里拿不到，这是只含应用调用的成员的简单替代，
 * 随应用一起编译。列表本身见 ZrcListView。
 */
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 列表的基类，滚动回调里传的就是它 */
public abstract class ZrcAbsListView extends ListView {

	public ZrcAbsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
