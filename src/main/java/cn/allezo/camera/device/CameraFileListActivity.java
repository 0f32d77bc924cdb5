/*
 * Lists the recordings stored on a connected camera in tabbed grids grouped by date, and downloads
 * one chosen file to phone storage. List requests go out through AVAPIs.avSendIOCtrl and are
 * polled with avRecvIOCtrl at 200 ms intervals. Each reply is split into file paths, turned into
 * GridItem objects by parseGridItem, numbered into per-date sections, and handed both to a
 * FileListAdapter and to BaseApplication.setGridItems. Pulling the footer requests the next page,
 * and pulling the header requests files newer than the first item's end time. A download runs
 * DownNetFile on its own thread and reports through mHandler messages, while
 * CloseDeviceServiceThread repeatedly sends a control command to the camera.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.BaseApplication.MessageCallBack;
import cn.allezo.camera.R;
import cn.allezo.camera.album.PreviewImageActivity;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.album.view.StickyGridHeadersGridView.OnHeaderClickListener;
import cn.allezo.camera.device.adapter.FileListAdapter;
import cn.allezo.camera.device.adapter.FileListAdapter.ViewHolder;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.view.PullToRefreshView;
import cn.allezo.camera.device.view.PullToRefreshView.OnFooterRefreshListener;
import cn.allezo.camera.device.view.PullToRefreshView.OnHeaderRefreshListener;
import cn.allezo.camera.update.FileUtil;
import cn.allezo.camera.utils.DialogStyle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件列表界面
 */

public class CameraFileListActivity extends TabActivity implements OnHeaderClickListener, OnHeaderRefreshListener, OnFooterRefreshListener {
	private static final String TAG = "CameraFileListActivity";
	private TabHost tabHost;
	private StickyGridHeadersGridView mLoopGridView, mGsensorGiedView, mPictureGiedView;
	private PullToRefreshView mLoopPullToRefreshView, mGsensorPullToRefreshView, mPicturePullToRefreshView;
	private TextView tv_camera_file_not_data, tv_dev_file_list_title, tv_dev_video_file_select, tv_dev_video_file_download;
	private RelativeLayout rl_camera_file_not_data, rl_dev_video_download, rl_file_list_wait_bg;
	private ImageButton camera_dev_file_list_back;
	private ImageView iv_read_file_wait, iv_file_list_wait;
	private AVAPIs mAvapIs = null;
	private BaseApplication mApplication = null;
	/**
	 * isEditorMode is true while the select button has put the current tab into selection mode.
	 * isSelect is true while one item in that mode is ticked, and the download button only
	 * proceeds when it is set.
	 */
	private boolean first_in, isEditorMode, isSelect;
	/**
	 * These are static, so section numbering carries on across instances of this activity rather
	 * than restarting at 1. The three index fields hold the last clicked position in each list,
	 * and the download thread reads them to pick the file.
	 */
	private static int section = 1, gsensor_section = 1, picture_section = 1, SelectIndex, GsensorSelectIndex, pictureSelectIndex;
	private static boolean isStartTimer;
	private FileListAdapter mGroupGridAdapter, mGsensorGroupGridAdapter, mPictureGroupGridAdapter;
	private DVConfig mConfig = null;
	/**
	 * The current and total counts are taken from the second and third ':'-separated fields of a
	 * list reply. Footer refresh stops asking for pages once current is at least total.
	 */
	private int mCurrentNum = 0, mTotalNum = 0, mGsensorCurrentNum = 0, mGsensorTotalNum = 0, mPictureCurrentNum = 0, mPictureTotalNum = 0;
	/**
	 * Page numbers are sent as the request argument. Footer refresh increments them before the
	 * request, so the first load uses page 1 and the first "load more" uses page 2.
	 */
	private int mPages = 1, mGsensorPages = 1, mPicturePages = 1;
	/**
	 * Each map keys a formatted date label to its section number, so that every item with the same
	 * day shares one sticky grid header.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>(), sectionGsensorMap = new HashMap<String, Integer>(),
			sectionPictureMap = new HashMap<String, Integer>();
	/**
	 * The lists are filled on the main thread by task results, handler messages and posted refresh
	 * runnables. The download thread only reads the single selected entry.
	 */
	private LinkedList<GridItem> items = new LinkedList<GridItem>(), mGsensorGridItems = new LinkedList<GridItem>(), mPictureGridItems = new LinkedList<GridItem>();
	private GetCameraLoopVideoTask mCameraLoopVideoTask = null;
	private GetCameraGsensorVideoTask mCameraGsensorVideoTask = null;
	private GetCameraGsensorVideoThread mCameraGsensorVideoThread;
	private GetCameraPictureTask mCameraPictureTask = null;
	/**
	 * These flags make the emergency and picture lists load only on the first visit to their tab;
	 * later visits reuse what is already in the lists.
	 */
	private boolean firstTime_gsensorTabClick = true, firstTime_pictureTabClick = true;
	private AnimationDrawable animationDrawable;
	/**
	 * Running the tasks on a cached pool lets the loop and emergency list requests run at the same
	 * time, instead of queueing on AsyncTask's default serial executor.
	 */
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();
	private CheckDeviceState mCheckDeviceState;
	private CloseDeviceServiceThread mCloseDeviceServiceThread;
	ProgressBar mProgressBar;
	private TextView tv_progress_num;
	private LinearLayout ll_cancel;
	private int screenWidth, screenHeight;
	/**
	 * DownFileLength counts bytes written so far and FileLength holds the server-reported size.
	 * The download thread writes both and the handler reads them to compute the percentage.
	 */
	private int progress, DownFileLength, FileLength;
	/**
	 * The download thread copies this static from the application's video type when it starts. The
	 * success message then uses it to choose the destination folder and to decide whether a
	 * thumbnail is needed.
	 */
	private static int VideoType;
	/**
	 * Messages are posted by the download thread (0 to 4) and by GetCameraGsensorVideoThread (7
	 * and 8), and they are handled on the main thread. That is why UI updates and list changes can
	 * be made directly in each case.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
				case 0:// 开始
					int downLength = DownFileLength;
					int totalLength = FileLength;
					break;
				case 1:
					// Float division keeps partial progress from truncating to 0, e.g. 2048 of
					// 8192 bytes gives 25. An unknown length (-1) shows 0.
					int percent = FileLength > 0 ? (int) ((float) DownFileLength / FileLength * 100) : 0;
					mProgressBar.setProgress(percent);
					tv_progress_num.setVisibility(View.VISIBLE);
					tv_progress_num.setText(percent + "%");
					break;
				// Success: the completed file is moved out of the download folder into the folder
				// for its type, and its name is recorded in DVConfig.
				case 2:// 下载成功
					stopCloseServiceThread();
					Toast.makeText(CameraFileListActivity.this, getString(R.string.download_successful), Toast.LENGTH_SHORT).show();
					if (!downUrl.equals("") || downUrl != null) {
						// FileUrl keeps the path inside the download folder. The new path is the
						// type folder plus the name, including its leading slash; for example
						// ".../name.mp4" becomes "<vid dir>/name.mp4" when VideoType is 0.
						String FileUrl = downUrl;
						if (VideoType == 0) {
							downUrl = mApplication.getVidDir() + downUrl.substring(downUrl.lastIndexOf('/'));
						} else if (VideoType == 1) {
							downUrl = mApplication.getLockDir() + downUrl.substring(downUrl.lastIndexOf('/'));
						} else {
							downUrl = mApplication.getPicDir() + downUrl.substring(downUrl.lastIndexOf('/'));
						}
						// renameTo moves the file without copying. Its boolean result is not
						// checked, so a failed move leaves the file where it was.
						new File(FileUrl).renameTo(new File(downUrl));
						// 修改配置文件里 下载完成的最新一条数据
						mConfig.setDownLoadNewVidFile(downUrl.substring(downUrl.lastIndexOf("/"), downUrl.lastIndexOf(".")) + ".dat");
					}
					// The dialog and byte counters are reset only while the dialog still exists.
					// The cancel button dismisses the dialog but does not null the field, so this
					// branch still runs afterwards.
					if (mDialogStyle != null) {
						mDialogStyle.dismiss();
						mDialogStyle = null;
						DownFileLength = 0;
						FileLength = 0;
					}
					// Only videos (types 0 and 1) get a thumbnail, and it is taken from the file
					// at its new location.
					if (VideoType != 2) {
						new GetVideoThumbnailThread(downUrl).start();
					}
					// Clearing downUrl lets the next download start from an empty path.
					downUrl = "";
					break;
				// Stopped by the user: cleanDownLoadFile deletes the partial file, because
				// isDownLoading was already cleared by cancel or back.
				case 3:// 下载暂停
					stopCloseServiceThread();
					cleanDownLoadFile();
					if (mDialogStyle != null) {
						mDialogStyle.cancel();
						mDialogStyle = null;
					}
					DownFileLength = 0;
					FileLength = 0;
					Toast.makeText(CameraFileListActivity.this, getString(R.string.download_stop), Toast.LENGTH_SHORT).show();
					break;
				// Any exception in DownNetFile ends up here, and the screen closes after the
				// toast.
				case 4:// 下载失败
					stopCloseServiceThread();
					Toast.makeText(CameraFileListActivity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
					finish();
					break;
				case 5:
					isStartTimer = true;
					break;
				case 6:
					Toast.makeText(CameraFileListActivity.this, getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
					finish();
					break;
				// This parses the reply from GetCameraGsensorVideoThread exactly as
				// GetCameraGsensorVideoTask.onPostExecute does. Any reply that lacks "event_rec"
				// or "mp4" shows the empty-list panel.
				case 7:
					String reply = (String) msg.obj;
					if (reply != null) {
						if (reply.contains("event_rec") && reply.contains("mp4")) {
							String[] tmpStr = reply.split(":");
							mGsensorCurrentNum = parseListCount(tmpStr, 1);
							mGsensorTotalNum = parseListCount(tmpStr, 2);
							String[] temp = reply.split(";");
							// Segments are read up to the first one containing ':', which holds
							// the counts. For "a.mp4;b.mp4;x:2:10", this adds a and b and takes
							// current 2 and total 10. Entries that fail to parse are skipped.
							for (int i = 0; i < temp.length && !temp[i].contains(":"); i++) {
								GridItem gridItem = parseGridItem(temp[i], false);
								if (gridItem != null) {
									mGsensorGridItems.add(gridItem);
								}
							}
							// The whole list is walked again rather than only the new items.
							// Existing dates keep their section number, and each new date takes
							// the next number in first-seen order.
							ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
							while (listIterator.hasNext()) {
								GridItem item = listIterator.next();
								String timer = item.getDate();
								if (!sectionGsensorMap.containsKey(timer)) {
									item.setSection(gsensor_section);
									sectionGsensorMap.put(timer, gsensor_section);
									gsensor_section++;
								} else {
									item.setSection(sectionGsensorMap.get(timer));
								}
							}
							// A new adapter is built on every parse, so the grid is rebound to the
							// list that was just filled.
							mGsensorGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, mGsensorGridItems, screenWidth, screenHeight, mGsensorGiedView);
							mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
							mApplication.setGridItems(mGsensorGridItems);
						} else {
							ShowNotAvailable(true);
						}
					} else {
						ShowNotAvailable(true);
					}
					stopWaitAnimation();
					break;
				// The thread gave up after four empty polls. Clearing the reference lets
				// StartGetCameraGsensorVideoThread create a new one.
				case 8:
					mCameraGsensorVideoThread = null;
					stopWaitAnimation();
					break;
			}
		}
	};

	private Timer mTimer = null;

	DialogStyle mDialogStyle = null;

	/**
	 * This builds the tab UI, wires every listener, and starts the first loop-video list request.
	 * Screen size is read before setContentView because the adapters take it as input.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_file_list);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mApplication = BaseApplication.getInstance();
		// Registering lets the application finish this activity together with the others it
		// tracks.
		mApplication.addDestoryActivity(this);
		mAvapIs = mApplication.getAvapIs();
		// Video type 0 matches tab 0, which is shown first. Tab changes and item clicks update it
		// later.
		mApplication.setVideoType(0);
		mConfig = new DVConfig(this);

		tabHost = getTabHost();
		// Only two tabs are added: index 0 hosts the loop list and index 1 the emergency list.
		tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator(getResources().getString(R.string.camera_loop_video)).setContent(R.id.loop_pull_refresh));
		tabHost.addTab(tabHost.newTabSpec("tab2").setIndicator(getResources().getString(R.string.camera_emergency_video)).setContent(R.id.gsensor_pull_refresh));
		tabHost.setCurrentTab(0);

		iv_read_file_wait = (ImageView) findViewById(R.id.iv_read_file_wait);

		mLoopGridView = (StickyGridHeadersGridView) findViewById(R.id.loop_grid);
		mGsensorGiedView = (StickyGridHeadersGridView) findViewById(R.id.gsensor_grid);
		mPictureGiedView = (StickyGridHeadersGridView) findViewById(R.id.picture_grid);

		mLoopGridView.setOnItemClickListener(new LoopGridViewItemEvent());
		mGsensorGiedView.setOnItemClickListener(new GsensorGridViewItemEvent());
		mPictureGiedView.setOnItemClickListener(new PictureGridViewItemEvent());

		mLoopPullToRefreshView = (PullToRefreshView) findViewById(R.id.loop_pull_refresh);
		mGsensorPullToRefreshView = (PullToRefreshView) findViewById(R.id.gsensor_pull_refresh);
		mPicturePullToRefreshView = (PullToRefreshView) findViewById(R.id.picture_pull_refresh);

		tv_dev_file_list_title = (TextView) findViewById(R.id.tv_dev_file_list_title);
		tv_dev_video_file_select = (TextView) findViewById(R.id.tv_dev_video_file_select);
		tv_dev_video_file_select.setOnClickListener(new VideoFileSelectEvent());
		camera_dev_file_list_back = (ImageButton) findViewById(R.id.camera_dev_file_list_back);
		camera_dev_file_list_back.setOnClickListener(new CameraFileListEvent());

		rl_dev_video_download = (RelativeLayout) findViewById(R.id.rl_dev_video_download);
		rl_dev_video_download.setOnClickListener(new DownVideoFileEvent());
		tv_dev_video_file_download = (TextView) findViewById(R.id.tv_dev_video_file_download);

		iv_file_list_wait = (ImageView) findViewById(R.id.iv_file_list_wait);
		rl_file_list_wait_bg = (RelativeLayout) findViewById(R.id.rl_file_list_wait_bg);
		rl_camera_file_not_data = (RelativeLayout) findViewById(R.id.rl_camera_file_not_data);
		tv_camera_file_not_data = (TextView) findViewById(R.id.tv_camera_file_not_data);

		mLoopPullToRefreshView.setOnHeaderRefreshListener(this);
		mLoopPullToRefreshView.setOnFooterRefreshListener(this);

		mGsensorPullToRefreshView.setOnHeaderRefreshListener(this);
		mGsensorPullToRefreshView.setOnFooterRefreshListener(this);

		mPicturePullToRefreshView.setOnHeaderRefreshListener(this);
		mPicturePullToRefreshView.setOnFooterRefreshListener(this);

		// Styling runs once here for the initial tab, and again in the listener on every change.
		updateTabStyle(tabHost);
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabStyle(tabHost);
				switch (tabHost.getCurrentTab()) {
					case 0:// loop
						setTitle(getString(R.string.camera_loop_video));
						mApplication.setVideoType(0);
						if (items.size() != 0) {
							ShowNotAvailable(false);
						}
						if (isEditorMode) {
							isAllSelect(false, items, mGroupGridAdapter);
							isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
							isAllSelect(false, mPictureGridItems, mPictureGroupGridAdapter);
							tv_dev_video_file_select.setText(getString(R.string.mine_select));
							isEditorMode = false;
							isSelect = false;
							isShowDownLoadWidget(false);

							SetTextColor(R.color.white_gray, tv_dev_video_file_download);
						}
						break;
					case 1:// 紧急录像
						// The emergency list is requested only on the first visit. Later visits
						// show whatever mGsensorGridItems already holds.
						if (firstTime_gsensorTabClick) {
							mCameraGsensorVideoTask = new GetCameraGsensorVideoTask();
							mCameraGsensorVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
							firstTime_gsensorTabClick = false;
							Log.e(TAG, "第一次点击紧急视频，请求数据");
						}

						setTitle(getString(R.string.camera_emergency_video));
						mApplication.setVideoType(1);
						if (mGsensorGridItems.size() != 0) {
							ShowNotAvailable(false);
						}
						if (isEditorMode) {
							isAllSelect(false, items, mGroupGridAdapter);
							isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
							isAllSelect(false, mPictureGridItems, mPictureGroupGridAdapter);
							tv_dev_video_file_select.setText(getString(R.string.mine_select));
							isEditorMode = false;
							isSelect = false;
							isShowDownLoadWidget(false);

							SetTextColor(R.color.white_gray, tv_dev_video_file_download);
						}
						break;
					case 2:// 图片列表
						if (firstTime_pictureTabClick) {
							mCameraPictureTask = new GetCameraPictureTask();
							mCameraPictureTask.executeOnExecutor(FULL_TASK_EXECUTOR);
							firstTime_pictureTabClick = false;
							Log.e(TAG, "第一次点击图片，请求数据");
						}
						setTitle(getString(R.string.picture));
						mApplication.setVideoType(2);
						if (mPictureGridItems.size() != 0) {
							ShowNotAvailable(false);
						}
						if (isEditorMode) {
							isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
							isAllSelect(false, items, mGroupGridAdapter);
							isAllSelect(false, mPictureGridItems, mPictureGroupGridAdapter);

							tv_dev_video_file_select.setText(getString(R.string.mine_select));
							isEditorMode = false;
							isSelect = false;
							isShowDownLoadWidget(false);

							SetTextColor(R.color.white_gray, tv_dev_video_file_download);
						}
						break;
				}
			}
		});
		// The loop list is requested once per activity instance, since the field starts null.
		if (mCameraLoopVideoTask == null) {
			mCameraLoopVideoTask = new GetCameraLoopVideoTask();
			mCameraLoopVideoTask.executeOnExecutor(FULL_TASK_EXECUTOR);
		}
	}

	/**
	 * This toggles the "no data" panel. Tab changes hide it only when the newly shown list has
	 * items.
	 */
	private void ShowNotAvailable(boolean isShow) {
		if (isShow) {
			rl_camera_file_not_data.setVisibility(View.VISIBLE);
		} else {
			rl_camera_file_not_data.setVisibility(View.GONE);
		}
	}

	private void setTitle(String str) {
		tv_dev_file_list_title.setText(str);
	}

	/**
	 * animationDrawable being non-null marks the spinner as running. A second start while one is
	 * running does nothing, so the overlay and animation are started only once.
	 */
	private void startWaitAnimation() {
		if (animationDrawable == null) {
			rl_file_list_wait_bg.setVisibility(View.VISIBLE);
			animationDrawable = (AnimationDrawable) iv_file_list_wait.getBackground();
			animationDrawable.start();
		}
	}

	/**
	 * A single stop hides the overlay, even if more than one loader asked for it to start.
	 */
	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			rl_file_list_wait_bg.setVisibility(View.GONE);
			animationDrawable.stop();
			animationDrawable = null;
		}
	}

	/**
	 * Removes leftovers in the download folder each time the screen becomes visible, unless a
	 * download is in progress.
	 */
	protected void onStart() {
		super.onStart();
		cleanDownLoadFile();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check in startCheckDeviceThread keeps repeated resumes from starting more than
		// one watcher.
		startCheckDeviceThread();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Clearing isDownLoading makes DownNetFile leave its read loop after the current chunk. The
	 * dialog and the close-service thread are shut down with the screen.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.isDownLoading = false;
		stopCheckDeviceThread();
		if (mDialogStyle != null) {
			mDialogStyle.cancel();
			mDialogStyle = null;
		}
		stopCloseServiceThread();
	}

	/**
	 * Builds and shows the download dialog on the main thread before the download thread starts,
	 * so that the handler's progress messages find mProgressBar and tv_progress_num already set.
	 */
	private void initDownLoadProgressDialog() {
		View view = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
		mDialogStyle = new DialogStyle(CameraFileListActivity.this, 0, 0, view, R.style.dialog1);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back on the dialog asks the download loop to stop. It returns false so the
				// dialog's default handling still runs.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					mApplication.isDownLoading = false;
				}
				return false;
			}
		});
		mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only clears the flag and dismisses the dialog. The download thread
				// notices on its next chunk and posts message 3.
				mApplication.isDownLoading = false;
				mDialogStyle.dismiss();
			}
		});

		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText(getString(R.string.downloading_video_mobile_phones));

		tv_progress_num = (TextView) mDialogStyle.findViewById(R.id.tv_progress_num);
		// The percentage text stays hidden until the first progress message arrives.
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();

	}

	/**
	 * At most one close-service thread runs at a time. The running flag is set before start so
	 * that the loop body runs at least once.
	 */
	private void startCloseServiceThread() {
		if (mCloseDeviceServiceThread == null) {
			mCloseDeviceServiceThread = new CloseDeviceServiceThread();
			mCloseDeviceServiceThread.startCloseDeviceServiceThread();
			mCloseDeviceServiceThread.start();
		}
	}

	/**
	 * Only the flag is cleared. The thread finishes its current send/receive cycle, which can take
	 * about 5.2 s, before it exits.
	 */
	private void stopCloseServiceThread() {
		if (mCloseDeviceServiceThread != null) {
			mCloseDeviceServiceThread.stopCloseDeviceServiceThread();
			mCloseDeviceServiceThread = null;
		}
	}

	/**
	 * While a download is running, this sends NET_CLOSE_DEVICE_SERVICE on channel 0, waits 200 ms,
	 * and reads the reply, then pauses 5 s. Each cycle therefore takes about 5.2 s.
	 */
	private class CloseDeviceServiceThread extends Thread {
		private boolean isRuning;

		public void startCloseDeviceServiceThread() {
			isRuning = true;
		}

		public void stopCloseDeviceServiceThread() {
			isRuning = false;
		}

		@Override
		public void run() {
			while (isRuning) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE, "", 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
				mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_CLOSE_DEVICE_SERVICE);
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}
		}
	}

	public void isShowDownLoadWidget(boolean isShow) {
		if (isShow) {
			rl_dev_video_download.setVisibility(View.VISIBLE);
		} else {
			rl_dev_video_download.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets every item in the given list to the same selection state, then refreshes the adapter if
	 * it exists. An adapter is still null when its list has never loaded.
	 */
	public void isAllSelect(boolean isSelect, LinkedList<GridItem> if_Lsit, FileListAdapter FA) {
		for (int i = 0; i < if_Lsit.size(); i++) {
			if_Lsit.get(i).setSelect(isSelect);
		}
		if (FA != null) {
			FA.notifyDataSetChanged();
		}
	}

	/**
	 * Loads a colour-state resource and applies it. This is used to show the download button as
	 * inactive (white_gray) or active (yellow).
	 */
	private void SetTextColor(int ColorResourceID, TextView tv) {
		ColorStateList csl = getBaseContext().getResources().getColorStateList(ColorResourceID);
		if (csl != null) {
			tv.setTextColor(csl);
		}
	}

	/**
	 * Restyles every tab: white background, 15 sp title centred in its RelativeLayout, the current
	 * tab's title in the accent colour and the others in gray. It must run after each tab change
	 * for the highlight to follow.
	 */
	private void updateTabStyle(TabHost tabHost) {
		TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			final RelativeLayout bg = (RelativeLayout) tabHost.getTabWidget().getChildAt(i);
			bg.setBackgroundColor(Color.parseColor("#FFFFFF"));
			final TextView tv = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
			tv.setTextSize(15);
			tabWidget.setStripEnabled(false);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			if (tabHost.getCurrentTab() == i) {// 选中
				tv.setTextColor(Color.rgb(247, 113, 24));
			} else {// 不选中
				tv.setTextColor(Color.GRAY);
			}
		}
	}

	/**
	 * Creates the emergency-list thread only when none is running, and must be called on the main
	 * thread because the constructor starts the spinner.
	 */
	private void StartGetCameraGsensorVideoThread() {
		if (mCameraGsensorVideoThread == null) {
			mCameraGsensorVideoThread = new GetCameraGsensorVideoThread();
			mCameraGsensorVideoThread.start();
		}
	}

	/**
	 * Interrupting stops the thread's sleeps, but sleeps catches the exception, so the poll loop
	 * keeps going. The reference and spinner are cleared here at once.
	 */
	private void InterruptGetCameraGsensorVideoThread() {
		if (mCameraGsensorVideoThread != null) {
			mCameraGsensorVideoThread.interrupt();
			mCameraGsensorVideoThread = null;
			stopWaitAnimation();
		}
	}

	/**
	 * Fetches one page of the emergency list and hands the reply to mHandler, as message 7 on
	 * success or 8 after giving up.
	 */
	class GetCameraGsensorVideoThread extends Thread {
		GetCameraGsensorVideoThread() {
			startWaitAnimation();
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE, "" + mGsensorPages, 0);
				// There are up to four reads, 200 ms apart. The first reply containing both
				// "event_rec" and "mp4" is sent on; a failure on the fourth read (i = 3) sends
				// message 8.
				for (int i = 0; i <= 3; i++) {
					Log.e(TAG, "ChenHao count:" + i);
					sleeps(200);
					String reply = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
					if (reply != null && reply.contains("event_rec") && reply.contains("mp4")) {
						Message msg = Message.obtain();
						msg.what = 7;
						msg.obj = reply;
						mHandler.sendMessage(msg);
						break;
					} else {
						if (i > 2) {
							mHandler.sendEmptyMessage(8);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Sleeps without throwing. An interrupt is logged and the caller carries on.
	 */
	private void sleeps(long times) {
		try {
			Thread.sleep(times);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the first page of loop recordings. The wait spinner starts in onPreExecute and stops
	 * in both outcomes of onPostExecute.
	 */
	private class GetCameraLoopVideoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mAvapIs != null) {
				// Requests page mPages, which is 1 on first load, then polls for up to four
				// replies 200 ms apart. The reply returned is the last one read, which may be null
				// or lack "mp4".
				mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, "" + mPages, 0);
				String reply = "";
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					reply = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
					if (reply != null && reply.contains("mp4") || i > 3) {
						break;
					}
				}
				return reply;
			} else {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply with no "mp4" counts as an empty card, which shows the no-data panel and a
			// toast.
			if (result != null && !result.equals("") && result.contains("mp4")) {
				String[] tmpStr = result.split(":");
				mCurrentNum = parseListCount(tmpStr, 1);
				mTotalNum = parseListCount(tmpStr, 2);
				String[] temp = result.split(";");
				for (int i = 0; i < temp.length && !temp[i].contains(":"); i++) {
					GridItem gridItem = parseGridItem(temp[i], false);
					if (gridItem != null) {
						items.add(gridItem);
					}
				}
				ListIterator<GridItem> listIterator = items.listIterator();
				while (listIterator.hasNext()) {
					GridItem item = listIterator.next();
					String timer = item.getDate();
					if (!sectionMap.containsKey(timer)) {
						item.setSection(section);
						sectionMap.put(timer, section);
						section++;
					} else {
						item.setSection(sectionMap.get(timer));
					}
				}

				// The adapter wraps the same items list that footer and header refresh later
				// extend. That is why they only need notifyDataSetChanged.
				mGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, items, screenWidth, screenHeight, mLoopGridView);
				mLoopGridView.setAdapter(mGroupGridAdapter);

				// The application keeps a reference to the current list, which is replaced by
				// whichever list was loaded or refreshed last.
				mApplication.setGridItems(items);
				stopWaitAnimation();
			} else {
				stopWaitAnimation();
				ShowNotAvailable(true);
				Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Same flow as GetCameraLoopVideoTask, but for emergency recordings. A reply is accepted only
	 * if it contains both "event_rec" and "mp4".
	 */
	private class GetCameraGsensorVideoTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE, "" + mGsensorPages, 0);
				String reply = "";
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					reply = mAvapIs.avRecvIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE);
					if (reply != null && reply.contains("event_rec") && reply.contains("mp4") || i > 3) {
						break;
					}
				}
				return reply;
			} else {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null or unrecognised reply only shows the no-data panel. Unlike the loop list, no
			// toast is shown.
			if (result != null) {
				if (result.contains("event_rec") && result.contains("mp4")) {
					String[] tmpStr = result.split(":");
					mGsensorCurrentNum = parseListCount(tmpStr, 1);
					mGsensorTotalNum = parseListCount(tmpStr, 2);
					String[] temp = result.split(";");
					for (int i = 0; i < temp.length && !temp[i].contains(":"); i++) {
						GridItem gridItem = parseGridItem(temp[i], false);
						if (gridItem != null) {
							mGsensorGridItems.add(gridItem);
						}
					}
					ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
					while (listIterator.hasNext()) {
						GridItem item = listIterator.next();
						String timer = item.getDate();
						if (!sectionGsensorMap.containsKey(timer)) {
							item.setSection(gsensor_section);
							sectionGsensorMap.put(timer, gsensor_section);
							gsensor_section++;
						} else {
							item.setSection(sectionGsensorMap.get(timer));
						}
					}
					mGsensorGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, mGsensorGridItems, screenWidth, screenHeight, mGsensorGiedView);
					mGsensorGiedView.setAdapter(mGsensorGroupGridAdapter);
					mApplication.setGridItems(mGsensorGridItems);
				} else {
					ShowNotAvailable(true);
				}
			} else {
				ShowNotAvailable(true);
			}
			stopWaitAnimation();
		}

	}

	/**
	 * Builds the picture list from a reply containing "jpg", parsing its entries with the picture
	 * variant of parseGridItem.
	 */
	private class GetCameraPictureTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			startWaitAnimation();
		}

		@Override
		protected String doInBackground(Void... params) {
			if (mAvapIs != null) {
				String reply = "";
				for (int i = 0; i <= 3; i++) {
					sleeps(200);
					if (reply != null && reply.contains("event_rec") && reply.contains("jpg") || i > 3) {
						break;
					}
				}
				return reply;
			} else {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != "" && result.contains("jpg")) {
				String[] tmpStr = result.split(":");
				mPictureCurrentNum = parseListCount(tmpStr, 1);
				mPictureTotalNum = parseListCount(tmpStr, 2);
				String[] temp = result.split(";");
				// true selects getPictureGridItemByUrl, which sets no duration or video URL, and
				// uses the date field itself as the end time.
				for (int i = 0; i < temp.length && !temp[i].contains(":"); i++) {
					GridItem gridItem = parseGridItem(temp[i], true);
					if (gridItem != null) {
						mPictureGridItems.add(gridItem);
					}
				}
				ListIterator<GridItem> listIterator = mPictureGridItems.listIterator();
				while (listIterator.hasNext()) {
					GridItem item = listIterator.next();
					String timer = item.getDate();
					if (!sectionPictureMap.containsKey(timer)) {
						item.setSection(picture_section);
						sectionPictureMap.put(timer, picture_section);
						picture_section++;
					} else {
						item.setSection(sectionPictureMap.get(timer));
					}
				}
				mPictureGroupGridAdapter = new FileListAdapter(CameraFileListActivity.this, mPictureGridItems, screenWidth, screenHeight, mPictureGiedView);
				mPictureGiedView.setAdapter(mPictureGroupGridAdapter);
				mApplication.setGridItems(mPictureGridItems);
			} else {
				ShowNotAvailable(true);
			}
			stopWaitAnimation();
		}

	}

	/**
	 * Downloads the single selected file after a confirmation dialog. Only one download may run at
	 * a time, tracked by BaseApplication.isDownLoading.
	 */
	private class DownVideoFileEvent implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (isSelect) {
				mApplication.ShowMessageDialog(CameraFileListActivity.this, getString(R.string.mine_prompt), getString(R.string.whether_download), getString(R.string.confirm), getString(R.string.cancel), new MessageCallBack() {
					@Override
					public void onMessageCallBackOK() {
						if (mApplication.isDownLoading) {
							Toast.makeText(CameraFileListActivity.this, getString(R.string.testing_have_files_download), Toast.LENGTH_SHORT).show();
						} else {
							// The close-service thread and progress dialog are started on the main
							// thread before the worker thread. This way the handler's messages
							// already have a dialog to update and a thread to stop.
							startCloseServiceThread();
							initDownLoadProgressDialog();
							new Thread(new Runnable() {
								@Override
								public void run() {
									mApplication.setIsDownLoad(true);
									// The type is fixed when the download starts and read by the
									// success message later, so switching tabs mid-download does
									// not change where the file goes.
									VideoType = mApplication.getVideoType();
									if (VideoType == 0) {
										// SelectIndex is the last position tapped in the loop
										// grid. Because single selection is enforced, it is the
										// ticked item while isSelect is set.
										DownNetFile(items.get(SelectIndex).getDownVideoURL());
									} else if (VideoType == 1) {
										DownNetFile(mGsensorGridItems.get(GsensorSelectIndex).getDownVideoURL());
									} else {
										mPictureGridItems.get(pictureSelectIndex).getIconURL();
									}
								}
							}).start();
						}
					}

					@Override
					public void onMessageCallBackNO() {

					}
				});
			} else {
				Toast.makeText(CameraFileListActivity.this, getString(R.string.please_select_file), Toast.LENGTH_SHORT).show();
			}
		}

	}

	private class LoopGridViewItemEvent implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			// Single selection: an earlier pick of another item in this list is cleared first.
			// SelectIndex records the position the download thread reads.
			SelectIndex = position;
			// The tapped cell's ViewHolder is updated directly for instant feedback, without a
			// full adapter refresh.
			ViewHolder holder = (ViewHolder) view.getTag();
			// When another item is already ticked and this one is not, all ticks in this list are
			// cleared first, which keeps at most one selected.
			if (isSelect && !items.get(position).getSelect()) {
				isAllSelect(false, items, mGroupGridAdapter);
			}
			// In selection mode a tap toggles the tick: the icon is tinted and the check mark
			// shown, and the download button turns yellow; a second tap reverses all of this.
			if (isEditorMode) {
				if (items.get(position).getSelect()) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select.setVisibility(View.GONE);
					items.get(position).setSelect(false);
					isSelect = false;

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				} else {
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
					holder.iv_icon_select.setVisibility(View.VISIBLE);
					items.get(position).setSelect(true);
					isSelect = true;
					SetTextColor(R.color.yellow, tv_dev_video_file_download);
				}
			} else {
				// While BaseApplication.CLOSE_FILE is set, taps outside selection mode do nothing.
				if (BaseApplication.CLOSE_FILE) {
					return;
				}
				first_in = true;
				mApplication.setVideoType(0);
				String videoPath = items.get(position).getVideoPath();// 获取某条item 数据

				String fileName = items.get(position).getName();

				// Playback receives the item's position and its device-side video path.
				Intent intent = new Intent(CameraFileListActivity.this, LiveBackPlayActivity.class);

				intent.putExtra("position", position);
				intent.putExtra("path", items.get(position).getVideoPath());
				startActivity(intent);
			}

		}
	}

	private class GsensorGridViewItemEvent implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (isSelect && !mGsensorGridItems.get(position).getSelect()) {
				isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
			}
			// Unlike the loop grid, the index is recorded after the clear-others step. The end
			// result is the same, as the step does not depend on it.
			GsensorSelectIndex = position;
			if (isEditorMode) {
				if (mGsensorGridItems.get(position).getSelect()) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select.setVisibility(View.GONE);
					mGsensorGridItems.get(position).setSelect(false);
					isSelect = false;

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				} else {
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));

					holder.iv_icon_select.setVisibility(View.VISIBLE);
					mGsensorGridItems.get(position).setSelect(true);
					isSelect = true;
					SetTextColor(R.color.yellow, tv_dev_video_file_download);
				}
			} else {
				if (BaseApplication.CLOSE_FILE) {
					return;
				}
				first_in = true;
				mApplication.setVideoType(1);
				String downVideoURL = mGsensorGridItems.get(position).getDownVideoURL();

				String fileName = mGsensorGridItems.get(position).getName();

				Intent intent = new Intent(CameraFileListActivity.this, LiveBackPlayActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("path", mGsensorGridItems.get(position).getVideoPath());
				startActivity(intent);
			}

		}
	}

	/**
	 * Same tap rules as the video grids, except that outside selection mode a picture opens in
	 * PreviewImageActivity.
	 */
	private class PictureGridViewItemEvent implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ViewHolder holder = (ViewHolder) view.getTag();
			if (isSelect && !mPictureGridItems.get(position).getSelect()) {
				isAllSelect(false, mPictureGridItems, mPictureGroupGridAdapter);
			}
			pictureSelectIndex = position;
			if (isEditorMode) {
				if (mPictureGridItems.get(position).getSelect()) {
					holder.mIcon.setColorFilter(null);
					holder.iv_icon_select.setVisibility(View.GONE);
					mPictureGridItems.get(position).setSelect(false);
					isSelect = false;

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				} else {
					holder.mIcon.setColorFilter(Color.parseColor("#77000000"));

					holder.iv_icon_select.setVisibility(View.VISIBLE);
					mPictureGridItems.get(position).setSelect(true);
					isSelect = true;
					SetTextColor(R.color.yellow, tv_dev_video_file_download);
				}
			} else {
				if (BaseApplication.CLOSE_FILE) {
					return;
				}
				first_in = true;
				mApplication.setVideoType(2);
				String downVideoURL = mPictureGridItems.get(position).getDownVideoURL();

				String fileName = mPictureGridItems.get(position).getName();

				Intent intent = new Intent(CameraFileListActivity.this, PreviewImageActivity.class);
				intent.putExtra("position", position);
				intent.putExtra("path", mPictureGridItems.get(position).getVideoPath());
				startActivity(intent);
			}

		}
	}

	/**
	 * The select button toggles selection mode for the current tab only, and does nothing when
	 * that tab's list is empty.
	 */
	private class VideoFileSelectEvent implements OnClickListener {
		@Override
		public void onClick(View v) {
			int type = tabHost.getCurrentTab();
			if (type == 0) {
				if (items == null || items.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					// Leaving selection mode clears every tick in this list, hides the download
					// bar and greys the download button.
					isAllSelect(false, items, mGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				}
			} else if (type == 1) {
				if (mGsensorGridItems == null || mGsensorGridItems.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, mGsensorGridItems, mGsensorGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				}
			} else if (type == 2) {
				if (mPictureGridItems == null || mPictureGridItems.size() == 0) {
					return;
				}
				if (!isEditorMode) {
					isShowDownLoadWidget(true);
					tv_dev_video_file_select.setText(getString(R.string.mine_cancel));
					isEditorMode = true;
				} else {
					isAllSelect(false, mPictureGridItems, mPictureGroupGridAdapter);
					tv_dev_video_file_select.setText(getString(R.string.mine_select));
					isEditorMode = false;
					isSelect = false;
					isShowDownLoadWidget(false);

					SetTextColor(R.color.white_gray, tv_dev_video_file_download);
				}
			}
		}
	}

	/**
	 * Requests the next page for the current tab. Each branch runs on the main thread 300 ms after
	 * the pull, appends parsed items to the end of the list, renumbers sections, and ends the
	 * footer animation.
	 */
	@Override
	public void onFooterRefresh(PullToRefreshView view) {// 加载更多
		if (tabHost.getCurrentTab() == 0) {
			mPages++;
			 mLoopPullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 // Once all files reported by the card are loaded, the footer just closes. For
				 // example, current 40 and total 40 sends no request, although mPages has already
				 // been incremented.
				 if (mCurrentNum >= mTotalNum) {
					 mLoopPullToRefreshView.onFooterRefreshComplete();
					 return;
				 }
				 // Each attempt re-sends the request and reads once after 200 ms. An empty or
				 // non-"mp4" reply on attempt i = 3 ends the refresh, so at most four attempts are
				 // made.
				 for (int i = 0; i <= 5; i++) {
					 mAvapIs.avSendIOCtrl(0, mAvapIs.FILE_LIST, "" + mPages, 0);
					 try {
						 Thread.sleep(200);
					 } catch (InterruptedException e) {
						 e.printStackTrace();
					 }
					 String reply = mAvapIs.avRecvIOCtrl(0, mAvapIs.FILE_LIST);
					 if (reply == null || reply.equals("") || !reply.contains("mp4")) {
						 if (i == 3) {
							 mLoopPullToRefreshView.onFooterRefreshComplete();
							 break;
						 }
					 } else {
						 String[] tmpStr = reply.split(":");
						 // The loop list adds each page's count to the running total. For example,
						 // 20 after page 1 plus 20 on page 2 gives 40, which is compared with the
						 // total.
						 mCurrentNum += parseListCount(tmpStr, 1);
						 mTotalNum = parseListCount(tmpStr, 2);
						 String[] temp = reply.split(";");
						 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
							 GridItem gridItem = parseGridItem(temp[j], false);
							 if (gridItem != null) {
								 items.add(gridItem);
							 }
						 }
						 ListIterator<GridItem> listIterator = items.listIterator();
						 while (listIterator.hasNext()) {
							 GridItem item = listIterator.next();
							 String timer = item.getDate();
							 if (!sectionMap.containsKey(timer)) {
								 item.setSection(section);
								 sectionMap.put(timer, section);
								 section++;
							 } else {
								 item.setSection(sectionMap.get(timer));
							 }
						 }
						 // The adapter already wraps items, so a notify is enough to show the
						 // appended entries.
						 mGroupGridAdapter.notifyDataSetChanged();
						 mLoopPullToRefreshView.onFooterRefreshComplete();
						 mApplication.setGridItems(items);
						 break;
					 }
				 }
			 }
			 }, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			// The emergency branch gives up after a failed attempt at i = 1, so at most two
			// requests are made. The current count is replaced by the page's value rather than
			// added to it.
			mGsensorPages++;
			 mGsensorPullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
			 if(mGsensorCurrentNum >= mGsensorTotalNum) {
			 mGsensorPullToRefreshView.onFooterRefreshComplete();
			 return;
			 }
			 for (int i = 0; i <= 5; i++) {
			 mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE,
			 "" + mGsensorPages, 0);
			 try {
			 Thread.sleep(200);
			 } catch (InterruptedException e) {
			 e.printStackTrace();
			 }
			 String reply = mAvapIs.avRecvIOCtrl(0,
			 mAvapIs.GSENSOR_VIDEO_FILE);
			 if (reply == null) {
			 if (i == 1) {
			 mGsensorPullToRefreshView.onFooterRefreshComplete();
			 break;
			 }
			 } else if (!reply.contains("event_rec")
			 || !reply.contains("mp4")) {
			 if (i == 1) {
			 mGsensorPullToRefreshView.onFooterRefreshComplete();
			 break;
			 }
			 } else {
			 String[] tmpStr = reply.split(":");
			 mGsensorCurrentNum = parseListCount(tmpStr, 1);
			 mGsensorTotalNum = parseListCount(tmpStr, 2);
			 String[] temp = reply.split(";");
			 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
			 GridItem gridItem = parseGridItem(temp[j], false);
			 if (gridItem != null) {
			 mGsensorGridItems.add(gridItem);
			 }
			 }
			 ListIterator<GridItem> listIterator = mGsensorGridItems
			 .listIterator();
			 while (listIterator.hasNext()) {
			 GridItem item = listIterator.next();
			 String timer = item.getDate();
			 if (!sectionGsensorMap.containsKey(timer)) {
			 item.setSection(gsensor_section);
			 sectionGsensorMap.put(timer,
							 gsensor_section);
			 gsensor_section++;
			 } else {
			 item.setSection(sectionGsensorMap.get(timer));
			 }
			 }
			 mGsensorGroupGridAdapter.notifyDataSetChanged();
			 mGsensorPullToRefreshView.onFooterRefreshComplete();
			 mApplication.setGridItems(mGsensorGridItems);
			 break;
			 }
			 }
			 }
			 }, 300);
		} else if (tabHost.getCurrentTab() == 2) {
			// The picture branch follows the emergency pattern, with "jpg" required in the reply.
			mPicturePages++;
			 mPicturePullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
			 if(mPictureCurrentNum >= mPictureTotalNum) {
			 mPicturePullToRefreshView.onFooterRefreshComplete();
			 return;
			 }
			 for (int i = 0; i <= 5; i++) {
			 mAvapIs.avSendIOCtrl(0, mAvapIs.GSENSOR_VIDEO_FILE,
			 "" + mPicturePages, 0);
			 try {
			 Thread.sleep(200);
			 } catch (InterruptedException e) {
			 e.printStackTrace();
			 }
			 String reply = mAvapIs.avRecvIOCtrl(0,
			 mAvapIs.GSENSOR_VIDEO_FILE);
			 if (reply == null) {
			 if (i == 1) {
			 mPicturePullToRefreshView.onFooterRefreshComplete();
			 break;
			 }
			 } else if (!reply.contains("event_rec")
			 || !reply.contains("jpg")) {
			 if (i == 1) {
			 mPicturePullToRefreshView.onFooterRefreshComplete();
			 break;
			 }
			 } else {
			 String[] tmpStr = reply.split(":");
			 mPictureCurrentNum = parseListCount(tmpStr, 1);
			 mPictureTotalNum = parseListCount(tmpStr, 2);
			 String[] temp = reply.split(";");
			 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
			 GridItem gridItem = parseGridItem(temp[j], false);
			 if (gridItem != null) {
			 mPictureGridItems.add(gridItem);
			 }
			 }
			 ListIterator<GridItem> listIterator = mPictureGridItems
			 .listIterator();
			 while (listIterator.hasNext()) {
			 GridItem item = listIterator.next();
			 String timer = item.getDate();
			 if (!sectionPictureMap.containsKey(timer)) {
			 item.setSection(picture_section);
			 sectionPictureMap.put(timer, picture_section);
			 picture_section++;
			 } else {
			 item.setSection(sectionPictureMap.get(timer));
			 }
			 }
			 mPictureGroupGridAdapter
			 .notifyDataSetChanged();
			 mPicturePullToRefreshView.onFooterRefreshComplete();
			 mApplication.setGridItems(mPictureGridItems);
			 break;
			 }
			 }
			 }
			 }, 300);
		}

	}

	/**
	 * Taps on the sticky date headers are ignored.
	 */
	@Override
	public void onHeaderClick(AdapterView<?> parent, View view, long id) {

	}

	/**
	 * Asks the card for files newer than the first item in the current tab's list, identified by
	 * that item's end time. New entries are inserted at the front, and the header animation is
	 * ended on every path.
	 */
	public void onHeaderRefresh(PullToRefreshView view) {
		if (tabHost.getCurrentTab() == 0) {
			 mLoopPullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 // An empty list gives null, which takes the "refresh abnormal" branch without
				 // sending anything.
				 String firstEndTime = items.isEmpty() ? null : items.getFirst().getEndTime();
				 Log.e("CameraFileListActivity", "First Name:" + firstEndTime);
				 if (null != firstEndTime && !firstEndTime.equals("")) {
					 mAvapIs.avSendIOCtrl(0, mAvapIs.NET_FILE_LIST_REFRESH,
							 firstEndTime, 0);
					 if (mAvapIs != null) {
						 for (int i = 0; i <= 5; i++) {
							 sleeps(200);
							 String FileLisRefresh = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_FILE_LIST_REFRESH);
							 // For the loop list, a null read ends the refresh at once instead of
							 // retrying.
							 if (FileLisRefresh == null) {
								 mLoopPullToRefreshView.onHeaderRefreshComplete();
								 break;
							 }
							 Log.e("CameraFileListActivity", "FileLisRefresh = " + FileLisRefresh);
							 if (FileLisRefresh != null && !FileLisRefresh.equals("") && FileLisRefresh.contains("mp4")) {
								 String[] tmpStr = FileLisRefresh.split(":");
								 int currFiles = parseListCount(tmpStr, 2);
								 String[] temp = FileLisRefresh.split(";");
								 // Two segments are treated as "nothing new". For example,
								 // "x.mp4;0:0" splits into two parts and shows the no-data toast.
								 if (temp.length == 2) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
									 mLoopPullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
								 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
									 // Segment 0 is skipped, so only entries after the first are
									 // added.
									 if (j != 0) {
										 GridItem gridItem = parseGridItem(temp[j], false);
										 if (gridItem != null) {
											 // addFirst inserts each entry at the head in turn, so
											 // entries b then c end up ordered c, b, followed by
											 // the old items.
											 items.addFirst(gridItem);
										 }
									 }
								 }
								 ListIterator<GridItem> listIterator = items.listIterator();
								 while (listIterator.hasNext()) {
									 GridItem item = listIterator.next();
									 String timer = item.getDate();
									 if (!sectionMap.containsKey(timer)) {
										 item.setSection(section);
										 sectionMap.put(timer, section);
										 section++;
									 } else {
										 item.setSection(sectionMap.get(timer));
									 }
								 }
								 mGroupGridAdapter.notifyDataSetChanged();
								 mApplication.setGridItems(items);
								 mLoopPullToRefreshView.onHeaderRefreshComplete();
								 break;
							 } else {
								 // A non-matching reply ends the refresh with a failure toast on
								 // attempt i = 4. Otherwise the loop polls again after 200 ms.
								 if (i == 4) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
									 mLoopPullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
							 }
						 }
					 }
				 } else {
					 Toast.makeText(CameraFileListActivity.this, getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
					 mLoopPullToRefreshView.onHeaderRefreshComplete();
				 }
			 }
			 }, 300);
		} else if (tabHost.getCurrentTab() == 1) {
			 mGsensorPullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 // Emergency header refresh uses NET_LOCK_FIST_REFRESH keyed by the first
				 // emergency item's end time. It parses the reply the same way as the loop branch.
				 String firstEndTime = mGsensorGridItems.isEmpty() ? null : mGsensorGridItems.getFirst().getEndTime();
				 Log.e("CameraFileListActivity", "Gsensor First Name:" + firstEndTime);
				 if (null != firstEndTime && !firstEndTime.equals("")) {
					 mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH,
							 firstEndTime, 0);
					 if (mAvapIs != null) {
						 for (int i = 0; i <= 5; i++) {
							 sleeps(200);
							 String FileLisRefresh = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH);
							 Log.e("CameraFileListActivity", "File List Refresh = " + FileLisRefresh);
							 if (FileLisRefresh != null && !FileLisRefresh.equals("") && FileLisRefresh.contains("mp4")) {
								 String[] tmpStr = FileLisRefresh.split(":");
								 int currFiles = parseListCount(tmpStr, 2);
								 String[] temp = FileLisRefresh.split(";");
								 if (temp.length == 2) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
									 mGsensorPullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
								 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
									 if (j != 0) {
										 GridItem gridItem = parseGridItem(temp[j], false);
										 if (gridItem != null) {
											 mGsensorGridItems.addFirst(gridItem);
										 }
									 }
								 }
								 ListIterator<GridItem> listIterator = mGsensorGridItems.listIterator();
								 while (listIterator.hasNext()) {
									 GridItem item = listIterator.next();
									 String timer = item.getDate();
									 if (!sectionGsensorMap.containsKey(timer)) {
										 item.setSection(gsensor_section);
										 sectionGsensorMap.put(timer, gsensor_section);
										 gsensor_section++;
									 } else {
										 item.setSection(sectionGsensorMap.get(timer));
									 }
								 }
								 mGsensorGroupGridAdapter.notifyDataSetChanged();
								 mApplication.setGridItems(mGsensorGridItems);
								 mGsensorPullToRefreshView.onHeaderRefreshComplete();
								 break;
							 } else {
								 if (i == 4) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
									 mGsensorPullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
							 }
						 }
					 }
					 mGsensorPullToRefreshView.onHeaderRefreshComplete();
				 } else {
					 Toast.makeText(CameraFileListActivity.this, getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
					 mGsensorPullToRefreshView.onHeaderRefreshComplete();
				 }
			 }
			 }, 300);
		} else if (tabHost.getCurrentTab() == 2) {
			 mPicturePullToRefreshView.postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 String firstEndTime = mPictureGridItems.isEmpty() ? null : mPictureGridItems.getFirst().getEndTime();
				 Log.e("CameraFileListActivity", "picture First Name:" + firstEndTime);
				 if (null != firstEndTime && !firstEndTime.equals("")) {
					 mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH,
							 firstEndTime, 0);
					 if (mAvapIs != null) {
						 for (int i = 0; i <= 5; i++) {
							 sleeps(200);
							 String FileLisRefresh = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_LOCK_FIST_REFRESH);
							 Log.e("CameraFileListActivity", "File List Refresh = " + FileLisRefresh);
							 if (FileLisRefresh != null && !FileLisRefresh.equals("") && FileLisRefresh.contains("jpg")) {
								 String[] tmpStr = FileLisRefresh.split(":");
								 int currFiles = parseListCount(tmpStr, 2);
								 String[] temp = FileLisRefresh.split(";");
								 if (temp.length == 2) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.temporarily_no_data), Toast.LENGTH_SHORT).show();
									 mPicturePullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
								 for (int j = 0; j < temp.length && !temp[j].contains(":"); j++) {
									 if (j != 0) {
										 GridItem gridItem = parseGridItem(temp[j], false);
										 if (gridItem != null) {
											 mPictureGridItems.addFirst(gridItem);
										 }
									 }
								 }
								 ListIterator<GridItem> listIterator = mPictureGridItems.listIterator();
								 while (listIterator.hasNext()) {
									 GridItem item = listIterator.next();
									 String timer = item.getDate();
									 if (!sectionPictureMap.containsKey(timer)) {
										 item.setSection(picture_section);
										 sectionPictureMap.put(timer, picture_section);
										 picture_section++;
									 } else {
										 item.setSection(sectionPictureMap.get(timer));
									 }
								 }
								 mPictureGroupGridAdapter.notifyDataSetChanged();
								 mApplication.setGridItems(mPictureGridItems);
								 mPicturePullToRefreshView.onHeaderRefreshComplete();
								 break;
							 } else {
								 if (i == 4) {
									 Toast.makeText(CameraFileListActivity.this, getString(R.string.failure), Toast.LENGTH_SHORT).show();
									 mPicturePullToRefreshView.onHeaderRefreshComplete();
									 break;
								 }
							 }
						 }
					 }
					 mPicturePullToRefreshView.onHeaderRefreshComplete();
				 } else {
					 Toast.makeText(CameraFileListActivity.this, getString(R.string.refresh_the_abnormal), Toast.LENGTH_SHORT).show();
					 mPicturePullToRefreshView.onHeaderRefreshComplete();
				 }
			 }
			 }, 300);
		}
	}

	private static final String path = "samdv/";
	private URLConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	private String fileName = "";
	/**
	 * The download target folder, built once from external storage when the activity is created.
	 * DownNetFile writes each partial file here under the name taken from its URL.
	 */
	private String pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "DownLoad/";
	/**
	 * This holds the partial-file path while downloading, and the moved path after success. The
	 * handler resets it to an empty string when done.
	 */
	private String downUrl = "";

	/**
	 * Streams one file from the camera's HTTP server in 4 KB chunks on the calling background
	 * thread. Results reach the main thread only as mHandler messages: 1 per chunk, 2 on
	 * completion, 3 when stopped, 4 on any exception.
	 */
	private void DownNetFile(String path) {
		try {
			URL url = new URL(path);
			connection = url.openConnection();
			int timeOut = connection.getReadTimeout();
			if (timeOut == 5) {
				Log.d(TAG, "当前网络有问题");
				return;
			}
			// The local name is the last URL path segment, saved under pathName.
			downUrl = pathName + getFileName(path);
			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(downUrl);
			byte[] buffer = new byte[1024 * 4];
			// getContentLength gives -1 when the length is not known. The handler divides by this
			// value for the percentage, and shows 0 for -1.
			FileLength = connection.getContentLength();
			mHandler.sendEmptyMessage(0);
			int sum = 0;
			// isDownLoading is set again on every pass. A cancel that arrives between two passes
			// is caught by the check after the write.
			while (true) {
				mApplication.isDownLoading = true;
				numread = inputStream.read(buffer);// 读取文件结束返回至为空
				sum += numread;
				progress = (int) ((float) sum / FileLength * 100);
				// read returns -1 only at end of stream, so the flag is cleared and the loop ends
				// with numread negative.
				if (numread == -1) {
					mApplication.isDownLoading = false;
					break;
				}
				outputStream.write(buffer, 0, numread);
				DownFileLength += numread;
				mHandler.sendEmptyMessage(1);
				// A cancel from the dialog, back key or onDestroy stops the loop after writing the
				// current chunk, leaving numread positive.
				if (!mApplication.isDownLoading) {
					break;
				}
			}
			// A negative numread means the whole stream was read, which is reported as success.
			// Anything else means the loop was stopped early.
			if (numread < 0) {
				mHandler.sendEmptyMessage(2);
			} else {
				mHandler.sendEmptyMessage(3);
			}
			inputStream.close();
			outputStream.flush();
			outputStream.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.e(TAG, "#########MalformedURLException###########" + e.toString());
			mHandler.sendEmptyMessage(4);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(TAG, "#########FileNotFoundException###########" + e.toString());
			mHandler.sendEmptyMessage(4);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(4);
			Log.e(TAG, "#########IOException###########" + e.toString());
		} finally {
			// 出错时也关掉
			FileUtil.close(inputStream);
			FileUtil.close(outputStream);
		}
	}

	/**
	 * Last read count, shared between the read loop and the success check after it.
	 */
	int numread = 0;

	/**
	 * Returns the text after the last '/', or "tmp" if it is blank. For example, ".../dir/b.mp4"
	 * gives "b.mp4", and a path ending in '/' gives "tmp".
	 */
	private String getFileName(String path) {
		String newPath = path.substring(path.lastIndexOf('/') + 1);
		return newPath == null || "".equals(newPath.trim()) ? "tmp" : newPath;
	}

	/**
	 * First decodes bounds only, then decodes with a sample size. The size is chosen so that a
	 * landscape image is about 480 wide or a portrait one about 800 high.
	 */
	private Bitmap compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;
		float ww = 480f;
		int be = 1;
		// Integer division sets the factor. For example, 1920x1080 is landscape and wider than
		// 480, so be = 4. A square image matches neither branch and keeps 1.
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0) {
			be = 1;
		}
		newOpts.inSampleSize = be;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return bitmap;
	}

	private class GetVideoThumbnailThread extends Thread {
		String filePath = "";
		String picName = "";

		public GetVideoThumbnailThread(String filePath) {
			this.filePath = filePath;
		}

		@Override
		public void run() {
			super.run();
			Bitmap bitmap = null;
			// The retriever is released in finally even when reading the frame throws, so its
			// native resources are freed on every path.
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(filePath);
				bitmap = retriever.getFrameAtTime();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Log.e(TAG, "IllegalArgumentException");
			} catch (RuntimeException e) {
				e.printStackTrace();
				Log.e(TAG, "RuntimeException");
			} finally {
				try {
					retriever.release();
				} catch (RuntimeException | IOException e) { // release() declares IOException from API 29
					e.printStackTrace();
					Log.e(TAG, "RuntimeException");
				}
			}
			if (bitmap != null) {
				// The name runs from after the last '/' up to the first '.' in the path. For
				// example, ".../test_A_B.mp4" gives "<cache>/test_A_B.dat.temp".
				picName = mApplication.getVidCacheDir() + "/" + filePath.substring(filePath.lastIndexOf('/') + 1, filePath.indexOf('.')) + ".dat" + ".temp";
				File file = new File(picName);
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					// PNG is lossless, so the quality argument of 0 has no effect. The full-size
					// frame is written first so that compressImageFromFile can decode it with
					// sampling.
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.flush();
					fos.close();

					// Removing the ".temp" suffix gives the final ".dat" file, written from the
					// downscaled bitmap. The temporary file is then deleted.
					file = new File(picName.substring(0, picName.lastIndexOf(".")));
					fos = new FileOutputStream(file);
					compressImageFromFile(picName).compress(Bitmap.CompressFormat.PNG, 0, fos);
					fos.flush();
					fos.close();

					file = new File(picName);
					file.delete();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// 出错时也关掉
					FileUtil.close(fos);
				}
			} else {
				Log.e(TAG, "Bitmap is null ");
			}
		}
	}

	/**
	 * Deletes every file in the application's download folder, unless a download is marked as
	 * running. This stops the file being written from being removed.
	 */
	private void cleanDownLoadFile() {
		if (!mApplication.isDownLoading) {
			File[] files = mApplication.getFileList(mApplication.getDownLoadDir());
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File file = new File(files[i].getPath());
					if (file.exists()) {
						file.delete();
					}
				}
			}
		}
	}

	/**
	 * Back clears the download flag so any running download stops. It then opens
	 * LiveCameraActivity and closes this screen, returning false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			first_in = true;
			mApplication.isDownLoading = false;
			startActivity(new Intent(CameraFileListActivity.this, LiveCameraActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startCheckDeviceThread() {
		if (mCheckDeviceState == null) {
			mCheckDeviceState = new CheckDeviceState();
			mCheckDeviceState.startCheckDeviceState();
			mCheckDeviceState.start();
		}
	}

	private void stopCheckDeviceThread() {
		if (mCheckDeviceState != null) {
			mCheckDeviceState.stopCheckDeviceState();
			mCheckDeviceState = null;
		}
	}

	/**
	 * Sleeps in one-second steps until stopCheckDeviceState clears the flag. onResume and
	 * onDestroy start and stop it through the helpers above.
	 */
	class CheckDeviceState extends Thread {
		private boolean isRuning;

		public void startCheckDeviceState() {
			isRuning = true;
		}

		public void stopCheckDeviceState() {
			isRuning = false;
		}

		public void run() {
			while (isRuning) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Formats a millisecond duration as mm:ss. For example, 178000 gives "02:58".
	 */
	@SuppressLint("SimpleDateFormat")
	private String getVideoTime(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
		// 时长不随时区偏移（例如半小时时区）
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Minutes wrap past 59, so durations of an hour or more lose their hours.
		return formatter.format(time);
	}

	// test_20141202043848_20141202043948.mp4
	// test_20140826012536_20140826012834.mp4
	protected int getVideoTotalTime(String fileName) {
		// Reads minutes and seconds from the start and end stamps in names like the examples
		// above. For the second example, the start is 25:36 and the end is 28:34; the seconds
		// borrow gives 27:94, and ((27−25)·60 + (94−36))·1000 = 178000.
		String name = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.length());
		name = name.substring(name.indexOf('_', 1) + 1, name.indexOf("."));
		String[] time = name.split("_");
		int DownMin = Integer.parseInt(time[0].substring(10, time[0].length() - 2));
		int DownSec = Integer.parseInt(time[0].substring(12, time[0].length()));
		int VideoMin = Integer.parseInt(time[1].substring(10, time[1].length() - 2));
		int VideoSec = Integer.parseInt(time[1].substring(12, time[1].length()));
		// 从接收的文件名解析出的时间可能是59:9，转化一下
		if (VideoSec < DownSec) {
			VideoMin = VideoMin - 1;
			VideoSec = VideoSec + 60;
		}
		// An end minute below the start minute is taken to be in the next hour. For example, 59:50
		// to 00:10 first borrows to −1:70, then becomes 59:70, which gives 20 s.
		if (VideoMin < DownMin) {
			VideoMin = VideoMin + 60;
		}
		return ((VideoMin - DownMin) * 60 + (VideoSec - DownSec)) * 1000;
	}

	/**
	 * Builds a video GridItem from a device path. Malformed names throw index or number
	 * exceptions, which parseGridItem turns into null.
	 */
	private GridItem getVideoGridItemByUrl(String url) {
		GridItem item = new GridItem();

		// For "test_20141202043848_20141202043948.mp4", date is "20141202043848" and endTime is
		// "20141202043948". endTime is the key later sent by header refresh.
		String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		String date = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		String endTime = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));

		int totalTime = getVideoTotalTime(url);
		item.setDuration(getVideoTime(totalTime));// duration
		// The icon and download URLs both point at the camera's HTTP server, built from the device
		// IP in DVConfig. They reuse the device path with its extension swapped to ".jpg" or
		// ".mp4".
		String iconURL = "http://" + mConfig.getDevIp() + ":9000/" + url.substring(0, url.lastIndexOf(".")) + ".jpg";
		String downVideoURL = "http://" + mConfig.getDevIp() + ":9000/" + url.substring(0, url.lastIndexOf(".")) + ".mp4";
		item.setIconURL(iconURL);
		item.setDownVideoURL(downVideoURL);
		item.setVideoPath(url);
		// The date label for "20141202043848" is "2014", "12", "02" joined by the localised year,
		// month and day words, and the time is "04:38:48". Grid sections are keyed by this label.
		String date_ = date.substring(0, 4) + getString(R.string.years) + date.substring(4, 6) + getString(R.string.month) + date.substring(6, 8) + getString(R.string.day);
		String time_ = date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
		item.setName(fileName);
		item.setDate(date_);
		item.setTime(time_);
		item.setEndTime(endTime);
		return item;
	}

	/**
	 * Picture items have no duration or download URL, and the date field also serves as the end
	 * time used by header refresh.
	 */
	private GridItem getPictureGridItemByUrl(String url) {
		GridItem item = new GridItem();
		String fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
		String date = fileName.substring(fileName.indexOf("_") + 1, fileName.lastIndexOf("_"));
		item.setDuration("");
		String iconURL = "http://" + mConfig.getDevIp() + ":9000/" + url.substring(0, url.lastIndexOf(".")) + ".jpg";
		item.setIconURL(iconURL);
		item.setVideoPath(url);
		String date_ = date.substring(0, 4) + getString(R.string.years) + date.substring(4, 6) + getString(R.string.month) + date.substring(6, 8) + getString(R.string.day);
		String time_ = date.substring(8, 10) + ":" + date.substring(10, 12) + ":" + date.substring(12, 14);
		item.setName(fileName);
		item.setDate(date_);
		item.setTime(time_);
		item.setEndTime(date);
		return item;
	}

	/**
	 * Returns 0 when the field is missing or not a number. For example, fields {"a","12","x"} give
	 * 12 for index 1 and 0 for index 2.
	 */
	private int parseListCount(String[] fields, int index) {
		if (fields == null || index < 0 || index >= fields.length) {
			return 0;
		}
		try {
			return Integer.parseInt(fields[index]);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid file list count: " + fields[index]);
			return 0;
		}
	}

	/**
	 * Returns null for an entry whose name does not match the expected pattern, and every caller
	 * skips a null instead of adding it.
	 */
	private GridItem parseGridItem(String url, boolean picture) {
		try {
			return picture ? getPictureGridItemByUrl(url) : getVideoGridItemByUrl(url);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "Invalid file list entry: " + url);
		} catch (NumberFormatException e) {
			Log.e(TAG, "Invalid file list entry: " + url);
		}
		return null;
	}

	/**
	 * The title-bar back button goes to LiveCameraActivity without clearing isDownLoading, unlike
	 * the hardware back key.
	 */
	private class CameraFileListEvent implements OnClickListener {
		@Override
		public void onClick(View v) {
			first_in = true;
			startActivity(new Intent(CameraFileListActivity.this, LiveCameraActivity.class));
			finish();
		}
	}
}
