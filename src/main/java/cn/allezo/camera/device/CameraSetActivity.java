/*
 * Builds the recorder settings list and reacts to its rows. Option rows open SetCommonActivity or
 * other screens and finish this one, while switch rows, formatting and time sync send a command to
 * the recorder on a CommandThread. That thread sends the command, waits briefly, reads the reply
 * and posts the outcome to mHandler. On the UI thread, mHandler closes the progress dialog, saves
 * a switch value to DVConfig on success, shows a toast and redraws the list. One shared progress
 * dialog is created by the first command and cleared when a result arrives.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.adapter.CameraSetAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;

/**
 * 记录仪设置：CameraSetAdapter 的各行。选项行打开 SetCommonActivity，开关、格式化和同步时间直接发命令。
 */
public class CameraSetActivity extends BaseActivity {
	private AVAPIs mAvapIs;
	private DVConfig mConfig;
	private CameraSetAdapter mAdapter;
	private SnapProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_set);
		// The command channel is held by the application, so this screen reuses whatever
		// connection is already open.
		mAvapIs = BaseApplication.getInstance().getAvapIs();
		mConfig = new DVConfig(this);
		((TextView) findViewById(R.id.titile)).setText(R.string.camera_set);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		// 行的顺序要和 CameraSetAdapter.getView 的位置一致
		mAdapter = new CameraSetAdapter(this);
		// Separators occupy positions 0 and 5, so the rows under them are numbered 1 to 4 and 6 to
		// 13; the click switch, the command listener and the handler all depend on these
		// positions.
		mAdapter.addSeparatorItem(getString(R.string.video_and_audio));
		for (int id : new int[] { R.string.video_resolution, R.string.video_segmentation, R.string.time_watermark, R.string.recording }) {
			mAdapter.addItem(getString(id));
		}
		mAdapter.addSeparatorItem(getString(R.string.setting_of_equipment));
		for (int id : new int[] { R.string.wifi_pwd, R.string.power_frequency, R.string.cvbs, R.string.sdcard_info, R.string.gsensor,
				R.string.format_the_TF_card, R.string.synchronization_of_phone_time, R.string.version_number }) {
			mAdapter.addItem(getString(id));
		}
		mAdapter.setCommandListener(new CameraSetAdapter.CommandListener() {
			@Override
			public void OnCommand(int position, boolean isChecked) {
				// Row 3 maps to the time watermark, row 4 to audio recording, and any other row
				// reporting a switch change to the CVBS output; the value sent is "1" when checked
				// and "0" when not.
				int cmd = position == 3 ? AVAPIs.NET_SET_OSD : position == 4 ? AVAPIs.NET_RECODE_VOLUE : AVAPIs.NET_SET_CVBS;
				new CommandThread(position, cmd, isChecked ? "1" : "0").start();
			}
		});
		ListView listView = (ListView) findViewById(R.id.lv_camera_set);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new ItemOnClick());
	}

	private class ItemOnClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (position) {
			case 1:
				openCommon(R.string.video_resolution, 1, R.string.resolution1080p, R.string.resolution720p, R.string.resolutionvga);
				break;
			case 2:
				openCommon(R.string.video_segmentation, 2, R.string.one_min, R.string.three_min, R.string.five_min);
				break;
			case 6:
				open(WiFiManageActivity.class);
				break;
			case 7:
				openCommon(R.string.power_frequency, 7, R.string.frequency_50, R.string.frequency_60);
				break;
			case 9:
				open(SpaceDistributionActivity.class);
				break;
			case 10:
				openCommon(R.string.gsensor, 9, R.string.close, R.string.high, R.string.middle, R.string.low);
				break;
			case 11:
				// Formatting is sent only after the user confirms; cancelling does nothing.
				ShowMessageDialog(CameraSetActivity.this, getString(R.string.mine_prompt), getString(R.string.format_confirm), getString(R.string.ok),
						getString(R.string.cancel), new BaseApplication.MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {
								new CommandThread(11, AVAPIs.NET_FORMAT_TF_CARD, "").start();
							}

							@Override
							public void onMessageCallBackNO() {
							}
						});
				break;
			case 12:
				// Fourteen digits from year to second, as DATE_TIME_SET expects; Locale.US keeps
				// the digits ASCII whatever the phone's language.
				String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
				new CommandThread(12, AVAPIs.DATE_TIME_SET, now).start();
				break;
			}
		}
	}

	/** 打开选项列表：extras title、item、data */
	private void openCommon(int title, int item, int... values) {
		// Resolves each string id to text, so SetCommonActivity receives a plain String array in
		// the data extra, in the same order as the ids.
		String[] data = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = getString(values[i]);
		}
		Intent intent = new Intent(this, SetCommonActivity.class);
		intent.putExtra("title", getString(title));
		intent.putExtra("item", item);
		intent.putExtra("data", data);
		startActivity(intent);
		// This screen is finished after launching, so it is not left on the back stack.
		finish();
	}

	private void open(Class<?> activity) {
		startActivity(new Intent(this, activity));
		finish();
	}

	private void back() {
		// Going back always reopens LiveCameraActivity explicitly rather than returning to
		// whatever started this screen.
		startActivity(new Intent(this, LiveCameraActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/** 发一条设置命令，记录仪回 "1" 就是成功；position 是设置的行 */
	private class CommandThread extends Thread {
		private final int mPosition, mCmd;
		private final String mValue;

		CommandThread(int position, int cmd, String value) {
			mPosition = position;
			mCmd = cmd;
			mValue = value;
			// The constructor runs on the thread that creates the CommandThread, which is the UI
			// thread in every call here, so the dialog is created and shown there before the
			// background work starts.
			if (mProgressDialog == null) {
				mProgressDialog = SnapProgressDialog.createDialog(CameraSetActivity.this);
				mProgressDialog.setMessage(getString(R.string.being_loaded));
			}
			mProgressDialog.show();
		}

		@Override
		public void run() {
			// The reply stays null when there is no channel, and the handler reports that as a
			// failure.
			String reply = null;
			if (mAvapIs != null) {
				mAvapIs.avSendIOCtrl(0, mCmd, mValue, 0);
				try {
					// avRecvIOCtrl does not wait, so this pause is the only time the recorder gets
					// to answer; a reply arriving later counts as a failure.
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				reply = mAvapIs.avRecvIOCtrl(0, mCmd);
			}
			// what carries the row; arg1 is 1 only for a "1" reply; arg2 is 1 only when the value
			// sent was "1", so format and time sync always carry 0.
			Message msg = mHandler.obtainMessage(mPosition, "1".equals(reply) ? 1 : 0, mValue.equals("1") ? 1 : 0);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages are handled on the
	 * UI thread, where dialogs and toasts may be touched.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Only rows 3, 4 and 8 save state, each storing the switch value carried in arg2.
			if (msg.arg1 == 1) {
				if (msg.what == 3) {
					mConfig.setOSDState(msg.arg2);
				} else if (msg.what == 4) {
					mConfig.setRecordState(msg.arg2);
				} else if (msg.what == 8) {
					mConfig.setCVBSState(msg.arg2);
				}
			}
			Toast.makeText(CameraSetActivity.this, getString(msg.arg1 == 1 ? R.string.set_success : R.string.set_failure), Toast.LENGTH_SHORT).show();
			// 失败时开关回到保存的状态
			mAdapter.notifyDataSetChanged();
		}
	};
}
