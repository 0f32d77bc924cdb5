/*
 * Lets the user change one camera setting from a list built from intent extras: "title" names the
 * screen, "data" holds the rows and "item" chooses the setting (1 resolution, 2 video length, 7
 * power frequency, 9 g-sensor). A tap builds a worker thread on the UI thread, which shows the
 * progress dialog. The worker then sends the new value, waits 200 ms and reads the reply. Only a
 * reply of "1" makes mHandler store the value in DVConfig and refresh the list. Both back paths
 * open CameraSetActivity and close this screen.
 */
package cn.allezo.camera.device;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.adapter.CommonAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;

/**
 * 公共的设置
 */
public class SetCommonActivity extends BaseActivity {
	private static final String TAG = "SetCommonActivity";
	/** 全局变量：上下文引用 */
	private BaseApplication mApplication;
	/** 配置文件 */
	private DVConfig mConfig;
	/** 音视频引擎 */
	private AVAPIs mAvapIs;
	/** 列表项 */
	private ListView mListView;
	/** 列表项适配器 */
	private CommonAdapter mAdapter;
	/** data */
	private String[] mData;
	/** 标题 */
	private TextView mTitleView;
	/** 返回按钮 */
	private ImageView mBack;
	/** 标题名称 */
	private String mTitle;
	/**
	 * Holds the setting chosen by the "item" extra; it is 0 when that extra is absent, which
	 * matches no case in ListItemOnClick, so taps then do nothing.
	 */
	private int mItem;
	/**
	 * Created lazily and set to null on dismiss, so each start after a stop builds a new dialog.
	 */
	private SnapProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_common);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		mConfig = new DVConfig(this);
		initData();
		initView();
		// Without a "data" array no adapter is set and the list stays empty.
		if (null != mData) {
			mAdapter = new CommonAdapter(this, mData, mItem);
			mListView.setAdapter(mAdapter);
		}
		mTitleView.setText(mTitle);
	}

	private void initView() {
		mListView = (ListView) findViewById(R.id.lv_set_conmon);
		mListView.setOnItemClickListener(new ListItemOnClick());

		mTitleView = (TextView) findViewById(R.id.titile);
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
	}

	private void initData() {
		Intent intent = getIntent();
		if (null != intent) {
			mTitle = intent.getStringExtra("title");
			mItem = intent.getIntExtra("item", 0);
			mData = getIntent().getExtras().getStringArray("data");
		}
	}

	/** 返回键 */
	class BackOnClick implements View.OnClickListener {
		/**
		 * Does the same as the back key in onKeyDown: opens CameraSetActivity and closes this
		 * screen.
		 */
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SetCommonActivity.this,
					CameraSetActivity.class);
			startActivity(intent);
			finish();
		}
	}

	private void startProgressDialog() {
		// A second tap before the first reply reuses the dialog already showing, and whichever
		// reply arrives first dismisses it.
		if (null == mProgressDialog) {
			mProgressDialog = SnapProgressDialog.createDialog(this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if (null != mProgressDialog) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/** 列表项监听 */
	class ListItemOnClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped row position becomes the worker's value. For resolution and g-sensor it
			// is sent as is; for video time and frequency it is first mapped to device text.
			switch (mItem) {
			case 1:// 录像分辨率
				new SetResolutionThread(position).start();
				break;
			case 2:// 视频时长
				new SetVideoTimeThread(position).start();
				break;
			case 7:// 电源频率
				new SetFrequencyThread(position).start();
				break;
			case 9:// g-sensor
				new SetGsensorThread(position).start();
				break;
			}
		}
	}

	class SetResolutionThread extends Thread {
		private int enable;

		public SetResolutionThread(int enable) {
			// Runs on the UI thread inside onItemClick, so the dialog is shown there; run then
			// works off the UI thread.
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			// If the tapped row equals the stored value, no command is sent and message 100 only
			// closes the dialog. A stored 99 never matches, so any row is sent. For example, row 2
			// with 0 stored sends "2", and a reply of "1" posts what 0 with arg1 2.
			if (enable == mConfig.getVideoResolution()) {
				mHandler.sendEmptyMessage(100);
			} else {
				mAvapIs.avSendIOCtrl(0, mAvapIs.SET_VIDEO_RESOLUTION, enable + "",
						0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String str = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.SET_VIDEO_RESOLUTION);
				// Anything but exactly "1", including no reply, posts 99 and leaves the stored
				// value unchanged.
				if (null != str && str.equals("1")) {
					Message message = Message.obtain();
					message.what = 0;
					message.arg1 = enable;
					mHandler.sendMessage(message);
				} else {
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	class SetVideoTimeThread extends Thread {
		private int enable;

		public SetVideoTimeThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			if (enable == mConfig.getVideoTime()) {
				mHandler.sendEmptyMessage(100);
			} else {
				String value = "";
				// Maps row index to minutes: rows 0, 1 and 2 send "1", "3" and "5", the reverse of
				// the mapping SetCamParameters applies. The stored value stays the row index.
				switch (enable) {
				case 0:
					value = "1";
					break;
				case 1:
					value = "3";
					break;
				case 2:
					value = "5";
					break;
				}
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_VIDEO_TIME, value,
						0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String str = mAvapIs.avRecvIOCtrl(0,
						mAvapIs.NET_SET_DEV_VIDEO_TIME);
				if (null != str && str.equals("1")) {
					Message message = Message.obtain();
					message.what = 1;
					message.arg1 = enable;
					mHandler.sendMessage(message);
				} else {
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	class SetFrequencyThread extends Thread {
		private int enable;

		public SetFrequencyThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			String value = "";
			switch (enable) {
			case 0:
				value = "50";
				break;
			case 1:
				value = "60";
				break;
			}
			// The stored frequency is compared as 5 or 6, so the row is converted before the
			// comparison: row 0 sends "50" and stores 5, and row 1 sends "60" and stores 6.
			if (enable == 0) {
				enable = 5;
			} else {
				enable = 6;
			}
			if (enable == mConfig.getDevFrequency()) {
				mHandler.sendEmptyMessage(100);
			} else {
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY, value, 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String str = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_POWER_FREQUENCY);
				if (null != str && str.equals("1")) {
					Message message = Message.obtain();
					message.what = 3;
					message.arg1 = enable;
					mHandler.sendMessage(message);
				} else {
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	class SetGsensorThread extends Thread {
		private int enable;

		public SetGsensorThread(int enable) {
			startProgressDialog();
			this.enable = enable;
		}

		@Override
		public void run() {
			if (enable == mConfig.getG_sensorState()) {
				mHandler.sendEmptyMessage(100);
			} else {
				// The row position is sent directly as the g-sensor level text.
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR, enable
						+ "", 0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String str = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_DEV_G_SENSOR);
				if (null != str && str.equals("1")) {
					Message message = Message.obtain();
					message.what = 2;
					message.arg1 = enable;
					mHandler.sendMessage(message);
				} else {
					mHandler.sendEmptyMessage(99);
				}
			}
		}
	}

	/** UI线程 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Workers post what 0–3 with the confirmed value in arg1, 99 after a failed reply and 100
		// when nothing changed. DVConfig is written only here, on the UI thread, after the device
		// has answered "1".
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:// 分辨率
				mConfig.setVideoResolution(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 1:// 视频时长
				mConfig.setVideoTime(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 2:// Gsensor
				mConfig.setG_sensorState(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 3:// 频率
				mConfig.setDevFrequency(msg.arg1);
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_success), Toast.LENGTH_SHORT)
						.show();
				mAdapter.notifyDataSetChanged();
				stopProgressDialog();
				break;
			case 99:
				Toast.makeText(SetCommonActivity.this,
						getString(R.string.set_failure), Toast.LENGTH_SHORT)
						.show();
				stopProgressDialog();
				break;
			case 100:
				stopProgressDialog();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is handled here so that it returns to CameraSetActivity like the back
		// button does; returning false after finish reports the key as not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startActivity(new Intent(SetCommonActivity.this,
					CameraSetActivity.class));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
