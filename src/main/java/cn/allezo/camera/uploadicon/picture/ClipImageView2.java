/*
 * Same pan, zoom and crop behaviour as ClipImageView1, with the frame margin taken from ClipView2.
 */
package cn.allezo.camera.uploadicon.picture;

import android.content.Context;
import android.util.AttributeSet;

import cn.allezo.camera.uploadicon.camera.ClipImageView1;

/**
 * 相册图片的裁剪：与 ClipImageView1 相同，裁剪框为 ClipView2 的
 */
public class ClipImageView2 extends ClipImageView1 {

	public ClipImageView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set after super so it replaces the ClipView1 value before any layout or clip reads
		// mBorder.
		mBorder = ClipView2.BORDERDISTANCE;
	}
}
