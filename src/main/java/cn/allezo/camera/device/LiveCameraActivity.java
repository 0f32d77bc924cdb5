/*
 * Shows live video from a camera device and forwards user commands to it. When the preview surface
 * is created, it sets up an 848x480 decoder on that surface and sends a stream-enable command over
 * the AVAPIs control channel. It also opens a TCP connection to the device on port 9002.
 * SocketThread reads framed packets, each a 32-byte header then a payload, and queues the
 * payloads. DecodingThread drains that queue at a pace set by its depth and passes each frame to
 * SamMedia. OpendLableThread polls a status byte copied from each header, and the snapshot, record
 * and mic actions run their device commands off the UI thread; all of them report back through
 * numbered mHandler messages that update the UI on the main thread.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.BaseApplication.MessageCallBack;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.tool.SamMedia;
import cn.allezo.camera.device.util.BitmapUtil;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.device.util.SnapProgressDialog;
import cn.allezo.camera.update.FileUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.ScreenSwitchUtils;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveCameraActivity extends BaseActivity {

	private static final String TAG = "LiveCameraActivity";

	/**
	 * Path segment under external storage; pathName appends it to give the snapshot folder
	 * ".../samdv/PIC/".
	 */
	private static final String path = "samdv/";

	/** 分辨率 **/
	private static final String LIVE_HIGH_DEFINITION_IMAGE = "0";

	/**
	 * Together with the two constants beside it, selects the decoder size in initMedia;
	 * surfaceCreated only passes the low value.
	 */
	private static final String LIVE_LOW_DEFINITION_IMAGE = "1";

	private static final String LIVE_MIDDLE_DEFINITION_IMAGE = "2";

	/** RECODE VIDEO STATE **/
	private static int SHOW_RECORD_LABLE = 99;
	/** 直播 **/
	private final static int PORT = 9002;

	/** 直播图像 **/
	private SurfaceView mSurfaceView;

	/** 图像容器 **/
	private RelativeLayout rl_preview;

	/** 查看文件列表 **/
	private LinearLayout ll_camera_vid_client;

	/** 录制视频 **/
	private LinearLayout ll_camera_record;

	/** 屏幕转换 **/
	private ImageView mScreenSwitch;

	/** 设置 **/
	private ImageView iv_set;

	/** 拍照 **/
	private LinearLayout ll_camera_snap_client;

	/** 显示 开启录像标签 **/
	private ImageView camera_recording_label;

	/** 显示录制标签状态 **/
	private TextView tv_camera_record;

	/** 显示断开按钮 **/
	private TextView tv_disconnect;

	/** 等待开启摄像头的动画 **/
	private ImageView iv_camera_wait;
	/**
	 * Non-null only while the wait animation runs, so startWaitAnimation and stopWaitAnimation are
	 * no-ops when repeated.
	 */
	private AnimationDrawable animationDrawable;

	/** 屏幕的宽度，高度 **/
	private int mScreenWidth, mScrrenHeight;

	/**
	 * Set once the first frame is being decoded (message 2), which stops DecodingThread from
	 * posting message 2 again.
	 */
	private boolean IsShowState;
	/**
	 * True while the preview is landscape and full screen; the button, orientation changes and the
	 * back key all read or flip it.
	 */
	private boolean ScreenState;

	/**
	 * Cleared by every snapshot outcome message (5, 6, 7 and 9).
	 */
	private boolean IsSnaping;

	/** 解码 **/
	private boolean MediaDecoding;

	/** 是否跳出 **/
	private boolean IsSleep;

	/*** 指令 ***/
	private AVAPIs mAvapIs;
	/**
	 * Holds CAMERA_RECORD_STATE, which the record button reads to choose between start and stop.
	 */
	private BaseApplication mApplication;

	/** 摄像头操作指令读取写出，音频，视频 **/
	private Socket mSocket = null;
	/** 视频信息队列 **/
	private ConcurrentLinkedQueue<byte[]> mRecordQueue = null;
	/** 录像 **/
	private startRecordTask mRecordTask;
	/** 配置 **/
	private DVConfig mConfig;

	/** 音频，视频 **/
	private SamMedia samMedia = null;
	/**
	 * Non-null while a receiver runs; startSocket checks it, so its second call from message 1
	 * does not start another thread.
	 */
	private SocketThread mSocketThread;

	/** 显示 拍照的图片 **/
	private ImageView iv_snap_pictrue_client;

	/** 解码的画面 **/
	private Surface mSurface;

	/** 显示 G-sensor 事件录像标签 **/
	private ImageView camera_recording_gsensor_event;

	/** 音频播放器 **/
	private SoundPool picSp;
	/**
	 * Sample id returned by load, played by SnapThread as the shutter sound.
	 */
	private int picNum;

	/** 线程池 **/
	private static ExecutorService FULL_TASK_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Each of these thread fields is null when its thread is not running, which makes its start
	 * and stop helpers idempotent.
	 */
	private DecodingThread mDecodingThread;
	private OpendLableThread mOpendLableThread;
	private SnapProgressDialog mProgressDialog;
	private RelativeLayout rl_camera_live_back_bg;
	private ImageView img_camera_live_record_switch;
	private LinearLayout full_screen_snap_client;
	private RelativeLayout rl_camera_live_record_switch_bg;
	/**
	 * Started in onStart and stopped in onDestroy.
	 */
	private ScreenSwitchUtils instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_camera);

		instance = ScreenSwitchUtils.init(getApplicationContext());
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// 获取分辨率
		mScreenWidth = ScreenUtil.ScreenWidth(LiveCameraActivity.this);
		// Read once in the current orientation; FullScreenSwitch builds the landscape size by
		// swapping the two values.
		mScrrenHeight = ScreenUtil.ScreenHeight(LiveCameraActivity.this);
		mApplication = BaseApplication.getInstance();
		// Registered so that message 100 can close this activity with the others.
		mApplication.addDestoryActivity(this);
		mAvapIs = mApplication.getAvapIs();
		// Shared between SocketThread, the producer, and DecodingThread, the consumer; the
		// concurrent queue lets both use it without locking.
		mRecordQueue = new ConcurrentLinkedQueue<byte[]>();
		// Up to 10 streams on the system audio stream; the shutter sample loads asynchronously.
		picSp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		picNum = picSp.load(LiveCameraActivity.this, R.raw.camera_focus, 1);
		mConfig = new DVConfig(LiveCameraActivity.this);
		initView();
	}

	@Override
	protected void onStart() {
		super.onStart();
		instance.start(this);
	}

	@SuppressWarnings("deprecation")
	private void initView() {

		iv_camera_wait = (ImageView) findViewById(R.id.iv_camera_wait);
		tv_camera_record = (TextView) findViewById(R.id.tv_camera_record);
		iv_snap_pictrue_client = (ImageView) findViewById(R.id.iv_snap_pictrue_client);
		camera_recording_label = (ImageView) findViewById(R.id.camera_recording_label);
		camera_recording_gsensor_event = (ImageView) findViewById(R.id.camera_recording_gsensor_event);
		// The "0"/"1" tag records whether the label is shown, so messages 3 and 12 can toggle it.
		camera_recording_label.setTag("0");
		// 设置
		iv_set = (ImageView) findViewById(R.id.iv_set);
		iv_set.setOnClickListener(new setOnClick());

		// 设置预览图像的宽度高度
		rl_preview = (RelativeLayout) findViewById(R.id.rl_preview);
		// The cast requires the preview's parent to be a LinearLayout.
		LayoutParams params = (LayoutParams) rl_preview.getLayoutParams();
		params.width = mScreenWidth;
		// Keeps the preview at 16:9; for a width of 1080, 1080*9/16 = 607 after integer division.
		params.height = params.width * 9 / 16;
		rl_preview.setLayoutParams(params);
		// 获取视频画面
		mSurfaceView = (SurfaceView) findViewById(R.id.sv_preview);
		// The callback below starts streaming when the surface exists and stops it when the
		// surface goes away.
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// 全屏
		mScreenSwitch = (ImageView) findViewById(R.id.screen_switch);
		mScreenSwitch.setOnClickListener(new FullScreenSwitchOnClick());

		// 查看文件列表
		ll_camera_vid_client = (LinearLayout) findViewById(R.id.ll_camera_vid_client);
		ll_camera_vid_client.setOnClickListener(new FileListOnClick());
		// 视频录制
		ll_camera_record = (LinearLayout) findViewById(R.id.ll_camera_record);
		ll_camera_record.setOnClickListener(new CmdRecordOnClick());
		// 拍照
		ll_camera_snap_client = (LinearLayout) findViewById(R.id.ll_camera_snap_client);
		ll_camera_snap_client.setOnClickListener(new SnapOnClick());
		tv_disconnect = (TextView) findViewById(R.id.tv_disconnect);
		tv_disconnect.setOnClickListener(new DisconnectOnClick());

		img_camera_live_record_switch = (ImageView) findViewById(R.id.img_camera_live_record_switch);
		img_camera_live_record_switch.setOnClickListener(new RecordSwitchOnClick());
		rl_camera_live_back_bg = (RelativeLayout) findViewById(R.id.rl_camera_live_back_bg);
		// Alpha 140 of 255 makes the background semi-transparent.
		rl_camera_live_back_bg.getBackground().setAlpha(140);
		// Mic state 0 shows the off icon and any other value shows the on icon; handler case 10
		// applies the same rule.
		if (mConfig.getRecordState() == 0) {
			img_camera_live_record_switch.setBackgroundResource(R.drawable.camera_mic_off);
		} else {
			img_camera_live_record_switch.setBackgroundResource(R.drawable.camera_mic_on);
		}
		rl_camera_live_record_switch_bg = (RelativeLayout) findViewById(R.id.rl_camera_live_record_switch_bg);
		rl_camera_live_back_bg.getBackground().setAlpha(140);
		rl_camera_live_back_bg.setOnClickListener(new FullBackOnClick());
		full_screen_snap_client = (LinearLayout) findViewById(R.id.full_screen_snap_client);
		full_screen_snap_client.setOnClickListener(new FullSnapOnClick());

	}

	/** 显示是否开启录像 **/
	@SuppressLint("NewApi")
	private void ShowRecordLable(boolean isRecord) {
		// GONE rather than INVISIBLE, so the hidden label takes no layout space.
		camera_recording_label.setVisibility(isRecord ? View.VISIBLE : View.GONE);
	}

	/** 显示 G-sensor 事件录像标签 */
	private void ShowRecordGsensorEvent(boolean isRecord) {

		// Changes visibility only on a real transition, so the repeated calls every 500 ms do
		// nothing while the state is unchanged.
		if (camera_recording_gsensor_event.getVisibility() == View.VISIBLE && !isRecord) {

			camera_recording_gsensor_event.setVisibility(View.GONE);

		} else if (camera_recording_gsensor_event.getVisibility() == View.GONE && isRecord) {
			camera_recording_gsensor_event.setVisibility(View.VISIBLE);
		}

	    
	}

	/** 初始化音视频解码功能 **/
	private void initMedia(String state) {
		// Guarded by the null check, so repeated calls keep the first decoder; a string other than
		// the three constants creates the object without calling initVideo.
		if (samMedia == null) {
			samMedia = new SamMedia();
			// LIVE_HIGH_DEFINITION_IMAGE 高分辨率
			if (state.equals(LIVE_LOW_DEFINITION_IMAGE)) {
				samMedia.initVideo(mSurface, 848, 480, null, 2);
			} else if (state.equals(LIVE_HIGH_DEFINITION_IMAGE)) {
				samMedia.initVideo(mSurface, 1920, 1080, null, 0);
			} else if (state.equals(LIVE_MIDDLE_DEFINITION_IMAGE)) {
				samMedia.initVideo(mSurface, 1280, 720, null, 1);
			}
		}
	}

	/** 销毁音视频解码功能 **/
	private void delMedia() {
		if (samMedia != null) {
			// Setting the field to null makes DecodingThread skip its decode step, since it reads
			// samMedia into a local on each pass.
			samMedia.releaseVideo();
			samMedia = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Keeps ScreenState in step with the real orientation so the back key and the full-screen
		// button act on the current layout.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ScreenState = true;
			FullScreenSwitch(true);
		} else {
			ScreenState = false;
			FullScreenSwitch(false);
		}

	}

	/** 全屏，半屏 **/
	@SuppressWarnings("deprecation")
	private void FullScreenSwitch(boolean state) {
		if (state) {
			// The landscape size swaps the portrait values; a 1080x1920 portrait screen gives a
			// 1920x1080 preview.
			LayoutParams params = new LayoutParams(mScrrenHeight, mScreenWidth);
			rl_preview.setLayoutParams(params);
			// Locks the orientation; the portrait branch locks portrait the same way.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			findViewById(R.id.rl_live_title).setVisibility(View.GONE);
			ScreenUtil.isStateShow(LiveCameraActivity.this, true);
			// 横屏
			rl_camera_live_back_bg.setVisibility(View.VISIBLE);
			full_screen_snap_client.setVisibility(View.VISIBLE);
			full_screen_snap_client.getBackground().setAlpha(140);

		} else {
			findViewById(R.id.rl_live_title).setVisibility(View.VISIBLE);
			// Restores the 16:9 portrait size from the stored width.
			LayoutParams params = (LayoutParams) rl_preview.getLayoutParams();
			params.width = mScreenWidth;
			params.height = params.width * 9 / 16;
			rl_preview.setLayoutParams(params);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			ScreenUtil.isStateShow(LiveCameraActivity.this, false);
			// 竖屏
			rl_camera_live_back_bg.setVisibility(View.GONE);
			full_screen_snap_client.setVisibility(View.GONE);

		}
	}

	private SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Captured before initMedia because the decoder renders into this surface.
			mSurface = holder.getSurface();
			// Started here and again on message 1 once the device acknowledges; the null check in
			// startSocket keeps a single receiver.
			initMedia(LIVE_LOW_DEFINITION_IMAGE);
			// 发送直播指令
			new SendStreamCmdThread().start();
			// 直播接收和解码视频流
			startSocket();
			startDecoding();
			startShowLableThread();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Stops the receiver from queuing more frames; the decoder is then released and the
			// three threads are told to stop.
			IsSleep = true;
			delMedia();
			stopSocket();
			stopDecoding();
			stopShowLableThread();

			// Resets the shared status to 99, which matches neither 110 nor 111.
			SHOW_RECORD_LABLE = 99;// 初始值
		}
	};

	/** 开始接收视屏流 **/
	private void startSocket() {
		if (mSocketThread == null) {
			// The run flag is set before start() so the thread's loop sees it as running from its
			// first pass.
			mSocketThread = new SocketThread();
			mSocketThread.startSocketThread();
			mSocketThread.start();
		}
	}

	/** 停止接收视频流 **/
	private void stopSocket() {
		if (mSocketThread != null) {
			// Closing the socket wakes a read blocked in SocketThread; the resulting "Socket
			// closed" exception is ignored there, so no message 100 is posted.
			mSocketThread.stopSocketThread();
			mSocketThread = null;
		}
	}

	private void startDecoding() {
		if (mDecodingThread == null) {
			mDecodingThread = new DecodingThread();
			mDecodingThread.startDecodingThread();
			mDecodingThread.start();
		}
	}

	private void stopDecoding() {
		if (mDecodingThread != null) {
			// Only clears the flag; the thread exits at its next loop check and is not joined.
			mDecodingThread.stopDecodingThread();
			mDecodingThread = null;
		}
	}

	private void startShowLableThread() {
		if (mOpendLableThread == null) {
			mOpendLableThread = new OpendLableThread();
			mOpendLableThread.startOpendLableThread();
			mOpendLableThread.start();
		}
	}

	private void stopShowLableThread() {
		if (mOpendLableThread != null) {
			// As with the decoder, the thread exits at its next check, at most about 500 ms later.
			mOpendLableThread.stopOpendLableThread();
			mOpendLableThread = null;
		}
	}

	/** 发送直播指令 **/
	class SendStreamCmdThread extends Thread {
		/**
		 * The constructor runs on the caller's thread, the UI thread when called from
		 * surfaceCreated, so message 0 starts the wait animation before the command is sent.
		 */
		SendStreamCmdThread() {
			mHandler.sendEmptyMessage(0);
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				// Sends "1" for stream enable on channel 0, waits 100 ms, then reads the reply. A
				// null reply posts 99 (error toast); any other reply posts 1, which starts the
				// receiver.
				mAvapIs.avSendIOCtrl(0, mAvapIs.STREAMOUT_ENABEL, "1", 0);
				sleeps(100);
				String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.STREAMOUT_ENABEL);
				if (result == null) {
					mHandler.sendEmptyMessage(99);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			} else {
				mHandler.sendEmptyMessage(99);
			}

		}
	}

	/** 直播中要用到的消息类 **/
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// Codes: 0 to 2 handle stream startup, 3, 4 and 12 the recording label, 5 to 9
			// snapshots, 10 and 11 the mic, 99 a preview error and 100 a failed connection.
			switch (msg.what) {
			/** 开始等待显示图像 **/
			case 0:
				startWaitAnimation();
				break;
			/** 开始接受视频流 **/
			case 1:
				startSocket();
				break;
			case 2:
				stopWaitAnimation();
				IsShowState = true;
				break;
			/** camera_recording_label */
			case 3:
				// Each message 3 flips the label, and status 111 sends one every 500 ms, so the
				// label blinks with a one-second period.
				if (camera_recording_label.getTag().equals("0")) {
					ShowRecordLable(true);
					camera_recording_label.setTag("1");
				} else {
					ShowRecordLable(false);
					camera_recording_label.setTag("0");
				}
				// Marks recording as active, so the record button sends stop next.
				mApplication.CAMERA_RECORD_STATE = true;
				tv_camera_record.setText(getString(R.string.stop_the_video));
				ShowRecordGsensorEvent(false);

				break;
			case 4:
				// Any status other than 110 or 111 counts as not recording.
				mApplication.CAMERA_RECORD_STATE = false;
				ShowRecordLable(false);
				camera_recording_label.setTag("0");
				tv_camera_record.setText(getString(R.string.start_the_video));
				ShowRecordGsensorEvent(false);

				break;
			case 5:

				// downUrl is set by DownNetFile before it posts message 5.
				if (!downUrl.equals("")) {

					Bitmap bitmap = BitmapUtil.getImageThumbnail(downUrl, 300, 150);
					Bitmap mp = BitmapUtil.bitmapCombine(bitmap, 5, 5, Color.WHITE);
					iv_snap_pictrue_client.setVisibility(View.VISIBLE);
					iv_snap_pictrue_client.setImageBitmap(mp);

				}
				Toast.makeText(LiveCameraActivity.this, getString(R.string.saved_photo_album), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				IsSnaping = false;
				// Hides the thumbnail again after 1.5 s through message 9.
				mHandler.sendEmptyMessageDelayed(9, 1500);
				break;
			case 6:
				stopProgressDialog();
				// 拍照失败
				Toast.makeText(LiveCameraActivity.this, getString(R.string.snap_failure), Toast.LENGTH_SHORT).show();
				IsSnaping = false;

				break;
			case 7:
				Toast.makeText(LiveCameraActivity.this, getString(R.string.save_album_failed), Toast.LENGTH_SHORT).show();
				stopProgressDialog();
				IsSnaping = false;
				break;
			/** 刷新拍照的图片 **/
			case 8:
				iv_snap_pictrue_client.setVisibility(View.VISIBLE);
				// The sender must put a Bitmap in msg.obj.
				Bitmap bitmap = (Bitmap) msg.obj;
				iv_snap_pictrue_client.setImageBitmap(bitmap);
				break;

			case 9:
				stopProgressDialog();
				iv_snap_pictrue_client.setVisibility(View.GONE);
				IsSnaping = false;
				break;

			case 10:
				// arg1 is 1 for mic on and 0 for off, as set by RecordThread after the device
				// confirms.
				int record = msg.arg1;
				mConfig.setRecordState(record);
				stopProgressDialog();
				if (mConfig.getRecordState() == 0) {
					img_camera_live_record_switch.setBackgroundResource(R.drawable.camera_mic_off);
				} else {
					img_camera_live_record_switch.setBackgroundResource(R.drawable.camera_mic_on);
				}
				Logger.e(TAG, "handler   " + "显示    录音设置  " + "record==" + record);
				break;
			case 11:
				stopProgressDialog();
				break;
			case 12:
				// Same as message 3, but it also shows the G-sensor event marker.
				if (camera_recording_label.getTag().equals("0")) {
					ShowRecordLable(true);
					camera_recording_label.setTag("1");
				} else {
					ShowRecordLable(false);
					camera_recording_label.setTag("0");
				}
				mApplication.CAMERA_RECORD_STATE = true;
				tv_camera_record.setText(getString(R.string.stop_the_video));
				ShowRecordGsensorEvent(true);

				break;
			case 99:
				Toast.makeText(LiveCameraActivity.this, getString(R.string.error_preview), Toast.LENGTH_SHORT).show();
				break;
			case 100:
				// Closes every activity registered with the application after the stream
				// connection fails.
				mApplication.destoryActivity();

				break;

			}
		}

	};

	/** 接收视频流的线程 **/
	class SocketThread extends Thread {

		/**
		 * volatile so that a flag cleared on the UI thread is seen by the reading loop.
		 */
		private volatile boolean isRuning;

		public void startSocketThread() {
			isRuning = true;
		}

		public void stopSocketThread() {
			isRuning = false;
			// 关掉连接，阻塞在读取里的线程随之退出
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void run() {
			try {
				// Connects only when no socket exists yet.
				if (mSocket == null) {
					mSocket = new Socket(mAvapIs.IOCTL_GET_DeviceIp(), PORT);
					// 32 KiB receive buffer; Nagle is disabled so the short request below is sent
					// at once.
					mSocket.setReceiveBufferSize(32 * 1024);
					mSocket.setTcpNoDelay(true);
					/*** 发送数据指令 **/
					OutputStream output = mSocket.getOutputStream();
					// Sends a fixed 8-byte request to the device: four marker bytes followed by
					// four zero bytes.
					output.write(83);
					output.write(90);
					output.write(66);
					output.write(90);
					output.write(0);
					output.write(0);
					output.write(0);
					output.write(0);
					output.flush();

					DataInputStream input = new DataInputStream(mSocket.getInputStream());
					// 读取头部，32个字节
					int readlen = 0;
					byte head[] = new byte[32];
					int videosize = 0;
					int spaceflag = 0;
					long nextPTS = 0;
					int headindex = 0;
					int videoindex = 0;
					int recode_num = 0;
					while (true) {
						// A read may return fewer bytes than asked; headindex carries a partial
						// header across reads.
						readlen = input.read(head, headindex, 32 - headindex);

						if (readlen == -1) {
							Logger.e(TAG, " head input stream is return -1");
							return;
						}

						headindex = headindex + readlen;
						// A complete header resets the index for the next packet; a partial one
						// loops back to read more while the thread is running.
						if (headindex == 32) {
							headindex = 0;
						} else if (isRuning) {
							continue;
						}
						/*** video size **/
						videosize = ByteToInt(head, 4);
						/*** space flag **/
						spaceflag = ByteToInt(head, 12);
						/*** record_num **/
						recode_num = head[25];
						// The header fields are at offsets 4 and 12 (little-endian ints), 16 to 23
						// (big-endian long), and 25 and 27 (single bytes).
						nextPTS = ByteToLong(head, 16);
						// Masked to 0..255 and stored in a static field that the label thread
						// polls.
						SHOW_RECORD_LABLE = head[27] & 0xff;

						// 读取
						if (videosize < 0) {
							// A size with its top bit set decodes as negative and is rejected; the
							// IOException lands in the catch, which posts 100.
							throw new IOException("invalid video size: " + videosize);
						}
						byte[] videodata;
						try {
							// A fresh array for each frame, so each queued payload is never
							// overwritten by later reads.
							videodata = new byte[videosize];
						} catch (OutOfMemoryError oom) {
							// Turns an oversized allocation into an IOException so it follows the
							// same error path.
							throw new IOException("video size too large: " + videosize);
						}
						while (true) {

							// The payload is also read in chunks, with videoindex holding the
							// progress.
							readlen = input.read(videodata, videoindex, videosize - videoindex);

							if (readlen == -1) {
								Logger.e(TAG, " video input stream is return -1");
								return;
							}

							videoindex = videoindex + readlen;
							if (videoindex == videosize) {
								// Payloads of exactly 2048 bytes, and all payloads once IsSleep is
								// set, are not queued; the first queued frame sets MediaDecoding,
								// which starts the decoder.
								if (videosize != 2048 && !IsSleep) {
									MediaDecoding = true;
									mRecordQueue.add(videodata);
								}
								videoindex = 0;
							} else if (isRuning) {
								continue;
							}
							// Leaves the payload loop after a whole frame, or early once the
							// thread is stopped.
							break;
						}

						// Checked once per packet, so after a stop the thread ends after the
						// current packet or when the socket is closed.
						if (!isRuning) {
							break;
						}

					}
				}
			} catch (Exception e) {
				// An exception containing "Socket closed", raised when this activity closes the
				// socket, ends the thread silently; any other error posts 100.
				if (e.toString().indexOf("Socket closed") != -1) {
				} else {
					mHandler.sendEmptyMessage(100);
				}
			}
		}

	}

	int numread = 0;
	/**
	 * Local path of the most recent snapshot download; it is written on the snapshot thread and
	 * read by handler case 5.
	 */
	private String downUrl = "";

	private OutputStream outputStream;

	private URLConnection connection;

	private InputStream inputStream;

	/**
	 * Evaluated when the activity is created; the folder must exist, or FileOutputStream fails and
	 * message 7 is posted.
	 */
	private String pathName = Environment.getExternalStorageDirectory().toString() + "/" + path + "PIC/";

	class SnapThread extends Thread {
		/**
		 * Runs on the clicking UI thread, so the shutter sound and the dialog appear before the
		 * command is sent.
		 */
		SnapThread() {
			picSp.play(picNum, 1, 1, 0, 0, 1);
			startProgressDialog();
		}

		@Override
		public void run() {
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mAvapIs.SNAPSHOT, "", 0);

				// Polls up to 5 times: 300 ms then a read, plus 500 ms more after a bad reply. The
				// worst case is 4 x 800 + 300 = 3500 ms before message 6.
				for (int i = 0; i < 5; i++) {
					sleeps(300);
					String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.SNAPSHOT);

					Logger.e(TAG, "snap path:" + result);
					// A reply counts as valid only if it is non-empty and contains ".jpg".
					if (result == null || result.equals("") || !result.contains(".jpg")) {
						if (i == 4) {
							mHandler.sendEmptyMessage(6);
							break;
						}
						sleeps(500);
					} else {

						String urlString = "http://" + mAvapIs.IOCTL_GET_DeviceIp() + ":" + 9000 + "/" + result;
						Logger.e(TAG, "拍照 url   urlString==" + urlString);
						DownNetFile(urlString);
						break;
					}
				}

			} else {
				mHandler.sendEmptyMessage(6);
			}
		}

	}

	class FileListOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Sends the close-stream command on a background thread, then opens the file list and
			// finishes this activity.
			new ClosePreviewThread().start();
			startActivity(new Intent(LiveCameraActivity.this, CameraFileListActivity.class));
			finish();
		}

	}

	class CmdRecordOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (mApplication.CAMERA_RECORD_STATE) {
				mRecordTask = new startRecordTask(false);
				// Runs on the cached pool, so the task does not wait behind other AsyncTasks on
				// the default serial executor.
				mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			} else {
				mRecordTask = new startRecordTask(true);
				mRecordTask.executeOnExecutor(FULL_TASK_EXECUTOR);
			}

		}

	}

	class FullScreenSwitchOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			ScreenState = !ScreenState;
			FullScreenSwitch(ScreenState);

		}
	}

	class SnapOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			new SnapThread().start();
		}
	}

	class DisconnectOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Asks for confirmation; OK closes the stream and finishes, and Cancel does nothing.
			ShowMessageDialog(LiveCameraActivity.this, getString(R.string.mine_prompt), getString(R.string.disconnect_device), getString(R.string.ok), getString(R.string.cancel), new MessageCallBack() {

				@Override
				public void onMessageCallBackOK() {

					new ClosePreviewThread().start();
					finish();
				}

				@Override
				public void onMessageCallBackNO() {

				}
			});

		}
	}

	/** 关闭视频流 **/
	class ClosePreviewThread extends Thread {

		@Override
		public void run() {
			// 关闭视频流的指令
			mAvapIs.avSendIOCtrl(0, mAvapIs.CLOSEAMOUT_ENABEL, "", 0);
			// The network calls run off the UI thread; shutting down input makes a blocked read
			// return -1, so SocketThread logs and returns.
			if (mSocket != null) {
				try {
					mSocket.shutdownInput();
					mSocket.shutdownOutput();
					mSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/** 发送录像指令 **/
	@SuppressLint("NewApi")
	private class startRecordTask extends AsyncTask<Void, Void, String> {

		private boolean isRecord;

		public startRecordTask(boolean isRecord) {
			super();
			this.isRecord = isRecord;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			startProgressDialog();
		}

		@Override
		protected String doInBackground(Void... params) {
			// Up to 5 attempts, each a send, a 200 ms wait and a read. "1", "2" or "3" returns at
			// once, other replies retry, and null after the fifth attempt gives null.
			if (isRecord) {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_START, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_START);
					if (result == null) {
						if (i == 4) {
							return null;
						}
					} else if (result.equals("1")) {
						return result;
					} else if (result.equals("2")) {
						return result;
					} else if (result.equals("3")) {
						return result;
					}
				}
				return null;
			} else {
				for (int i = 0; i < 5; i++) {
					mAvapIs.avSendIOCtrl(0, mAvapIs.RECORD_STOP, "", 0);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.RECORD_STOP);
					if (result == null) {
						if (i == 4) {
							return null;
						}
					} else if (result.equals("1")) {
						return result;
					} else if (result.equals("2")) {
						return result;
					} else if (result.equals("3")) {
						return result;
					}
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "1" reports success for start or stop, "2" and null report failure, and "3" reports
			// a missing TF card. The recording label is updated separately, from the stream header
			// status.
			if (result != null) {
				if (result.equals("1")) {
					if (isRecord) {
						Toast.makeText(LiveCameraActivity.this, getString(R.string.start_video), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(LiveCameraActivity.this, getString(R.string.stop_video), Toast.LENGTH_SHORT).show();
					}

				} else if (result.equals("2")) {
					Toast.makeText(LiveCameraActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
				} else if (result.equals("3")) {
					Toast.makeText(LiveCameraActivity.this, getString(R.string.tf_card_not_detected), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(LiveCameraActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed on every outcome.
			stopProgressDialog();
		}

	}

	/** 设置按钮 **/
	class setOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Same exit path as the file list, leading to the settings screen instead.
			new ClosePreviewThread().start();
			startActivity(new Intent(LiveCameraActivity.this, CameraSetActivity.class));
			finish();
		}

	}

	class DecodingThread extends Thread {

		private volatile boolean isRuning;

		public void startDecodingThread() {
			isRuning = true;
		}

		public void stopDecodingThread() {
			isRuning = false;
		}

		@Override
		public void run() {

			byte[] encodedata = null;
			long videoTime = 0;
			int queueSize = 0;
			long curVideoTime = 0;
			int videopts = 0;
			boolean isFirstVideo = true;

			// Paces output by queue depth: the frame gap is 1000/(queueSize/3 + 30) ms. A size of
			// 0 gives 33 ms, 30 gives 25 ms and 90 gives 16 ms, so a backlog drains faster.
			while (isRuning) {
				if (MediaDecoding) {
					if (!IsShowState) {
						mHandler.sendEmptyMessage(2);
					}

					// The first frame is polled without waiting; if the queue is empty at that
					// moment, the null is skipped and pacing begins.
					if (isFirstVideo) {
						videoTime = System.nanoTime();
						encodedata = mRecordQueue.poll();
						isFirstVideo = false;
					} else {

						curVideoTime = System.currentTimeMillis();
						queueSize = mRecordQueue.size();
						curVideoTime = System.currentTimeMillis();
						curVideoTime = System.nanoTime();

						/*** video pts get **/
						videopts = 1000 / (queueSize / 3 + 30);
						// Waits in 2 ms sleeps until the computed gap since the previous poll has
						// passed.
						if (curVideoTime - videoTime < videopts * 1000000L) {
							sleeps(2);
							continue;
						}

						System.currentTimeMillis();

						encodedata = mRecordQueue.poll();
						System.currentTimeMillis();
						// The next gap is measured from this poll, not from when decoding ends.
						videoTime = curVideoTime;

					}

					// 读一次：画面销毁时 delMedia 会把它置空
					SamMedia media = samMedia;
					// A poll that found the queue empty returns null and is skipped.
					if (encodedata != null && media != null) {
						media.OnEncodeVideo(encodedata, encodedata.length);
						curVideoTime = System.currentTimeMillis();
					}

				} else {
					// Until the first frame is queued, checks again about every 33 ms.
					sleeps(33);
				}

			}

		}

	}

	/** 刷新录像标签状态的线程 **/

	private class OpendLableThread extends Thread {

		private volatile boolean isRuning;

		public void startOpendLableThread() {
			isRuning = true;
		}

		public void stopOpendLableThread() {
			isRuning = false;
		}

		@Override
		public void run() {

			// Posts one message every 500 ms whether or not the status changed: 111 sends 3, 110
			// sends 12, and anything else sends 4.
			while (isRuning) {

				if (SHOW_RECORD_LABLE == 111) {
					mHandler.sendEmptyMessage(3);
					sleeps(500);
				} else if (SHOW_RECORD_LABLE == 110) {
					mHandler.sendEmptyMessage(12);
					sleeps(500);
				} else {
					mHandler.sendEmptyMessage(4);
					sleeps(500);
				}

			}

		}
	}

	/**
	 * 转换视频流的方法
	 */
	private int ByteToInt(byte[] datas, int k) {
		int result;
		// Little-endian: byte k is least significant. For {0x00, 0x10, 0x00, 0x00}, the result is
		// 0x1000 = 4096; the masks drop sign extension from negative bytes.
		result = datas[2 + k] << 16 & 0x00ff0000 | datas[0 + k] & 0x000000ff | datas[1 + k] << 8 & 0x0000ff00 | datas[3 + k] << 24 & 0xff000000;
		return result;
	}

	private long ByteToLong(byte[] l, int k) {// byte --> long
		// Big-endian: the first byte is most significant, so bytes 00 ... 00 01 00 give 256.
		long result = 0;
		for (int i = 0; i < 8; i++) {
			result <<= 8;
			result |= (l[i + k] & 0xff);
		}
		return result;
	}

	private void sleeps(long mis) {
		// An interrupt is caught and logged, and the caller continues as if the sleep had
		// finished.
		try {
			Thread.sleep(mis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void startWaitAnimation() {
		if (animationDrawable == null) {
			iv_camera_wait.setVisibility(View.VISIBLE);
			// Requires the ImageView's background to be an AnimationDrawable.
			animationDrawable = (AnimationDrawable) iv_camera_wait.getBackground();
			animationDrawable.start();
		}
	}

	private void stopWaitAnimation() {
		if (animationDrawable != null) {
			animationDrawable.stop();
			iv_camera_wait.setVisibility(View.GONE);
			animationDrawable = null;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means leaving the screen ends the live session; surfaceDestroyed then
		// stops the threads.
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance.stop();
		// Frees the loaded shutter sample.
		picSp.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In full screen, back returns to portrait instead of asking to disconnect; super is
			// not called for the back key.
			if (ScreenState) {
				FullScreenSwitch(false);
			} else {
				ShowMessageDialog(LiveCameraActivity.this, getString(R.string.mine_prompt), getString(R.string.disconnect_device), getString(R.string.ok), getString(R.string.cancel), new MessageCallBack() {

					@Override
					public void onMessageCallBackOK() {

						new ClosePreviewThread().start();
						finish();
					}

					@Override
					public void onMessageCallBackNO() {

					}
				});
			}

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startProgressDialog() {
		// Created lazily and set to null on dismiss, so a second start reuses the open dialog and
		// the next start after a stop builds a new one.
		if (mProgressDialog == null) {
			mProgressDialog = SnapProgressDialog.createDialog(this);
			mProgressDialog.setMessage("正在加载中...");
		}

		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void DownNetFile(String urlPath) {

		try {
			URL url = new URL(urlPath);
			connection = url.openConnection();
			if (connection.getReadTimeout() == 5) {
				return;
			}
			String filename = getFileName(urlPath);
			// The local file is named after the last URL segment.
			downUrl = pathName + filename;

			inputStream = connection.getInputStream();
			outputStream = new FileOutputStream(downUrl);
			byte[] data = new byte[4096];

			while (true) {

				// Copies in 4 KiB chunks; message 5 is posted at end of stream, before the streams
				// are flushed and closed.
				numread = inputStream.read(data);

				if (numread == -1) {
					mHandler.sendEmptyMessage(5);
					break;
				}

				outputStream.write(data, 0, numread);

			}

			inputStream.close();
			outputStream.flush();
			outputStream.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Any failure to open or copy posts message 7, the save-failed toast.
			mHandler.sendEmptyMessage(7);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} catch (IOException e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(7);
		} finally {
			// 出错时也关掉
			FileUtil.close(inputStream);
			// Runs on success and failure alike; the handles are the fields set in the try block.
			FileUtil.close(outputStream);
		}

	}

	private String getFileName(String urlPath) {

		// With no '/', -1 + 1 = 0 and the whole string is used; a trailing '/' gives an empty
		// name, which falls back to "tmp".
		int index = urlPath.lastIndexOf('/') + 1;

		String fileName = urlPath.substring(index);

		if (fileName == null || "".equals(fileName.trim())) {

			fileName = "tmp";

		}
		return fileName;
	}

	class FullBackOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {

			// This button appears only in full screen and returns to portrait.
			FullScreenSwitch(false);

		}

	}

	/** 录制录音按钮 **/
	class RecordSwitchOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			boolean Record;
			// Sends the opposite of the stored mic state: a stored 0 requests enable.
			if (mConfig.getRecordState() == 0) {
				Record = true;
			} else {
				Record = false;
			}
			if (mConfig.getRecordState() == 0) {
				Logger.e(TAG, "Mic State:off");
				new RecordThread(Record).start();
			} else {
				Logger.e(TAG, "Mic State:on");
				new RecordThread(Record).start();
			}

		}
	}

	/** 录音按钮的指令 **/
	class RecordThread extends Thread {

		boolean enable = false;

		public RecordThread(boolean b) {
			super();
			// The constructor runs on the clicking UI thread, so the dialog appears before the
			// command is sent.
			startProgressDialog();
			enable = b;
		}

		@Override
		public void run() {
			// Sends "1" to enable or "0" to disable, waits 200 ms and reads the reply. Only "1"
			// posts message 10, which stores and shows the new state; anything else posts 11,
			// which just dismisses the dialog.
			mAvapIs.avSendIOCtrl(0, mAvapIs.NET_RECODE_VOLUE, enable ? "1" : "0", 0);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			String result = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_RECODE_VOLUE);
			if (result != null && result.equals("1")) {
				Message msg = Message.obtain();
				msg.what = 10;
				msg.arg1 = enable ? 1 : 0;
				mHandler.sendMessage(msg);
				Logger.e(TAG, "录音 设置  " + "enable==" + enable);
			} else {
				mHandler.sendEmptyMessage(11);
			}
		}

	}

	/** 拍照按钮 **/
	class FullSnapOnClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			new SnapThread().start();
		}
	}
}
