/*
 * Extends the album zoom view by feeding every touch event to a GestureDetector, which reports
 * confirmed single taps to an optional listener while the parent still handles zooming. It also
 * re-runs layout when a drawable arrives after the view already has a size.
 */
package cn.allezo.camera.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * 可缩放的图片（见 album.view.ZoomImageView），另外报告单击（不是双击的那一下）。
 */
public class ZoomImageView extends cn.allezo.camera.album.view.ZoomImageView {

	/** 单击的回调 */
	public interface OnSingleTapConfirmedListener {
		void onSingleTapConfirmed();
	}

	private OnSingleTapConfirmedListener mListener;
	private final GestureDetector mTapDetector;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mListener != null) {
					mListener.onSingleTapConfirmed();
				}
				return true;
			}
		});
	}

	public void setOnSingleTapConfirmedListener(OnSingleTapConfirmedListener listener) {
		mListener = listener;
	}

	/** 图片是加载完才放进来的：放进来时按已有的大小重新居中完整显示 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (getWidth() > 0) {
			// Re-runs the parent's layout with the current bounds so the new drawable is fitted.
			// This is skipped before the first layout, while the width is still 0.
			onLayout(true, getLeft(), getTop(), getRight(), getBottom());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mTapDetector.onTouchEvent(event);
		// The detector's result is ignored, so the parent's handling alone decides the return
		// value.
		return super.onTouchEvent(event);
	}
}
