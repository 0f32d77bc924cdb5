/*
 * Shows a picture held by the application in a cropping view, clips it when the upload option is
 * tapped, and uploads it on a worker thread under the user's phone number. The worker posts a
 * numeric result to a main-thread handler. On success the handler saves the clipped bitmap locally
 * and clears the application's cached image. On failure it reports the error, and on a connection
 * failure it calls uploadThread again until a count runs out; each of those three outcomes shows a
 * toast and finishes the activity. The bitmap field is written by the click handler and read by
 * both the worker and the handler.
 */
package cn.allezo.camera.uploadicon.camera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 * 裁剪图片
 */
public class CameraActivity extends BaseActivity {
	final String TAG = "PictureActivity";
	private ClipImageView1 imageView;
	private TextView tv_upload;
	/**
	 * Codes 0 and 1 are parsed from the upload result string, while 8 is posted locally when that
	 * result is null.
	 */
	private final int FLAG_FAILURE = 0;
	private final int FLAG_SUCCESS = 1;
	private final int FLAG_CONNECT_FAILURE = 8;
	/**
	 * Counts connection failures across retries and is never reset, so it spans the activity's
	 * whole life.
	 */
	private int errorCount;

	private String phoneNum;
	private Bitmap bitmap;
	private ProgressDialog progressDialog;
	private BaseApplication mApplication;
	private boolean isUploading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		mApplication = BaseApplication.getInstance();
		initView();
		initData();
	}

	private void initView() {

		findViewById(R.id.back).setOnClickListener(onBackListener);
		findViewById(R.id.file_manage_titile).setVisibility(View.GONE);

		tv_upload = (TextView) findViewById(R.id.tv_options);
		tv_upload.setText(R.string.selection);
		tv_upload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isUploading) {
					return;
				}
				// The clip is taken on the main thread before the worker starts, so the worker
				// uploads a fixed bitmap rather than reading the live view.
				bitmap = imageView.clip();
				uploadThread();
			}
		});
	}

	private void initData() {
		phoneNum = mApplication.getPhoneNum();
		imageView = (ClipImageView1) findViewById(R.id.src_pic1);
		Intent intent = getIntent();
		if (intent != null) {
			// The image comes from the application object, not from the intent's extras, so a
			// non-null intent is all this check requires.
			imageView.setImageBitmap(mApplication.getBitmap());
		}
	}

	final View.OnClickListener onBackListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	public void uploadThread() {
		// 重试时先关掉上一次的对话框
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// 2: connection type required for uploading
		if (NetworkUtil.getConnFlag() != 2) {
			showToast(getResources().getString(R.string.network_not_connect));
			isUploading = false;
			return;
		}
		// Set before the thread starts so further taps on upload are ignored. It is cleared only
		// when a retry finds no network; success, failure and the final connection failure all
		// finish the activity.
		isUploading = true;
		progressDialog = ProgressDialog.show(CameraActivity.this, null, getResources()
				.getString(R.string.upload_ing));
		progressDialog.setCancelable(false);
		new Thread(new Runnable() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				// The file name is the phone number plus ".jpg", and the same number is also sent
				// as its own argument.
				String resultCode = client.uploadImage(phoneNum + ".jpg", phoneNum, bitmap);
				Logger.d(TAG, "resultCode:" + resultCode);
				if (resultCode == null) {
					handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
				} else {
					handler.sendEmptyMessage(Integer.parseInt(resultCode));
				}
			}
		}).start();
	}

	protected void onPause() {
		super.onPause();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog.cancel();
		}
	};

	/**
	 * Created on the main thread, so messages from the worker are handled there and may touch the
	 * dialog and finish the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FLAG_SUCCESS:
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.upload_success));
				ImageUtil.savaeLocalCach(bitmap);
				mApplication.removeCach();
				finish();
				break;
			case FLAG_FAILURE:
				progressDialog.dismiss();
				showToast(getResources().getString(R.string.upload_failure));
				finish();
				break;
			case FLAG_CONNECT_FAILURE:
				// retry the upload up to 3 times before giving up
				errorCount++;
				if (errorCount < 3) {
					uploadThread();
				} else {
					progressDialog.dismiss();
					showToast(getResources().getString(R.string.not_connect_to_server));
					finish();
				}
				break;
			// Any other parsed result code is ignored here.
			default:
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
