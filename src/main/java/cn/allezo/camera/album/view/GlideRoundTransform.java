/*
 * A Glide transformation: it center-crops the source to the requested size, then draws it through
 * a clamped shader as a rounded rectangle into a new bitmap, leaving the corners outside the curve
 * transparent. Intermediate bitmaps from Glide's pool are put back into the pool or recycled.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Glide的图片变换：居中裁剪后加圆角，圆角半径以dp计。
 * （Glide 3里 transform() 会替换 centerCrop()，所以这里自己裁剪。）
 */
public class GlideRoundTransform extends BitmapTransformation {

	private final float mRadius;

	public GlideRoundTransform(Context context, int dp) {
		super(context);
		// Converts dp to px with the system density; for example, 8 dp at density 2.0 gives a 16
		// px radius.
		mRadius = Resources.getSystem().getDisplayMetrics().density * dp;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// Offered to centerCrop as a bitmap to draw into. If centerCrop returns a different
		// bitmap, this one goes back to the pool or is recycled.
		Bitmap toReuse = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
		Bitmap source = TransformationUtils.centerCrop(toReuse, toTransform, outWidth, outHeight);
		if (toReuse != null && toReuse != source && !pool.put(toReuse)) {
			toReuse.recycle();
		}
		// ARGB_8888 keeps the alpha channel that the transparent corners need.
		Bitmap result = pool.get(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		if (result == null) {
			result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
		canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), mRadius, mRadius, paint);
		// The cropped intermediate is released unless it is the input bitmap itself, which Glide
		// still owns.
		if (source != toTransform && !pool.put(source)) {
			source.recycle();
		}
		return result;
	}

	@Override
	public String getId() {
		// The id includes the rounded radius, so Glide caches results for different radii
		// separately; for example, radius 16 gives the class name followed by 16.
		return getClass().getName() + Math.round(mRadius);
	}
}
