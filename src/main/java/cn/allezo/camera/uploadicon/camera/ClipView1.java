/*
 * Draws a cropping mask: a centred square set BORDERDISTANCE in from the left and right edges
 * stays clear with a white outline, while the four areas around it are filled with translucent
 * black. Only the view's width and height set the geometry, so the square's side is the width
 * minus twice BORDERDISTANCE.
 */
package cn.allezo.camera.uploadicon.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ClipView1 extends View {

	public final static int BORDERDISTANCE = 50;          //裁剪框距离左右两边的距离
	private Paint mPaint;

	public ClipView1(Context context) {
		this(context, null);
	}
	public ClipView1(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ClipView1(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPaint = new Paint();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		// Side of the clear square; with width 720 and height 1280 it is 620, spanning x 50 to 670
		// and y 330 to 950.
		int circleWidth = width - BORDERDISTANCE * 2;
		
		
		// Alpha 0xaa over black darkens the image beneath without hiding it.
		mPaint.setColor(0xaa000000);

		canvas.drawRect(0, 0, width, (height - circleWidth) / 2, mPaint);
		canvas.drawRect(0, (height+circleWidth) / 2, width, height, mPaint);
		canvas.drawRect(0, (height - circleWidth) / 2, BORDERDISTANCE, (height+circleWidth) / 2, mPaint);
		// circleWidth plus BORDERDISTANCE equals width minus BORDERDISTANCE, so this strip meets
		// the square's right edge exactly.
		canvas.drawRect(circleWidth + BORDERDISTANCE, (height - circleWidth) / 2, width, (height+circleWidth) / 2, mPaint);
		
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2);
        canvas.drawLine(BORDERDISTANCE, (height - circleWidth) / 2, width - BORDERDISTANCE, (height - circleWidth) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (height +circleWidth) / 2, width - BORDERDISTANCE, (height+circleWidth) / 2, mPaint);
        canvas.drawLine(BORDERDISTANCE, (height - circleWidth) / 2, BORDERDISTANCE, (height +circleWidth) / 2, mPaint);
        canvas.drawLine(width - BORDERDISTANCE, (height - circleWidth) / 2, width - BORDERDISTANCE, (height+circleWidth) / 2, mPaint);
		
	}

}
