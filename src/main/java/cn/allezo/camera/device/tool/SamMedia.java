/*
 * Drives one H.264 decoder bound to a display Surface: initVideo creates and starts it,
 * OnEncodeVideo feeds one frame and renders whatever output is ready, and releaseVideo stops and
 * frees it. All three methods are synchronized, so a release never runs in the middle of a decode.
 * When no decoder could be created, frames are dropped without notice.
 */
package cn.allezo.camera.device.tool;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;

import cn.allezo.camera.utils.Logger;

/**
 * 直播画面的解码：把记录仪送来的 H.264 帧交给 MediaCodec，画到 SurfaceView 的 Surface 上。
 */
public class SamMedia {
	private static final String TAG = "SamMedia";
	private static final String MIME = "video/avc";
	private MediaCodec mDecoder;
	private long mPts;

	/**
	 * @param csd  码流的 SPS+PPS；为 null 时用码流里自带的
	 * @param mode 清晰度：0 高，1 中，2 低
	 */
	public synchronized void initVideo(Surface surface, int width, int height, byte[] csd, int mode) {
		try {
			MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
			if (csd != null) {
				format.setByteBuffer("csd-0", ByteBuffer.wrap(csd));
			}
			mDecoder = MediaCodec.createDecoderByType(MIME);
			mDecoder.configure(format, surface, null, 0);
			mDecoder.start();
			// mode only shows up in this log; it does not change the decoder setup.
			Logger.e(TAG, "decoder " + width + "x" + height + " mode " + mode);
		} catch (Exception e) {
			Logger.e(TAG, "no decoder: " + e);
			mDecoder = null;
		}
	}

	/** 解码一帧并显示解好的画面 */
	@SuppressWarnings("deprecation")
	public synchronized void OnEncodeVideo(byte[] data, int length) {
		if (mDecoder == null) {
			return;
		}
		try {
			// Waits up to 10 ms (10000 µs) for a free input buffer; if none frees up, this frame
			// is dropped.
			int index = mDecoder.dequeueInputBuffer(10000);
			if (index >= 0) {
				ByteBuffer buffer = mDecoder.getInputBuffers()[index];
				buffer.clear();
				buffer.put(data, 0, length);
				mDecoder.queueInputBuffer(index, 0, length, mPts, 0);
				// Timestamps advance by 33333 µs per frame, about 30 frames a second.
				mPts += 33333;
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			int out;
			// Drains every ready output without waiting and renders each one to the Surface;
			// negative status codes other than try-again are skipped and the loop continues.
			while ((out = mDecoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
				if (out >= 0) {
					mDecoder.releaseOutputBuffer(out, true);
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "decode: " + e);
		}
	}

	public synchronized void releaseVideo() {
		if (mDecoder != null) {
			try {
				mDecoder.stop();
			} catch (Exception e) {
				Logger.e(TAG, "stop: " + e);
			}
			// Release runs even if stop threw, so the codec's resources are freed either way.
			mDecoder.release();
			mDecoder = null;
		}
	}
}
