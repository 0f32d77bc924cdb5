/*
 * Displays an image through a matrix built from two parts: a base matrix that fits the drawable
 * centered in the view, and a supplementary matrix that holds the user's zoom and pan. Gesture
 * callbacks change only the supplementary matrix. applyMatrix then combines the two, corrects the
 * translation so the image stays centered or covers the edges, and sets the result. The scale read
 * from the supplementary matrix is therefore relative to the fitted size.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可缩放的图片：居中完整显示，双指缩放（1到4倍），双击在1倍和2倍之间切换，放大后可拖动。
 */
public class ZoomImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private final Matrix mBaseMatrix = new Matrix();
	private final Matrix mSuppMatrix = new Matrix();
	private final Matrix mDrawMatrix = new Matrix();
	/**
	 * Scratch array for getValues, reused so that reading the scale allocates nothing on each
	 * touch event.
	 */
	private final float[] mValues = new float[9];
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float scale = getScale();
				// Clamps each step so the total scale stays between 1 and MAX_SCALE. Example: at
				// scale 3, a pinch factor of 2 is cut to 4/3, which brings the total to 4.
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				applyMatrix();
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Scroll distances run opposite to the finger, so negating them moves the image
				// with it; applyMatrix then limits the movement.
				mSuppMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Any scale above 1 returns to the fitted view; otherwise the image zooms 2x
				// around the tap point.
				if (getScale() > 1f) {
					mSuppMatrix.reset();
				} else {
					mSuppMatrix.setScale(2f, 2f, e.getX(), e.getY());
				}
				applyMatrix();
				return true;
			}
		});
	}

	private float getScale() {
		mSuppMatrix.getValues(mValues);
		// Only the x scale is read; this view only scales uniformly, so the value stands for both
		// axes.
		return mValues[Matrix.MSCALE_X];
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		// Recomputes the fit only when the layout changed, and drops any zoom when it does.
		if (changed && d != null) {
			// 居中完整显示
			mBaseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
			mSuppMatrix.reset();
			applyMatrix();
		}
	}

	/** 放大后不让图片离开边缘，再显示 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		mDrawMatrix.set(mBaseMatrix);
		mDrawMatrix.postConcat(mSuppMatrix);
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mDrawMatrix.mapRect(rect);
		// An image narrower than the view is centered. A wider image is shifted just enough that
		// no gap shows at either edge. Example: view 1000, image spanning 100 to 1300 → dx =
		// max(min(0, −100), 1000 − 1300) = −100, so the left edge moves to 0.
		float dx = rect.width() <= getWidth() ? (getWidth() - rect.width()) / 2 - rect.left
				: Math.max(Math.min(0, -rect.left), getWidth() - rect.right);
		float dy = rect.height() <= getHeight() ? (getHeight() - rect.height()) / 2 - rect.top
				: Math.max(Math.min(0, -rect.top), getHeight() - rect.bottom);
		// The same correction goes into mSuppMatrix, so the next gesture starts from the corrected
		// position.
		mSuppMatrix.postTranslate(dx, dy);
		mDrawMatrix.postTranslate(dx, dy);
		setImageMatrix(mDrawMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// 放大时由自己拖动，不让翻页
		if (getParent() != null) {
			// While zoomed in, a parent such as a pager cannot take over drags; at the fitted
			// scale the parent can still intercept swipes.
			getParent().requestDisallowInterceptTouchEvent(getScale() > 1f);
		}
		// Returning true for every event keeps both detectors receiving the whole gesture
		// sequence.
		return true;
	}
}
