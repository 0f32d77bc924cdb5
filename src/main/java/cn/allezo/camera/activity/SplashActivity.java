/*
 * Entry screen. It initializes the AVAPIs layer into BaseApplication and creates the device file
 * path. It then either waits for the user to accept the terms or, when the "isAgree" preference is
 * already set, opens MainActivity and closes.
 */
package cn.allezo.camera.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.utils.NetworkUtil;

public class SplashActivity extends BaseActivity implements View.OnClickListener {
	private BaseApplication mApplication;
	private AVAPIs mAvapIs;
	private SharedPreferences spf;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		mApplication = BaseApplication.getInstance();
        // init AVAPIs
        mAvapIs = AVAPIs.IOCTL_Initialize();
        mApplication.setAvApIs(mAvapIs);

		mappApplication.CreateDevFilePath();
		TextView tv_agree = (TextView) findViewById(R.id.id_agree);
		TextView tv_degree = (TextView) findViewById(R.id.id_degree);

		spf = getSharedPreferences("SAVE", MODE_PRIVATE);
		boolean isAgree = spf.getBoolean("isAgree", false);
		if (!isAgree) {
			tv_agree.setOnClickListener(this);
			tv_degree.setOnClickListener(this);
		} else {
			Intent i = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(i);
			finish();
		}
		// These steps run on both paths, because finish() only asks the activity to close. The
		// connection flag resets to 0 before NetworkCheckService starts.
		NetworkUtil.setConnFlag(0);
		startService(new Intent(SplashActivity.this,
				NetworkCheckService.class));
		mappApplication.removeCach();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Back is swallowed, so the splash cannot be left without choosing agree or decline.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_agree:
			Intent intent = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent);
			// The flag is written asynchronously with apply. Decline saves nothing, so the choice
			// is offered again at the next launch.
			spf.edit().putBoolean("isAgree", true).apply();
			finish();
			break;
		case R.id.id_degree:
			finish();
			break;
		}
	}
}
