/*
 * Draws a cropping overlay over the whole view: a square as wide as the view minus BORDERDISTANCE
 * on each side, centred vertically, is left clear, the area around it is covered with translucent
 * black, and the square gets a thin white outline. Only onDraw holds logic, and it recomputes
 * every size from the current view size on each draw.
 */
package cn.allezo.camera.uploadicon.picture;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自定义裁剪动作 View
 */
public class ClipView2 extends View {

	private Paint mPaint = new Paint();

	/** 距离左右的内边距 */
	public static final int BORDERDISTANCE = 150;

	public ClipView2(Context context) {
		this(context, null);
	}

	public ClipView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ClipView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) { // 重写绘图函数
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// For a 1080x1920 view the side is 780, so the clear square spans x 150..930 and y
		// 570..1350.
		int clipedBorderWid = width - 2 * BORDERDISTANCE;//裁剪出正方形的宽度和高度
		// The alpha byte of this ARGB string makes the four bands semi-transparent, so the picture
		// behind still shows through.
		mPaint.setColor(Color.parseColor("#aa000000"));
		// 上方
		canvas.drawRect(0, 0, width, (height - clipedBorderWid) / 2, mPaint);
		// 下方
		canvas.drawRect(0, (height + clipedBorderWid) / 2, width, height,
				mPaint);
		// 左侧
		canvas.drawRect(0, (height - clipedBorderWid) / 2, BORDERDISTANCE,
				(height + clipedBorderWid) / 2, mPaint);
		// 右侧
		canvas.drawRect(clipedBorderWid+ BORDERDISTANCE, (height - clipedBorderWid) / 2, width,
				(height + clipedBorderWid) / 2, mPaint);

		// 裁剪的正方形外边框
		mPaint.setColor(Color.WHITE);
		// Set only after the four filled bands are drawn, so it affects just the outline lines.
		mPaint.setStrokeWidth(2);
		canvas.drawLine(BORDERDISTANCE, (height - clipedBorderWid) / 2, width - BORDERDISTANCE, (height - clipedBorderWid) / 2, mPaint);
		canvas.drawLine(BORDERDISTANCE, (height + clipedBorderWid) / 2, width - BORDERDISTANCE, (height + clipedBorderWid) / 2, mPaint);
		canvas.drawLine(BORDERDISTANCE, (height - clipedBorderWid) / 2, BORDERDISTANCE, (height + clipedBorderWid) / 2, mPaint);
		canvas.drawLine(width - BORDERDISTANCE, (height - clipedBorderWid) / 2, width - BORDERDISTANCE, (height + clipedBorderWid) / 2, mPaint);
	}
}
