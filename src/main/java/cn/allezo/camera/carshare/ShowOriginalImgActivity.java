/*
 * Full-screen, zoomable view of the picture whose address arrives in the "url" extra, loaded
 * through the shared ImageLoader. A confirmed single tap closes the screen.
 */
package cn.allezo.camera.carshare;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.utils.ZoomImageView;

/**
 * 查看原图界面
 */
public class ShowOriginalImgActivity extends BaseActivity implements ZoomImageView.OnSingleTapConfirmedListener {
    private ZoomImageView image;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_originalimg);
        initView();
        initDate();
    }

    private void initDate() {
        // A launching intent with no extras makes bundle null and the next line throw.
        Bundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        // Decodes at half the screen width with a 9:16 height. For example, 1080 px gives 540 ×
        // 540 and 540 × 0.5625 = 303.75, which is truncated to 303.
        int width = (int) (MyUtils.getScreenMetrics(this).widthPixels*0.5);
        int height = (int) (width * 0.5625);
        ImageLoader loader = BaseApplication.getInstance().getLoader();
        loader.bindBitmap(url, image, width, height, true, null);
    }

    private void initView() {
        image = (ZoomImageView) findViewById(R.id.image);
        // The tap listener is attached only after 600 ms, so taps in the first 600 ms do not close
        // the screen.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                image.setOnSingleTapConfirmedListener(ShowOriginalImgActivity.this);
            }
        }, 600);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSingleTapConfirmed() {
        // The listener is removed before finish, so a further confirmed tap cannot call finish
        // again.
        image.setOnSingleTapConfirmedListener(null);//单击后 取消监听
        finish();
    }
}
