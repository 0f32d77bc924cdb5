/*
 * Static bitmap helpers: a downsampled file decode, a centre-cropped thumbnail built on that
 * decode, and a copy of a bitmap surrounded by a solid border.
 */
package cn.allezo.camera.device.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.ThumbnailUtils;

/**
 * 图片的解码、缩略图和加边框
 */
public class BitmapUtil {

	/** 按长边不超过 maxSize 缩小采样解码文件 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int maxSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// For a 4000x3000 file with maxSize 500, the factor grows to 2, 4 and 8 and stops before
		// 16, so the decode is 500x375.
		while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSize) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/** 图片文件的缩略图，没有时返回 null */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		Bitmap bitmap = decodeSampledBitmapFromResource(path, Math.max(width, height));
		if (bitmap == null) {
			return null;
		}
		// Scales and crops the decoded image to exactly width by height around its centre,
		// recycling the intermediate bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/** 给图片加上宽 x、高 y 的纯色边框 */
	public static Bitmap bitmapCombine(Bitmap bitmap, int x, int y, int color) {
		if (bitmap == null) {
			return null;
		}
		// The border is added on both sides, so 100x50 with x 5 and y 3 gives 110x56; the input
		// bitmap is left untouched.
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * x, bitmap.getHeight() + 2 * y, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(color);
		canvas.drawBitmap(bitmap, x, y, null);
		return result;
	}
}
