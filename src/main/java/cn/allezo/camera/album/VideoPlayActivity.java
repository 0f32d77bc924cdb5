/*
 * Plays one video from the application-wide file list and lets the user step to neighbouring
 * entries. onCreate builds the MediaController first, then initData reads the shared list and the
 * starting index from the launching intent. initView then wires the VideoView listeners and loads
 * the entry at that index. The next and previous listeners, handed to the controller, move
 * mPosition within the list bounds and reload through loadVideo, and onPrepared starts playback
 * once each new source is ready. Both the on-screen back button and the hardware back key return
 * to VideoManageActivity and close this screen.
 */
package cn.allezo.camera.album;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.MediaController;

import java.util.List;

public class VideoPlayActivity extends BaseActivity implements android.media.MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private VideoView mVideoView = null;
    private MediaController mediaController;
    private int videoPosition = 0;
    private BaseApplication mApplication;
    private List<FileEntity> mItems;
    private int mPosition;
    private ImageView mBack;
    private TextView mTvEditor;
    private RelativeLayout rl_surface;
    private TextView mTvName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_play);
        // The controller must exist before initView runs, because initView attaches it to the
        // VideoView and gives it the step listeners.
        mediaController = new MediaController(VideoPlayActivity.this);
        initData();
        initView();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }


    private void initData() {
        mApplication = BaseApplication.getInstance();
        mItems = mApplication.getFileList();
        Intent intent = getIntent();
        if (intent != null) {
            // mPosition keeps its default of 0 when there is no intent or no "position" extra, so
            // playback then starts at the first entry.
            mPosition = intent.getIntExtra("position", 0);

        }

    }


    private void initView() {
        mBack = (ImageView) findViewById(R.id.back);
        mBack.setOnClickListener(new BackOnClick());



        mVideoView = (VideoView) findViewById(R.id.surface_view);
        mVideoView.setMediaController(mediaController);
        mVideoView.setOnCompletionListener(this);
        //设置准备监听
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnErrorListener(this);
        rl_surface = (RelativeLayout) findViewById(R.id.rl_surface);
        //设置上一个/下一个
        mediaController.setPrevNextListeners(mNextListener, mPrevListener);
        // The index is not range-checked here, so an empty list or a position past its end makes
        // get throw IndexOutOfBoundsException during onCreate.
        loadVideo(mItems.get(mPosition).getFilepath());

    }

    /**
     * Field initializers run when the activity is constructed, so this listener and mPrevListener
     * already exist when initView passes them to the controller. At the last index it only shows a
     * toast; otherwise it advances and loads the next path. With 3 items and mPosition 1, for
     * example, it moves to 2, and a further press shows the toast.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mPosition == mItems.size() - 1) {
                showToast(getString(R.string.mine_last_filst));
                return;
            }
            mPosition++;
            loadVideo(mItems.get(mPosition).getFilepath());
        }
    };
    //上一个
    private View.OnClickListener mPrevListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Index 0 is the lower bound: pressing here shows a toast and keeps the current video
            // instead of moving to -1.
            if (mPosition == 0) {
                showToast(getString(R.string.mine_first_filst));
                return;
            }
            mPosition--;
            loadVideo(mItems.get(mPosition).getFilepath());
        }
    };

    /**
     * Treats the stored path as a URI string. setVideoURI starts an asynchronous prepare that ends
     * in onPrepared or onError. Any exception it throws is caught and ignored, so no new source is
     * set and the user sees nothing.
     */
    private void loadVideo(String videoPath) {
        Uri uri = Uri.parse(videoPath);
        try {
            mVideoView.setVideoURI(uri);
        } catch (Exception e) {
        }
    }



    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String msg;
        // Only the primary code is inspected and extra is not used, so every code other than
        // server-died gets the same generic message.
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                msg = "媒体服务终止";
                break;
            //当视频发生错误的时候调用，具体返回的错误码根据实际情况
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                msg = "未知错误";
                break;
            default:
                msg = "未知错误";

        }
        Toast.makeText(VideoPlayActivity.this, msg, Toast.LENGTH_LONG).show();

        // Returning true marks the error as handled, so the player does not go on to call
        // onCompletion and VideoView shows no error dialog of its own.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        //媒体文件（视频或者音频）装载完毕的时候回掉用
        //开始播放视频
        mp.start();
        // videoPosition keeps its initial 0 in this class, so the seek goes to the start and the
        // first branch calls start again. A non-zero value would seek there and leave the video
        // paused at that frame.
        mp.seekTo(videoPosition);
        if (videoPosition == 0) {
            mp.start();
        } else {
            mp.pause();
        }

    }

    class BackOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Opens the manage screen anew and finishes this one, giving the same exit as the
            // hardware back key.
            startActivity(new Intent(VideoPlayActivity.this,VideoManageActivity.class));
            finish();
        }
    }

    class VideoEditorOnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
        }
    }

    //处理实体按钮事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // super is skipped for the back key, so the default back handling does not run; every
        // other key goes to the base implementation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(VideoPlayActivity.this,VideoManageActivity.class));
            finish();
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }
}
