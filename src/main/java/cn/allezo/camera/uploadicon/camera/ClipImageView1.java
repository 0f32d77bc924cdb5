/*
 * Lets the user pan and pinch-zoom a picture through the view's image matrix, then cuts out the
 * square frame that ClipView1 draws on top. The picture is placed once per bitmap in onLayout.
 * Each touch move updates mMatrix, and keepFrameCovered then pulls it back so the picture still
 * fills the frame. clip renders the view and crops the frame square, whose side is width minus 2 *
 * mBorder and which is centred vertically.
 */
package cn.allezo.camera.uploadicon.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片，clip() 取出 ClipView1 裁剪框里的正方形。
 */
public class ClipImageView1 extends ImageView {
	/** 裁剪框离左右两边的距离，与上层的裁剪框一致 */
	protected int mBorder = ClipView1.BORDERDISTANCE;
	/**
	 * The only transform applied to the drawable; ScaleType.MATRIX in the constructor makes the
	 * view use it.
	 */
	private final Matrix mMatrix = new Matrix();
	/**
	 * Last single-finger position and last two-finger spacing. A spacing of 0 means no pinch is in
	 * progress.
	 */
	private float mLastX, mLastY, mLastDist;
	/**
	 * Cleared by setImageBitmap so that the next layout fits the new picture again.
	 */
	private boolean mPlaced;

	public ClipImageView1(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		mPlaced = false;
		requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Drawable d = getDrawable();
		if (!mPlaced && d != null && getWidth() > 0) {
			// 开始时图片正好盖住裁剪框，居中
			float side = getWidth() - 2 * mBorder;
			// The larger ratio makes the picture cover the frame in both directions. Example: a
			// view 720 wide with mBorder 60 gives side 600; a 1200x800 image gets max(0.5, 0.75) =
			// 0.75, which is 900x600, filling the frame height and overflowing its width.
			float scale = Math.max(side / d.getIntrinsicWidth(), side / d.getIntrinsicHeight());
			mMatrix.setScale(scale, scale);
			// Centres the scaled picture in the view, which is also the centre of the frame.
			mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2, (getHeight() - d.getIntrinsicHeight() * scale) / 2);
			setImageMatrix(mMatrix);
			mPlaced = true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mLastDist = distance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			// The mLastDist > 0 check skips scaling until a second finger has set a spacing, which
			// avoids dividing by zero.
			if (event.getPointerCount() >= 2 && mLastDist > 0) {
				float dist = distance(event);
				// The factor is the ratio of new to old spacing, pivoting on the midpoint of the
				// two fingers.
				mMatrix.postScale(dist / mLastDist, dist / mLastDist, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mLastDist = dist;
			} else if (event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			keepFrameCovered();
			setImageMatrix(mMatrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			mLastDist = 0;
			// 剩下的手指接着拖动
			int rest = event.getActionIndex() == 0 ? 1 : 0;
			mLastX = event.getX(rest);
			mLastY = event.getY(rest);
			break;
		}
		return true;
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	/** 图片不能小于裁剪框，也不能移出裁剪框 */
	private void keepFrameCovered() {
		Drawable d = getDrawable();
		float side = getWidth() - 2 * mBorder;
		float top = (getHeight() - side) / 2;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		if (rect.width() < side || rect.height() < side) {
			// Grows just enough for the shorter side to reach the frame, pivoting on the picture's
			// centre. The rect is then mapped again for the edge checks.
			float grow = Math.max(side / rect.width(), side / rect.height());
			mMatrix.postScale(grow, grow, rect.centerX(), rect.centerY());
			rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(rect);
		}
		// An edge inside the frame is pushed back out to the frame edge. Because the picture is
		// now at least frame-sized, at most one edge per axis can need a shift.
		float dx = rect.left > mBorder ? mBorder - rect.left : rect.right < mBorder + side ? mBorder + side - rect.right : 0;
		float dy = rect.top > top ? top - rect.top : rect.bottom < top + side ? top + side - rect.bottom : 0;
		mMatrix.postTranslate(dx, dy);
	}

	/** 裁剪框里的正方形 */
	public Bitmap clip() {
		Bitmap whole = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		// Draws the whole view with its current matrix into an offscreen bitmap, so the crop
		// matches what is on screen.
		draw(new Canvas(whole));
		int side = getWidth() - 2 * mBorder;
		// The crop origin matches the frame: x = mBorder, y = (height - side) / 2.
		return Bitmap.createBitmap(whole, mBorder, (getHeight() - side) / 2, side, side);
	}
}
