/*
 * Shows the signed-in user's phone number, nickname and portrait, and lets the user change the
 * nickname, replace the portrait or log out. onCreate wires the views and fixes the camera output
 * path and the screen width used for decoding. onResume rereads name and portrait from the
 * application object each time the screen returns. Tapping the portrait row opens a bottom popup
 * offering camera or gallery, whose results come back through onActivityResult under request code
 * 1 or 0 and go on to CameraActivity or PictureActivity. Logout asks for confirmation, then calls
 * the server and clears stored login data on a background thread.
 */
package cn.allezo.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.loader.ImageResizer;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.uploadicon.camera.CameraActivity;
import cn.allezo.camera.uploadicon.picture.PictureActivity;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.RoundImageView;
import cn.allezo.camera.webservice.WebwerviceClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UserInfoActivity extends BaseActivity implements OnClickListener {
	private final String TAG = UserInfoActivity.class.getSimpleName();
	private RelativeLayout nick_layout;
	private RelativeLayout upload_layout;
	private RoundImageView portrait;
	private TextView tv_nickName;
	private TextView tv_phoneNum;
	private TextView tv_title;
	private String nickName;
	private String phoneNum;
	private Button logoutBt;

	public static Activity activity;
	private String mFilePath;
	private BaseApplication mApplication;
	private int mImageWidth;
	private PopupWindow mpopupWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		intiView();
		// Camera captures are written to this fixed file and read back from it in onActivityResult
		// case 1, so both places depend on the same path.
		mFilePath = mappApplication.IMAGE_PATH + "icon.dat";
		mApplication = BaseApplication.getInstance();
		// Screen width in pixels, later used as both target width and target height when decoding
		// the captured photo.
		mImageWidth = MyUtils.getScreenMetrics(this).widthPixels;
	}

	private void intiView() {
		nick_layout = (RelativeLayout) findViewById(R.id.nick_layout);
		tv_nickName = (TextView) findViewById(R.id.nickName);
		tv_phoneNum = (TextView) findViewById(R.id.username_tx);
		tv_title = (TextView) findViewById(R.id.titile);
		portrait = (RoundImageView) findViewById(R.id.portrait_userinfo);
		upload_layout = (RelativeLayout) findViewById(R.id.upload_layout);
		logoutBt = (Button) findViewById(R.id.logout);
		logoutBt.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		nick_layout.setOnClickListener(this);
		upload_layout.setOnClickListener(this);
		tv_title.setText(R.string.personal_info);
	}

	@Override
	protected void onResume() {
		super.onResume();
		phoneNum = mApplication.getPhoneNum();
		nickName = mApplication.getNickName();
		// A missing or empty nickname, or one equal to the phone number, is replaced by a prompt
		// text, so a user whose nickname equals their phone number sees the prompt.
		if (nickName == null || nickName.equals("") || nickName.equals(phoneNum)) {
			nickName = "点击设置昵称";
		}
		tv_phoneNum.setText(phoneNum);
		tv_nickName.setText(nickName);
		// The portrait file is named after the phone number plus ".dat" and is decoded again on
		// every resume.
		Bitmap bmp = ImageUtil.decodeBmp(this, mApplication.IMAGE_PATH + mApplication.getPhoneNum() + ".dat");
		portrait.setImageBitmap(bmp);
	}

	private void showPopMenu() {
		// The content view is inflated anew on each call, while the PopupWindow itself is created
		// once and reused with only its content swapped.
		View view = View.inflate(getApplicationContext(), R.layout.share_popup_menu, null);
		RelativeLayout camera = (RelativeLayout) view.findViewById(R.id.takephoto_layout);
		RelativeLayout gallery = (RelativeLayout) view.findViewById(R.id.gallery_layout);
		Button cancle = (Button) view.findViewById(R.id.cancle_uploadp);
		camera.setOnClickListener(this);
		gallery.setOnClickListener(this);
		cancle.setOnClickListener(this);
		// Taps on the full-screen content outside the menu's buttons close the popup.
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mpopupWindow.dismiss();
			}
		});
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.push_bottom_in));
		if (mpopupWindow == null) {
			mpopupWindow = new PopupWindow(this);
			mpopupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			mpopupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			mpopupWindow.setBackgroundDrawable(new BitmapDrawable());
			mpopupWindow.setFocusable(true);
			mpopupWindow.setOutsideTouchable(true);
			mpopupWindow.setTouchable(true);
		}
		mpopupWindow.setContentView(view);
		// The anchor view only supplies a window token; with match-parent size and bottom gravity
		// the popup covers the screen.
		mpopupWindow.showAtLocation(upload_layout, Gravity.BOTTOM, 0, 0);
		mpopupWindow.update();
	}

	@Override
	public void onClick(View v) {
		// One listener serves both the activity's views and the popup's buttons, so ids from both
		// layouts are handled here.
		switch (v.getId()) {
		case R.id.nick_layout:
			startActivity(new Intent(getApplicationContext(), ModifyNickActivity.class));
			break;
		case R.id.back:
			finish();
			break;
		case R.id.upload_layout:
			// Upload and logout go ahead only when the connection flag equals 2; otherwise a toast
			// is shown and the click is dropped.
			if (NetworkUtil.getConnFlag() != 2) {
				showToast(getResources().getString(R.string.network_not_connect));
				return;
			}
			showPopMenu();
			break;
		case R.id.gallery_layout:
			mpopupWindow.dismiss();
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			/** 调用系统相册上传头像 **/
			intent.setType("image/*");
			// Request code 0 marks a gallery pick in onActivityResult.
			startActivityForResult(intent, 0);
			break;
		case R.id.cancle_uploadp:
			mpopupWindow.dismiss();
			break;
		case R.id.takephoto_layout:
			mpopupWindow.dismiss();
			/** 打开相机照相 **/
			Intent takephoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takephoto.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath))); // 设置保存路径
			// Request code 1 marks a camera capture; the photo lands in mFilePath instead of
			// coming back in the result intent.
			startActivityForResult(takephoto, 1);
			break;
		case R.id.logout:
			if (NetworkUtil.getConnFlag() != 2) {
				showToast(getResources().getString(R.string.network_not_connect));
				return;
			}
			// Logout runs only on confirmation; the cancel callback does nothing.
			ShowMessageDialog(this, getResources().getString(R.string.prompt), getResources().getString(R.string.sure_logout), getResources().getString(R.string.ok), getResources().getString(R.string.cancel), new BaseApplication.MessageCallBack() {
				@Override
				public void onMessageCallBackOK() {
					logoutThread();
				}

				@Override
				public void onMessageCallBackNO() {

				}
			});
			break;
		default:
			break;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) { // 判断是否成功
			switch (requestCode) {
			case 0:
				Logger.d(TAG, "<<<==相册返回的数据==>>>");
				// 相册返回的图片裁剪
				Uri originalUri = data.getData(); // 获得图片的uri,这个路径是content开头的,不是原生的路径
				Intent intent = new Intent(this, PictureActivity.class);
				intent.putExtra("originalUri", originalUri);
				startActivity(intent);
				break;
			case 1:
				// 拍照返回的图片裁剪
				Logger.d(TAG, "<<<==相机返回数据==>>>");
				FileInputStream is = null;
				Bitmap bitmap = null;
				try {
					is = new FileInputStream(mFilePath);
					// Open or decode failures are only logged, and CameraActivity starts only
					// with a decoded picture.
					bitmap = new ImageResizer().decodeSampledBitmapFromFileDescriptor(is.getFD(), mImageWidth, mImageWidth);
					mappApplication.setBitmap(bitmap);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed whether decoding succeeded or threw.
					try {
						if (is != null) {
							is.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					startActivity(new Intent(this, CameraActivity.class));
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 退出登录
	 */
	public void logoutThread() {
		// The server call runs off the main thread, and local state is cleared and the screen
		// closed even when that call throws.
		new Thread() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				try {
					client.loginOut(BaseApplication.getInstance().getPhoneNum(), null);
					Logger.e(TAG, "<<<==退出登录==>>>");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Login flag, password and nickname are reset; the stored phone number is left as
				// it is.
				mApplication.isLogin = false;
				mApplication.setPassword("");
				mApplication.setNickName("");
				finish();
			}
		}.start();
	}
}
