/*
 * Loads images for ImageViews in three tiers: an in-memory LRU cache keyed by address and
 * requested size, a file cache under the app cache directory, and an HTTP download into that
 * cache. Background work runs on a shared thread pool. Results are posted back to the main thread
 * and applied only if the view's tag still holds the same address. Downloads are written to a
 * .part file and then renamed, so load never decodes an incomplete download.
 */
package cn.allezo.camera.carshare.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import cn.allezo.camera.R;
import cn.allezo.camera.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步加载网络图片：先查内存缓存，再查磁盘缓存（应用缓存目录下的 images/），都没有才下载，按要的大小采样解码。
 * ImageView 用 R.id.imageloader_uri 记着它要显示的地址；图片到了而地址已变（列表的行被复用）时不显示。
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();
	private static final int TAG_KEY_URI = R.id.imageloader_uri;
	private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "ImageLoader#" + mCount.getAndIncrement());
		}
	};
	/**
	 * The queue is unbounded, so once the core threads are busy, further tasks wait in the queue.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CPU_COUNT + 1, CPU_COUNT * 2 + 1, 10L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

	private final LruCache<String, Bitmap> mMemoryCache;
	private final File mDiskCacheDir;
	private final ImageResizer mImageResizer = new ImageResizer();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
		// 内存缓存用最大内存的 1/8，以KB计
		mMemoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes are in KB to match the KB capacity; a 100x100 ARGB_8888 bitmap counts as
				// 40000 / 1024 = 39.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
		mDiskCacheDir = new File(context.getCacheDir(), "images");
	}

	/**
	 * 把 uri 的图片显示到 imageView。内存里有就直接显示；否则先显示 placeholder（可为null），
	 * 列表空闲（isIdle）时再到后台加载。uri 为空时只显示 placeholder。
	 */
	public void bindBitmap(final String uri, final ImageView imageView, final int reqWidth, final int reqHeight, boolean isIdle, Drawable placeholder) {
		// The tag is set first, even when uri is null, so any earlier pending load for this view
		// no longer matches and is dropped.
		imageView.setTag(TAG_KEY_URI, uri);
		// The key includes the size, so one address requested at two sizes is cached twice; for
		// example, "u#120x90".
		final String key = uri + "#" + reqWidth + "x" + reqHeight;
		Bitmap bitmap = uri == null ? null : mMemoryCache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (placeholder != null) {
			imageView.setImageDrawable(placeholder);
		}
		// While the caller reports not idle, nothing is queued; the caller must bind again once
		// idle to load the image.
		if (uri == null || uri.equals("") || !isIdle) {
			return;
		}
		THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(uri, reqWidth, reqHeight);
				if (loaded == null) {
					return;
				}
				// Cached before posting, so the bitmap is ready for the next bind even if this
				// view has since moved on.
				mMemoryCache.put(key, loaded);
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (uri.equals(imageView.getTag(TAG_KEY_URI))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	/** 从磁盘缓存解码，没有就先下载到磁盘缓存；失败返回null */
	private Bitmap load(String uri, int reqWidth, int reqHeight) {
		// The cache file name is the address hash in hex plus its length; hash 0x1a2b and length
		// 40 give "1a2b_40".
		File file = new File(mDiskCacheDir, Integer.toHexString(uri.hashCode()) + "_" + uri.length());
		try {
			if (!file.isFile()) {
				download(uri, file);
			}
			FileInputStream in = new FileInputStream(file);
			try {
				return mImageResizer.decodeSampledBitmapFromFileDescriptor(in.getFD(), reqWidth, reqHeight);
			} finally {
				// The stream is closed whether decoding succeeds or throws.
				in.close();
			}
		} catch (Exception e) {
			// Any failure (network, HTTP status or decoding) ends here and returns null, which
			// bindBitmap treats as nothing to show.
			Logger.e(TAG, uri + ": " + e);
			return null;
		}
	}

	private void download(String uri, File file) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		try {
			// Any status other than 200 is thrown as an error, so no cache file is written for it.
			if (conn.getResponseCode() != 200) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			// The cache directory is created on the first download.
			mDiskCacheDir.mkdirs();
			File part = new File(file.getPath() + ".part");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.close();
			in.close();
			// Only the finished download gets the final name. load checks file.isFile, so an
			// interrupted download leaves only the .part file, and the next load downloads again.
			part.renameTo(file);
		} finally {
			conn.disconnect();
		}
	}
}
