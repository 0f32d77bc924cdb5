/*
 * Lets the user enter a percentage from 30 to 50, sends it to the device over the AVAPIs control
 * channel, and saves it in DVConfig once the device confirms it. The save click checks the text,
 * then a worker thread sends the value and polls for a reply, with up to three attempts. The
 * thread posts the outcome to a Handler that runs on the main thread; the Handler dismisses the
 * progress dialog and shows a toast. The dialog is shown when the thread is constructed inside the
 * click handler.
 */
package cn.allezo.camera.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.util.SnapProgressDialog;

public class SpaceDistributionActivity extends BaseActivity {
	private static final String TAG = "SpaceDistributionActivity";
	private BaseApplication mApplication;
	private ImageView mIvBack;
	private TextView mTvTitle, mTvSelect;
	private EditText mSpace;
	private DVConfig mConfig;
	private AVAPIs mAvapIs;
	private SnapProgressDialog mProgressDialog;
	/**
	 * Last text taken by the save click; the worker gets its own copy through its constructor.
	 */
	private String mValue;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.space_distribution);
		mApplication = BaseApplication.getInstance();
		mAvapIs = mApplication.getAvapIs();
		mConfig = new DVConfig(this);
		initView();
	}
	
	private void initView(){
		mIvBack = (ImageView) findViewById(R.id.back);
		mIvBack.setOnClickListener(new BackOnClick());
		
		mTvTitle = (TextView) findViewById(R.id.titile);
		mTvTitle.setText(getString(R.string.space_title));
		
		mTvSelect = (TextView) findViewById(R.id.tv_select);
		mTvSelect.setText(getString(R.string.save));
		mTvSelect.setOnClickListener(new SavaOnClick());
		
		mSpace = (EditText) findViewById(R.id.et_space);
	}
	
	/**
	 * Message 0 carries the confirmed value in obj and saves it through setSDCardDistribution; 99
	 * means all three attempts failed. Both cases close the dialog.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				String str = (String) msg.obj;
				mConfig.setSDCardDistribution(str);
				stopProgressDialog();
				Toast.makeText(SpaceDistributionActivity.this,
						getString(R.string.set_success),
						Toast.LENGTH_LONG).show();
				break;
			case 99:
				Toast.makeText(SpaceDistributionActivity.this,  
						getString(R.string.set_failure), 
						Toast.LENGTH_LONG).show();
				stopProgressDialog();
				break;
			}
		};
	};
	
	/**
	 * 检查字符串是否是整数
	 * iTem 需要判断的字符串
	 * */  
	public static boolean isInteger(String iTem) {
		// Accepts an optional sign followed by digits; because the digit group is optional, a sign
		// alone also matches, e.g. "+" passes while "3.5" and "4a" fail.
		String reg = "^[-+]?(([0-9]+)(([0-9]+))?|(([0-9]+))?)$";
		return iTem.matches(reg);
	}
	
	class SavaOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			mValue = mSpace.getText().toString().trim();
			// Checks run in this order: empty, pattern, parse, range. For example, "40" passes all
			// four and starts a send, "60" parses but falls outside 30 to 50, and "abc" fails the
			// pattern; every failure shows the same space_format toast.
			if(mValue.equals("")){
				Toast.makeText(SpaceDistributionActivity.this,getString(R.string.space_format), Toast.LENGTH_SHORT).show();
				return;
			}
			if(isInteger(mValue)){
				int percent;
				try {
					percent = Integer.parseInt(mValue);
				} catch (NumberFormatException e) {
					// a lone sign or an overlong number passes isInteger but cannot be parsed
					Toast.makeText(SpaceDistributionActivity.this,getString(R.string.space_format), Toast.LENGTH_SHORT).show();
					return;
				}
				if(percent>=30 && percent<=50){
					// The thread constructor shows the progress dialog on this UI thread before
					// run begins.
					new SpaceDisThread(mValue).start();
				}else{
					Toast.makeText(SpaceDistributionActivity.this,getString(R.string.space_format), Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(SpaceDistributionActivity.this,getString(R.string.space_format), Toast.LENGTH_SHORT).show();
			}
		}
	} 
	
	
	class SpaceDisThread extends Thread{
		private String str;
	    public SpaceDisThread(String str) {
	    	startProgressDialog();
	        this.str = str;
	    }
		@Override
		public void run() {
			// Each attempt sends the value, waits 200 ms, then reads the reply for the same
			// command; a reply of "1" posts success and ends the thread. Otherwise it waits 500 ms
			// and tries again, so the worst case is three sends over about 1.6 s before message
			// 99.
			for(int i=0;i<3;i++){
				mAvapIs.avSendIOCtrl(0, mAvapIs.NET_LOCK_FILE_SIZE, str,0);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				String st = mAvapIs.avRecvIOCtrl(0,mAvapIs.NET_LOCK_FILE_SIZE);
				if (st!=null && st.equals("1")) {
					Message msg = Message.obtain();
					msg.what = 0;
					msg.obj = str;
					mHandler.sendMessage(msg);
					return;
				} else {
					// Only the third failed attempt reports failure; earlier ones fall through to
					// the 500 ms pause.
					if (i == 2) {
						mHandler.sendEmptyMessage(99);
						break;
					}
				}
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reuses the current dialog if there is one, otherwise creates it; stopProgressDialog nulls
	 * the field, so the next save builds a fresh dialog.
	 */
	private void startProgressDialog(){
		if(mProgressDialog==null){
			mProgressDialog = SnapProgressDialog.createDialog(SpaceDistributionActivity.this);
			mProgressDialog.setMessage("正在加载中...");
		}
		mProgressDialog.show();
	}
	
	private void stopProgressDialog(){
		if(mProgressDialog!=null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	
	class BackOnClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Back starts CameraSetActivity and finishes this screen, so this screen does not stay
			// on the stack.
			startActivity(new Intent(SpaceDistributionActivity.this, CameraSetActivity.class));
			finish();
		}
	}
	
}
