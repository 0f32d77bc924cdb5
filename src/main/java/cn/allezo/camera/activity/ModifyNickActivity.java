/*
 * Changes the user's nickname. A tap on save validates the text, checks the network flag, disables
 * save and starts a background thread that sends the new name with the stored phone number through
 * WebwerviceClient. The reply goes as a message to a main-thread Handler. The Handler dismisses
 * the progress dialog, then stores the name and finishes on success, re-enables save on failure,
 * or retries a lost connection.
 */
package cn.allezo.camera.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 *更改昵称
 * 
 */
public class ModifyNickActivity extends BaseActivity implements View.OnClickListener {
	private TextView tv_title,tv_save;
	private BaseApplication mApplication;
	/**更改的昵称*/
	private String nickName;
	final String TAG = ModifyNickActivity.class.getSimpleName();
	private EditText input_edi;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modifynick);
		mApplication = BaseApplication.getInstance();
		initView();
	}

	private void initView() {
		input_edi = (EditText) findViewById(R.id.inputEdi);
		tv_title = (TextView) findViewById(R.id.file_manage_titile);
		tv_save = (TextView) findViewById(R.id.tv_options);
		findViewById(R.id.back).setOnClickListener(this);
		tv_save.setOnClickListener(this);
		tv_title.setText(R.string.set_nick);
		tv_save.setText(R.string.save);
		// When the stored nickname is empty, the hint shows the input prompt instead.
		nickName = mApplication.getNickName();
		if(nickName.equals("")){
			nickName = getResources().getString(R.string.please_input_nick_youwant);
		}
		input_edi.setHint(nickName);
	}
	/**
	 * 保存昵称
	 */
	private void savaNick(){
		nickName = input_edi.getText().toString();
		// Invalid text shows the nick_rule prompt and returns before the network check or any
		// request.
		if(!ValidatorTool.isNick(nickName)){
			ShowPromptDialog(ModifyNickActivity.this,getResources().getString(R.string.nick_rule),getResources().getString(R.string.knowed), null);
			return;
		}
		if(NetworkUtil.getConnFlag() != 2){
			showToast(getResources().getString(R.string.network_not_connect));
			return;
		}
		tv_save.setClickable(false);
		//新线程修改昵称
		modifyNickThread();
	}
	
	private int errorCount; 
	private ProgressDialog progressDialog;
	private final int FLAG_FAILURE = 0;
	private final int FLAG_SUCCESS = 1;
	private final int FLAG_CONNECT_FAILURE = 8;
	/**
	 * The Handler is built as a field on the main thread, so handleMessage runs there and may
	 * update views and finish the activity.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// the dialog is released in onPause
			if(progressDialog != null){
				progressDialog.dismiss();
			}
			switch (msg.what) {
			case FLAG_FAILURE:
				errorCount = 0;
				showToast(getResources().getString(R.string.nick_modify_failure));
				tv_save.setClickable(true);
				break;
			case FLAG_SUCCESS:
				errorCount = 0;
				showToast(getResources().getString(R.string.nick_modify_success));
				mApplication.setNickName((String)msg.obj);
				finish();
				break;
			case FLAG_CONNECT_FAILURE:
				// Retries run while the count stays below 3. The first and second lost connections
				// resend, and the third shows the toast and re-enables save, so at most three
				// attempts are made.
				errorCount++;
				if(errorCount < 3){
					modifyNickThread();//再调一次
				}else{
					showToast(getResources().getString(R.string.not_connect_to_server));
					errorCount = 0;
					tv_save.setClickable(true);
				}
				break;
			}
		};
	};
	/**修改昵称*/
	public void modifyNickThread(){
		// Re-reads the field rather than nickName; the handler stores this same text on success
		// through msg.obj.
		final String modifyNick = input_edi.getText().toString();
		
		// Each attempt, retries included, opens a new non-cancelable dialog. The handler dismisses
		// the previous one before it starts a retry.
		progressDialog = ProgressDialog.show(ModifyNickActivity.this, null, getResources().getString(R.string.saveing_nick));
		progressDialog.setCancelable(false);
		new Thread(){
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String reply = client.updateUserName(mApplication.getPhoneNum(), modifyNick);
				if(reply == null){
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				}else {
					Message msg = handler.obtainMessage();
					msg.obj = modifyNick;
					// The reply is parsed as an integer code: 1 reaches the success case and 0 the
					// failure case.
					msg.what = Integer.parseInt(reply);
					handler.sendMessage(msg);
				}
			};
		}.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(progressDialog != null){
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
				progressDialog.cancel();
				progressDialog = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.tv_options:
			savaNick();
			break;
		}
	}
}
