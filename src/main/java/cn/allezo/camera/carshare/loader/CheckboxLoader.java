/*
 * Shows an appreciation count and one of two icons on a CheckBox for a file. bind answers at once
 * from a per-file cache held by the BaseApplication instance. If the file is not cached, it shows
 * the given total and returns while the grid is scrolling or the network flag is not 2; otherwise
 * it queues a pool task. That task's loadMsg asks the web service and caches the answer, then
 * posts it to mMainHandler. The handler applies the answer only if the checkbox's tag still names
 * the same file.
 */
package cn.allezo.camera.carshare.loader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.CheckBox;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class CheckboxLoader {
	private static final String TAG = CheckboxLoader.class.getSimpleName();
	public static final int MESSAGE_POST_RESULT = 1;
	private static final int TAG_KEY_URI = R.id.imageloader_uri;
	private static final int CPU_COUNT = Runtime.getRuntime()
			.availableProcessors();
	/**
	 * Sizes come from the core count: on 4 cores the pool keeps 5 threads and allows at most 9,
	 * and threads above the core size stop after 10 seconds idle.
	 */
	private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
	private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
	private static final long KEEP_ALIVE = 10L;

	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "CheckboxLoader#" + mCount.getAndIncrement());
		}
	};

	/**
	 * Static, so every loader instance built by build shares these threads.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
			CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), sThreadFactory);

	private Context mContext;
	/**
	 * Runs on the main thread. It sets the icon only, since bind already set the text. A
	 * mismatched tag means the checkbox was rebound to another file while the request ran, so the
	 * stale answer is dropped.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			LoaderResult result = (LoaderResult) msg.obj;
			CheckBox checkBox = result.checkBox;
			String uri = (String) checkBox.getTag(TAG_KEY_URI);
			if (uri.equals(result.fileId)) {
				// Result "1" gets the plain appreciate icon and anything else the by-me icon, the
				// same rule bind uses for cached entries.
				if(result.result.equals("1")){
					checkBox.setCompoundDrawables(appreciate_dra, null, null,
							null);
				}else{
					checkBox.setCompoundDrawables(appreciateByme_dra, null, null,
							null);
				}
			} else {
				Log.w(TAG, "set checkbox,but fileId has changed, ignored!");
			}
		}
	};

	private WebwerviceClient client = new WebwerviceClient();
	private HashMap<String, String[]> appreciateHashMap = new HashMap<String, String[]>();
	private Drawable appreciate_dra;
	private Drawable appreciateByme_dra;
	
	private CheckboxLoader(Context context) {
		// The cache comes from the application, so entries outlive this loader and are shared by
		// every instance.
		this.appreciateHashMap = BaseApplication.getInstance().getAppreciateCach();
		this.mContext = context;
	
		appreciate_dra = mContext.getResources().getDrawable(R.drawable.appreciate);
		// setCompoundDrawables draws nothing unless the drawable has bounds, so each icon is sized
		// to its minimum width and height here.
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
		appreciateByme_dra = mContext.getResources().getDrawable(R.drawable.appreciatebyme);
		appreciateByme_dra.setBounds(0, 0, appreciateByme_dra.getMinimumWidth(), appreciateByme_dra.getMinimumHeight());
	}

	public static CheckboxLoader build(Context context) {
		return new CheckboxLoader(context);
	}

	public void bind(final String fileId, final CheckBox checkBox,
			final String appreciateTotal, final String userId, final boolean isGridViewIdle) {
		// Tagging comes first so that any result still in flight for this checkbox's previous file
		// fails the handler's check.
		checkBox.setTag(TAG_KEY_URI, fileId);

		// 这个缓存主线程、线程池和点赞的线程都读写，存取时锁着它
		String[] appreciateArray;
		synchronized (appreciateHashMap) {
			appreciateArray = appreciateHashMap.get(fileId);
		}
		if(appreciateArray != null) {
			Logger.d(TAG, "<<<==containsKey==>>>");
			// Cached array layout: index 0 is the server result, index 1 the total stored with it.
			checkBox.setText(appreciateArray[1]);
			if(appreciateArray[0].equals("1")) {
				checkBox.setCompoundDrawables(appreciate_dra, null, null,
						null);
				Logger.d(TAG, "<<<==本人未点赞==>>>");
			}
			else{
				checkBox.setCompoundDrawables(appreciateByme_dra, null, null,
						null);
				Logger.d(TAG, "<<<==本人已经点了赞==>>>");
			}
			return;
		}
		if (!isGridViewIdle) {
			Logger.d(TAG, "<<<==!isGridViewIdle==>>>");
			checkBox.setCompoundDrawables(appreciate_dra, null, null,
					null);
			checkBox.setText(appreciateTotal);
			return;
		}
		checkBox.setText(appreciateTotal);
		// Any flag other than 2 stops here with the total shown and the icon left as it was.
		if(NetworkUtil.getConnFlag() != 2){
			
		Logger.d(TAG, "<<<<==网络未连接==>>>");
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "<<<==从服务器获取==>>>");
				String result = loadMsg(fileId, userId, appreciateTotal);
				// A null answer posts nothing and caches nothing, so the checkbox keeps the given
				// total and a later bind asks the server again.
				if (result != null) {
					LoaderResult loaderResult = new LoaderResult(checkBox,
							fileId, result);
					mMainHandler.obtainMessage(MESSAGE_POST_RESULT,
							loaderResult).sendToTarget();
				}
			}
		};
		THREAD_POOL_EXECUTOR.execute(task);
	}

	private String loadMsg(String fileID, String userId,
			String appreciateTotal) {
		// Called on a pool thread; the server answer is cached together with the total passed to
		// bind, and that total is what later cache hits display.
		String result = client.validFileGood(fileID, userId);
		if (result != null) {
			synchronized (appreciateHashMap) {
				appreciateHashMap.put(fileID, new String[] {result, appreciateTotal});
			}
			Logger.d(TAG, "<<<==result!=null==>>>");
		} else {
			Logger.d(TAG, "<<<==result is null==>>>");
		}
		return result;
	}


	/**
	 * Carries the target checkbox, the file id it was requested for and the server answer from the
	 * pool thread to mMainHandler.
	 */
	private static class LoaderResult {
		public CheckBox checkBox;
		public String fileId;
		public String result;

		public LoaderResult(CheckBox checkBox, String fileId, String result) {
			this.checkBox = checkBox;
			this.result = result;
			this.fileId = fileId;
		}
	}
}
