/*
 * Reads and writes the locally cached avatar and rescales bitmaps. The save path is the
 * application's IMAGE_PATH plus the phone number plus ".dat", which is the file decodeBmp is given
 * to read. decodeBmp falls back to a bundled default image.
 */
package cn.allezo.camera.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;

/**
 * 头像图片的读写和缩放
 */
public class ImageUtil {

	/** 读本地的头像文件；没有时用默认头像 */
	public static Bitmap decodeBmp(Context context, String path) {
		// The isFile check skips decoding for missing paths and directories. If decodeFile returns
		// null, the default image is used as well.
		Bitmap bmp = new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
		return bmp != null ? bmp : BitmapFactory.decodeResource(context.getResources(), R.drawable.default_head_icon);
	}

	/** 把上传成功的头像存为 IMAGE_PATH + 手机号 + ".dat"，即 decodeBmp 读的文件 */
	public static void savaeLocalCach(Bitmap bitmap) {
		BaseApplication app = BaseApplication.getInstance();
		File file = new File(app.IMAGE_PATH + app.getPhoneNum() + ".dat");
		// Creates the folder first so that opening the FileOutputStream does not fail on a missing
		// directory.
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** 把图片缩放到给定的宽高 */
	public static Bitmap zoomBitmap(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
