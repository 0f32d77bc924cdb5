/*
 * Wraps the AdapterView child in a vertical layout with hidden header and footer tips, and takes
 * over a drag only when the list sits at its top or bottom. onInterceptTouchEvent watches drags
 * until startPull picks a direction. After that, onTouchEvent updates the tip text and, on a
 * release past 60 dp, sets mRefreshing and calls the listener. Further pulls stay blocked until
 * the caller reports completion through onHeaderRefreshComplete or onFooterRefreshComplete.
 */
package cn.allezo.camera.device.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.camera.R;

/**
 * 包着网格的下拉刷新、上拉加载：网格在顶部时往下拉，或在底部时往上拉，拉过一段松手就回调监听。
 * 网格在布局里用 layout_height="0dp"、layout_weight="1"，头和尾显示在它的上下。
 */
public class PullToRefreshView extends LinearLayout {
	private static final int NONE = 0, HEADER = 1, FOOTER = 2;
	private TextView mHeader, mFooter;
	private AdapterView<?> mAdapterView;
	private OnHeaderRefreshListener mHeaderListener;
	private OnFooterRefreshListener mFooterListener;
	private float mDownY;
	/** 正在拉的是头还是尾 */
	private int mPulling = NONE;
	private boolean mRefreshing;
	/**
	 * The slop is the platform's minimum drag before a move counts; mDistance is the release
	 * threshold, 120 px at density 2.
	 */
	private final int mTouchSlop, mDistance;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDistance = (int) (60 * getResources().getDisplayMetrics().density);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			// If several AdapterView children exist, the last one wins.
			if (getChildAt(i) instanceof AdapterView) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
		mHeader = newTip();
		// The tips are added after inflation, so the header sits above the grid and the footer
		// below it.
		addView(mHeader, 0);
		mFooter = newTip();
		addView(mFooter);
	}

	private TextView newTip() {
		TextView tip = new TextView(getContext());
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		tip.setPadding(0, padding, 0, padding);
		tip.setGravity(Gravity.CENTER);
		tip.setVisibility(View.GONE);
		tip.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		return tip;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		mHeaderListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mFooterListener = listener;
	}

	private boolean isTop() {
		// An empty or not yet laid out list counts as being at the top, so a pull is allowed.
		if (mAdapterView.getCount() == 0 || mAdapterView.getChildCount() == 0) {
			return true;
		}
		// The first adapter item must be showing and not scrolled above the top padding.
		return mAdapterView.getFirstVisiblePosition() == 0 && mAdapterView.getChildAt(0).getTop() >= mAdapterView.getPaddingTop();
	}

	private boolean isBottom() {
		int count = mAdapterView.getCount(), children = mAdapterView.getChildCount();
		if (count == 0 || children == 0) {
			return true;
		}
		// Likewise, the last adapter item must be showing and end within the bottom padding.
		return mAdapterView.getLastVisiblePosition() == count - 1
				&& mAdapterView.getChildAt(children - 1).getBottom() <= mAdapterView.getHeight() - mAdapterView.getPaddingBottom();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mRefreshing || mAdapterView == null) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			mPulling = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returns true once a direction is set, which takes the rest of the gesture away from
			// the grid.
			return startPull(event.getY() - mDownY);
		}
		return false;
	}

	/** 在顶部往下拉或在底部往上拉了一段 */
	private boolean startPull(float dy) {
		// The drag must exceed the touch slop, a listener must be set, and the list must be at the
		// matching edge.
		if (dy > mTouchSlop && mHeaderListener != null && isTop()) {
			mPulling = HEADER;
		} else if (dy < -mTouchSlop && mFooterListener != null && isBottom()) {
			mPulling = FOOTER;
		}
		return mPulling != NONE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming the down event keeps later moves coming here when nothing below takes the
		// touch.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownY = event.getY();
			mPulling = NONE;
			return true;
		}
		// While refreshing, or before a pull has started, events are swallowed without effect.
		if (mRefreshing || mAdapterView == null || mPulling == NONE && !startPull(event.getY() - mDownY)) {
			return true;
		}
		float dy = event.getY() - mDownY;
		// At density 2, a 130 px pull down passes the 120 px threshold, so the tip asks the user
		// to release.
		boolean far = mPulling == HEADER ? dy >= mDistance : -dy >= mDistance;
		TextView tip = mPulling == HEADER ? mHeader : mFooter;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			tip.setVisibility(View.VISIBLE);
			if (mPulling == HEADER) {
				tip.setText(far ? R.string.release_to_refresh : R.string.pull_to_refresh);
			} else {
				tip.setText(far ? R.string.release_to_load : R.string.pull_to_load);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A cancel never refreshes; only an up event past the threshold does, and the tip then
			// stays visible until the matching complete call.
			if (far && event.getAction() == MotionEvent.ACTION_UP) {
				mRefreshing = true;
				tip.setText(mPulling == HEADER ? R.string.refreshing : R.string.loading);
				if (mPulling == HEADER) {
					mHeaderListener.onHeaderRefresh(this);
				} else {
					mFooterListener.onFooterRefresh(this);
				}
			} else {
				tip.setVisibility(View.GONE);
			}
			mPulling = NONE;
			break;
		}
		return true;
	}

	/** 刷新完了，收起头 */
	public void onHeaderRefreshComplete() {
		mHeader.setVisibility(View.GONE);
		// Clearing mRefreshing here allows both kinds of pull again.
		mRefreshing = false;
	}

	/** 加载完了，收起尾 */
	public void onFooterRefreshComplete() {
		mFooter.setVisibility(View.GONE);
		mRefreshing = false;
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
