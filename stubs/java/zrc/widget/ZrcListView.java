/*
 * 替身（stand-in）：下拉刷新、上拉加载更多的列表库（zrc.widget）在这里拿不到，这是只含应用调用的成员的简单替代，
 * 随应用一起编译。它是一个普通的 ListView，顶上放刷新头（SimpleHeader），底下放加载更多的尾（SimpleFooter）：
 * 在顶部往下拉过一段再松手、或调 refresh()，开始刷新并回调 OnRefreshStart；startLoadMore() 之后，滚到最后一条时
 * 开始加载更多并回调 OnLoadMoreStart。应用用 setRefreshSuccess/setRefreshFail 和 setLoadMoreSuccess 结束它们。
 */
package zrc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

public class ZrcListView extends ZrcAbsListView {

	/** 开始刷新或开始加载更多 */
	public interface OnStartListener {
		void onStart();
	}

	public interface OnScrollListener {
		void onScrollStateChanged(ZrcAbsListView view, int scrollState);

		void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
	}

	/** position 是适配器里的位置（不算刷新头） */
	public interface OnItemClickListener {
		void onItemClick(ZrcListView parent, View view, int position, long id);
	}

	private static final int HIDDEN = 0, PULLING = 1, LOADING = 2, DONE = 3;
	private final FrameLayout mHeaderBox, mFooterBox;
	private SimpleHeader mHeader;
	private SimpleFooter mFooter;
	private OnStartListener mRefreshListener, mLoadMoreListener;
	private OnScrollListener mScrollListener;
	private int mState = HIDDEN;
	private boolean mLoadMoreOn, mLoadingMore;
	/** 上次加载更多时的条数：加载完没有新条目时，不再自动加载 */
	private int mLoadMoreCount = -1;
	private float mDownY = -1;
	/** 刷新头的高度，下拉超过它松手就刷新 */
	private final int mHeaderHeight;

	private final Runnable mHide = new Runnable() {
		@Override
		public void run() {
			if (mState == DONE) {
				setState(HIDDEN, null);
			}
		}
	};

	public ZrcListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHeaderHeight = (int) (48 * getResources().getDisplayMetrics().density);
		mHeaderBox = new FrameLayout(context);
		mFooterBox = new FrameLayout(context);
		addHeaderView(mHeaderBox, null, false);
		addFooterView(mFooterBox, null, false);
		setHeaderDividersEnabled(false);
		setFooterDividersEnabled(false);
		super.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mScrollListener != null) {
					mScrollListener.onScrollStateChanged(ZrcListView.this, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				if (mScrollListener != null) {
					mScrollListener.onScroll(ZrcListView.this, first, visible, total);
				}
				int count = itemCount();
				if (mLoadMoreOn && !mLoadingMore && mState != LOADING && count > 0 && count != mLoadMoreCount
						&& first + visible >= total - getFooterViewsCount()) {
					startLoadingMore(count);
				}
			}
		});
	}

	public void setHeadable(SimpleHeader header) {
		mHeader = header;
		mHeaderBox.removeAllViews();
		mHeaderBox.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		setState(mState, mHeader.getText().toString());
	}

	public void setFootable(SimpleFooter footer) {
		mFooter = footer;
		mFooterBox.removeAllViews();
		mFooterBox.addView(footer, ViewGroup.LayoutParams.MATCH_PARENT, mLoadingMore ? mHeaderHeight : 0);
	}

	public void setOnRefreshStartListener(OnStartListener listener) {
		mRefreshListener = listener;
	}

	public void setOnLoadMoreStartListener(OnStartListener listener) {
		mLoadMoreListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public void setOnItemClickListener(final OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int p = position - getHeaderViewsCount();
				if (p >= 0 && p < itemCount()) {
					listener.onItemClick(ZrcListView.this, view, p, id);
				}
			}
		});
	}

	/** 开启加载更多 */
	public void startLoadMore() {
		mLoadMoreOn = true;
	}

	/** 回到顶部并开始刷新；已在刷新时不再开始 */
	public void refresh() {
		if (mState == LOADING) {
			return;
		}
		setSelection(0);
		mLoadMoreCount = -1;
		setState(LOADING, "正在刷新…");
		if (mRefreshListener != null) {
			mRefreshListener.onStart();
		}
	}

	/** 刷新成功，显示一会儿给出的文字（只在正在刷新时有用） */
	public void setRefreshSuccess(String text) {
		finishRefresh(text);
	}

	public void setRefreshFail() {
		finishRefresh("刷新失败");
	}

	public void setRefreshFail(String text) {
		finishRefresh(text);
	}

	/** 加载更多结束 */
	public void setLoadMoreSuccess() {
		mLoadingMore = false;
		setFooterHeight(0);
	}

	private void finishRefresh(String text) {
		if (mState == LOADING) {
			setState(DONE, text);
			postDelayed(mHide, 800);
		}
	}

	private void startLoadingMore(int count) {
		mLoadingMore = true;
		mLoadMoreCount = count;
		setFooterHeight(mHeaderHeight);
		post(new Runnable() {
			@Override
			public void run() {
				if (mLoadMoreListener != null) {
					mLoadMoreListener.onStart();
				} else {
					setLoadMoreSuccess();
				}
			}
		});
	}

	private void setState(int state, String text) {
		mState = state;
		if (mHeader != null) {
			mHeader.show(text, state == LOADING);
			setHeaderHeight(state == HIDDEN ? 0 : mHeaderHeight);
		}
	}

	private void setHeaderHeight(int height) {
		if (mHeader != null && mHeader.getLayoutParams().height != height) {
			mHeader.getLayoutParams().height = height;
			mHeader.requestLayout();
		}
	}

	private void setFooterHeight(int height) {
		if (mFooter != null && mFooter.getLayoutParams().height != height) {
			mFooter.getLayoutParams().height = height;
			mFooter.requestLayout();
		}
	}

	private int itemCount() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter == null ? 0 : adapter.getCount();
	}

	private boolean atTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	/** 在顶部往下拉：刷新头跟着拉出来，过了它的高度松手就刷新 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0 && atTop() && (mState == HIDDEN || mState == DONE)) {
				mDownY = ev.getY();
			}
			int pulled = mDownY < 0 ? 0 : (int) ((ev.getY() - mDownY) / 2);
			if (pulled > 0) {
				removeCallbacks(mHide);
				setState(PULLING, pulled >= mHeaderHeight ? "松开刷新" : "下拉刷新");
				setHeaderHeight(pulled);
				return true;
			} else if (mState == PULLING) {
				setState(HIDDEN, null);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			if (mState == PULLING) {
				if (mHeader != null && mHeader.getLayoutParams().height >= mHeaderHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					refresh();
				} else {
					setState(HIDDEN, null);
				}
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
