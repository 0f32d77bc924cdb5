/*
 * Shows a picture passed in by the launching Intent inside a clipping image view and uploads the
 * clipped square as the user's avatar. onCreate finds the view, loads and scales the image into
 * it, then wires the buttons. The upload button clips into the shared bitmap field, a worker
 * thread sends it through WebwerviceClient, and the returned code goes to a main-thread Handler.
 * That Handler retries connection failures, reports the outcome and closes the screen.
 */
package cn.allezo.camera.uploadicon.picture;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.utils.ImageUtil;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 *
 * 上传头像
 */
@SuppressLint("HandlerLeak")
public class PictureActivity extends BaseActivity {

    private final String TAG = PictureActivity.class.getSimpleName();
    private ClipImageView2 imageView;
    private ProgressDialog progressDialog;
    private TextView tv_upload;
    private Bitmap bitmap;
    private final int FLAG_FAILURE = 0;// 上传失败
    private final int FLAG_SUCCESS = 1; // 上传成功
    private final int FLAG_CONNECT_FAILURE = 8; // 连接失败（接口没连上）
    /**
     * Counts connection failures in a row; it is reset to 0 when the server answers with success
     * or failure.
     */
    private int errorCount;
    private String phoneNum;
    private BaseApplication mApplication;
    /**
     * Set while an upload is running so that repeated taps are ignored.
     */
    private boolean isUploading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture);
        imageView = (ClipImageView2) findViewById(R.id.src_pic);
        // Must run after imageView is found, because initData puts the scaled image into it.
        initData();
        initView();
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
                // The clipped bitmap is kept in a field because both the worker thread and the
                // success branch of the Handler read it.
                bitmap = imageView.clip();
                uploadThread();
            }
        });
    }

    final View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private void initData() {
        mApplication = BaseApplication.getInstance();
        phoneNum = mApplication.getPhoneNum();
        Intent intent = getIntent();
        Uri uri;
        if (intent != null) {
            uri = (Uri) (intent.getParcelableExtra("originalUri"));
            ContentResolver contentResolver = getContentResolver();
            try {
                // Any exception while loading or scaling is only printed, so the screen stays open
                // with an empty image view.
                Bitmap bitmapTmp = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                int widthPixels = MyUtils.getScreenMetrics(PictureActivity.this).widthPixels;
                // The screen width is passed as both the target width and the target height.
                Bitmap bitmapNew = ImageUtil.zoomBitmap(bitmapTmp, widthPixels, widthPixels);
                imageView.setImageBitmap(bitmapNew);
            } catch (Exception e) {

                e.printStackTrace();
            }

        }
    }

    private void uploadThread() { // 上传
        // 重试时先关掉上一次的对话框
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // 判断网络连接
        if (NetworkUtil.getConnFlag() != 2) {
            showToast(getResources().getString(R.string.network_not_connect));
            isUploading = false;
            return;
        }
        isUploading = true;
        progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.upload_ing));
        // Not cancelable, so the dialog stays up until the Handler receives a result.
        progressDialog.setCancelable(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                WebwerviceClient web = new WebwerviceClient();
                // The phone number names the uploaded file, for example a number plus ".jpg".
                String resultCode = web.uploadImage(phoneNum + ".jpg", phoneNum, bitmap);
                if (resultCode == null) {
                    handler.sendEmptyMessage(FLAG_CONNECT_FAILURE);
                } else {
                    // The server code is used directly as the message type; a code other than 0, 1
                    // or 8 matches no case in the Handler.
                    handler.sendEmptyMessage(Integer.parseInt(resultCode));
                }
            }
        }).start();
    }

    /**
     * Created on the main thread, so handleMessage runs on the UI thread and may touch the dialog
     * and show toasts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FLAG_CONNECT_FAILURE: { // 连接接口失败了
                    errorCount++;
                    // The first and second failures start another attempt; the third closes the
                    // screen, giving three attempts in total.
                    if (errorCount < 3) {// 重连3次
                        // uploadThread dismisses the current dialog before it shows a new one.
                        uploadThread();
                    } else {
                        progressDialog.dismiss();
                        showToast(getResources().getString(R.string.not_connect_to_server));
                        finish();
                    }
                }
                break;
                case FLAG_FAILURE: { // 上传头像失败
                    errorCount = 0;
                    progressDialog.dismiss();
                    showToast(getResources().getString(R.string.upload_failure));
                    finish();
                }
                break;
                case FLAG_SUCCESS: { // 上传头像成功

                    errorCount = 0;
                    progressDialog.dismiss();
                    showToast(getResources().getString(R.string.upload_success));
                    // The clipped avatar is stored locally before the application cache is cleared
                    // and the screen closes.
                    ImageUtil.savaeLocalCach(bitmap);
                    mApplication.removeCach();
                    finish();
                }
                break;
            }
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Only the dialog is closed here; a running upload thread keeps going and still posts its
        // result to the Handler.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog.cancel();

        }
    }
}
