/*
 * Wraps a focusable PopupWindow holding a ListView whose ArrayAdapter is backed by mItems.
 * addItems fills the list, and callers attach a click listener, show the menu under an anchor view
 * and dismiss it themselves, because nothing here closes the window after a click.
 */
package cn.allezo.camera.carshare.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 下拉菜单：在按钮下面弹出一列选项，用给定的字体显示（分享页的排序菜单）。
 */
public class PopMenu {
	private final List<String> mItems = new ArrayList<String>();
	private final ArrayAdapter<String> mAdapter;
	private final ListView mListView;
	private final PopupWindow mPopupWindow;

	public PopMenu(Context context, final Typeface typeface) {
		mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mItems) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the stock simple_list_item_1 TextView and only forces the given typeface
				// and black text, which stays readable on the white popup background.
				TextView item = (TextView) super.getView(position, convertView, parent);
				item.setTypeface(typeface);
				item.setTextColor(Color.BLACK);
				return item;
			}
		};
		mListView = new ListView(context);
		mListView.setAdapter(mAdapter);
		// The width is 140 dp turned into pixels, for example 420 px at density 3; the height
		// wraps the list.
		mPopupWindow = new PopupWindow(mListView, (int) (140 * context.getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		mPopupWindow.setOutsideTouchable(true);
	}

	public void addItems(String[] items) {
		// Items are appended, duplicates included, and the adapter is told to redraw because it
		// reads mItems directly.
		Collections.addAll(mItems, items);
		mAdapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mListView.setOnItemClickListener(listener);
	}

	public void showAsDropDown(View anchor) {
		mPopupWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mPopupWindow.dismiss();
	}
}
