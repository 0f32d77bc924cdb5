/*
 * Decodes an image from a file descriptor at reduced size. A bounds-only pass reads the full
 * dimensions, calculateInSampleSize picks a power-of-two factor from them, and a second pass
 * decodes the image with that factor.
 */
package cn.allezo.camera.carshare.loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileDescriptor;

/**
 * 按需要的大小采样解码图片，省内存
 */
public class ImageResizer {

	public Bitmap decodeSampledBitmapFromFileDescriptor(FileDescriptor fd, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fd, null, options);
	}

	/** 2的幂，采样后的宽高都不小于要求的宽高 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// A zero width or height in the request means no downsampling.
		if (reqWidth == 0 || reqHeight == 0) {
			return inSampleSize;
		}
		// Doubles while the next halving still keeps both sides at or above the request: 1920x1080
		// asked at 400x300 gives 960x540 at factor 2, but factor 4 would drop the height to 270,
		// so 2 is returned.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}
}
