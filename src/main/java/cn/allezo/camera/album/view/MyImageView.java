/*
 * An ImageView that reports its measured width and height to an optional listener after every
 * measure pass.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 测量后把自己的宽高告诉监听者的ImageView。
 */
public class MyImageView extends ImageView {

	/** 测量完成的回调 */
	public interface OnMeasureListener {
		void onMeasureSize(int width, int height);
	}

	private OnMeasureListener mOnMeasureListener;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMeasureListener(OnMeasureListener listener) {
		mOnMeasureListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mOnMeasureListener != null) {
			// onMeasure can run several times per layout, so the listener must handle repeated
			// calls with the same size.
			mOnMeasureListener.onMeasureSize(getMeasuredWidth(), getMeasuredHeight());
		}
	}
}
