/*
 * Checks the form, then sends phone and password to the server on a worker thread. The button
 * stays disabled meanwhile so it cannot be tapped twice, and the reply is handled back on the UI
 * thread. Only a JSON reply whose code is 1 saves the account in BaseApplication and marks it
 * logged in.
 */
package cn.allezo.camera.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;

import cn.allezo.camera.R;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 * 登录：手机号和密码由服务器核对，成功后保存账号、密码和昵称
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText et_phone, et_password;
	private View bt_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((TextView) findViewById(R.id.titile)).setText(R.string.login);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		bt_login = findViewById(R.id.bt_login);
		bt_login.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		// Prefills the last saved phone number.
		et_phone.setText(mappApplication.getPhoneNum());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
			return;
		}
		// The phone is trimmed but the password is not, so spaces in a password are kept.
		final String phone = et_phone.getText().toString().trim();
		final String password = et_password.getText().toString();
		if (phone.equals("") || password.equals("")) {
			showToast(getString(R.string.login_input_empty));
			return;
		}
		if (NetworkUtil.getConnFlag() != 2) {
			showToast(getString(R.string.network_not_connect));
			return;
		}
		bt_login.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				final String reply = new WebwerviceClient().login(phone, password);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Re-enabled before the reply is handled, so after a failure the user can
						// try again.
						bt_login.setEnabled(true);
						onLoginReply(phone, password, reply);
					}
				});
			}
		}.start();
	}

	private void onLoginReply(String phone, String password, String reply) {
		// A null reply means no server connection. A reply that is not JSON, or has no code, lands
		// in the catch as a login failure.
		if (reply == null) {
			showToast(getString(R.string.not_connect_to_server));
			return;
		}
		try {
			JSONObject json = new JSONObject(reply);
			if (json.getInt("code") != 1) {
				showToast(getString(R.string.login_failure));
				return;
			}
			mappApplication.setPhoneNum(phone);
			mappApplication.setPassword(password);
			// optString gives "" when nick_name is absent.
			mappApplication.setNickName(json.optString("nick_name"));
			mappApplication.isLogin = true;
			showToast(getString(R.string.login_success));
			finish();
		} catch (Exception e) {
			showToast(getString(R.string.login_failure));
		}
	}
}
