/*
 * Lets the user change the camera's Wi-Fi name and password, which are sent to the device as one
 * "ssid;password" string over the AVAPIs control channel. The save click checks both password
 * fields and the SSID, stores the joined string in a static field, and starts a worker thread that
 * sends it, waits briefly and reads one reply. The thread posts the result to a Handler on the
 * main thread, which closes the progress dialog. On success it records the new SSID in
 * BaseApplication.WIFISSID and shows a prompt whose confirmation returns to the camera settings
 * screen.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;

import java.util.regex.Pattern;

public class WiFiManageActivity extends BaseActivity {
	private static final String TAG = "WiFiManageActivity";
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	private ImageView mIvBack;
	private TextView mTvTitle, mTvSava;
	private EditText mEtSSID, mEtPwd, mEtPwdOk;
	/**
	 * Tracks the SSID field through the TextWatcher and is set again by the save click; the
	 * success handler copies it into BaseApplication.WIFISSID.
	 */
	private String ssid = "";
	private SnapProgressDialog mProgressDialog;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_mannage);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		initView();
	}

	private void initView() {
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());

		mTvTitle = (TextView) findViewById(R.id.titile);
		mTvTitle.setText(getString(R.string.modify_wifi_pwd));

		mTvSava = (TextView) findViewById(R.id.tv_select);
		mTvSava.setText(getString(R.string.sava));
		mTvSava.setOnClickListener(new SavaOnClick());

		mEtSSID = (EditText) findViewById(R.id.wifi_ssid);
		mEtSSID.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				ssid = s.toString().trim();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Fills in the SSID field only when the stored name has at least 3 characters; setText
		// also fires the watcher, so ssid picks up the same value.
		if(!BaseApplication.WIFISSID.equals("")){
			if(BaseApplication.WIFISSID.length()>=3){
				mEtSSID.setText(BaseApplication.WIFISSID);			
			}
		}
		
		mEtPwd = (EditText) findViewById(R.id.wifi_pwd);
		mEtPwdOk = (EditText) findViewById(R.id.wifi_pwd_ok);
	}
	
	/**
	 * The whole string must be 8 to 20 letters, digits or underscores, e.g. "abcd_1234" passes and
	 * "abc-12345" fails on the hyphen.
	 */
	public static boolean IsPassword(CharSequence str) {
		if (Pattern.matches("[A-Za-z0-9_]{8,20}", str)) {
			return true;
		} else {
			return false;
		}
	}
	
	//限定字符为字母、数字、下划线、减号、一到24个字符
	public static boolean IsSSID(CharSequence str) {
		// For example, "Cam-01" passes, "my cam" fails on the space, and an empty string fails the
		// one-character minimum.
		if (Pattern.matches("[A-Za-z0-9_-]{1,24}", str)) {
			return true;
		} else {
			return false;
		}
	}
	
	class BackOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startActivity(new Intent(WiFiManageActivity.this, CameraSetActivity.class));
			finish();
		}
	}

	class SavaOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String ssidstr = mEtSSID.getText().toString().trim();
			String pwdstr = mEtPwd.getText().toString().trim();
			String pwdokstr = mEtPwdOk.getText().toString().trim();
			
			// Checks run in this order: both fields non-empty, both equal, length 8 to 20, then
			// allowed characters. Each failure shows its own toast and stops the save.
			if (pwdstr.equals("") || pwdokstr.equals("")) {
				Toast.makeText(WiFiManageActivity.this, getString(R.string.enter_the_password), Toast.LENGTH_SHORT).show();
				return;
			}
			
			if (pwdstr.equals("") && pwdokstr.equals("")) {
				Toast.makeText(WiFiManageActivity.this, getString(R.string.enter_the_password), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!pwdstr.equals(pwdokstr)) {
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_checking), Toast.LENGTH_SHORT).show();
				return;
			}

			if (pwdstr.length() < 8 || pwdstr.length() > 20) {
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_ok_format), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!IsPassword(pwdstr)) {
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_password_format), Toast.LENGTH_SHORT).show();
				return;
			}

			// An empty SSID field falls back to the stored name, which is then checked like typed
			// input. More than 24 characters gives the length toast; other disallowed characters
			// give the validation toast.
			if(ssidstr.equals("")){
				ssid = BaseApplication.WIFISSID;
			}else{
				ssid = ssidstr;
			}
			
			if(ssid.length()>24){
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_ssid_length), Toast.LENGTH_SHORT).show();
				return;
			}
			if(!IsSSID(ssid)){
				Toast.makeText(WiFiManageActivity.this, getString(R.string.wifi_ssid_validation), Toast.LENGTH_SHORT).show();
				return;
			}
			
			// Joined with a semicolon, e.g. SSID "Cam_01" and password "abcd1234" give
			// "Cam_01;abcd1234".
			WiFi_PWD = ssid+";"+pwdstr;
			new CameraWiFiPwdThread().start();
		}
	}

	/**
	 * Static, so every instance of this screen shares it; the worker thread reads it when it
	 * sends.
	 */
	private static String WiFi_PWD = "";

	/**
	 * The constructor runs on the UI thread from the click, so the progress dialog is shown before
	 * the thread starts.
	 */
	class CameraWiFiPwdThread extends Thread {
		public CameraWiFiPwdThread() {
			startProgressDialog();
		}
		@Override
		public void run() {
			if(mAvapIs!=null){
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD, WiFi_PWD,0);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// One send, then one read after 100 ms. A reply of exactly "115" counts as success
				// (message 1); any other text counts as failure (message 0).
				String str = mAvapIs.avRecvIOCtrl(0, mAvapIs.NET_SET_CAMERA_WIFI_PWD);
				if (!str.equals("115")) {
					mHandler.sendEmptyMessage(0);
					return;
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
		}
	}

	/**
	 * Case 1 records the new SSID in the application before showing the prompt. Only the prompt's
	 * OK callback goes back to CameraSetActivity and finishes; NO does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				stopProgressDialog();
				Toast.makeText(WiFiManageActivity.this, getString(R.string.set_failure), Toast.LENGTH_SHORT).show();
				break;

			case 1:
				stopProgressDialog();
				mApplication.WIFISSID = ssid;
				Toast.makeText(WiFiManageActivity.this, getString(R.string.set_success), Toast.LENGTH_SHORT).show();
				mApplication.ShowPromptDialog(WiFiManageActivity.this, getString(R.string.wifi_password_take_effect), getString(R.string.know),
						new BaseApplication.MessageCallBack() {
							@Override
							public void onMessageCallBackOK() {
								startActivity(new Intent(WiFiManageActivity.this, CameraSetActivity.class));
								finish();
							}

							@Override
							public void onMessageCallBackNO() {
							}
						});
				break;
			}
		};
	};
	
	/**
	 * Reuses the current dialog or creates one with the loading text; stopProgressDialog clears
	 * the field, so each save shows a fresh dialog.
	 */
	private void startProgressDialog() {
		if(mProgressDialog==null){
			mProgressDialog = SnapProgressDialog.createDialog(WiFiManageActivity.this);
			mProgressDialog.setMessage(getString(R.string.being_loaded));
		}
		mProgressDialog.show();
	}

	private void stopProgressDialog() {
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
}
