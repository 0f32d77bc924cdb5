/*
 * Plays one recorded video straight from the recorder over HTTP in a VideoView, titled with the
 * file's display name when the position matches the cached file list.
 */
package cn.allezo.camera.device;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.view.MediaController;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.entity.GridItem;

/**
 * 回放记录仪上的录像：extras path 是记录仪上的路径，从记录仪的 HTTP 服务播放；position 是它在文件列表里的位置。
 */
public class LiveBackPlayActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_back_play);
		int position = getIntent().getIntExtra("position", -1);
		String path = getIntent().getStringExtra("path");

		// Defaults to the text after the last slash, so "a/b.mp4" gives "b.mp4"; a null list or a
		// position outside it, including the -1 default, keeps this name.
		String name = path.substring(path.lastIndexOf('/') + 1);
		List<GridItem> items = BaseApplication.getInstance().getGridItems();
		if (items != null && position >= 0 && position < items.size()) {
			name = items.get(position).getName();
		}
		((TextView) findViewById(R.id.titile)).setText(name);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		VideoView videoView = (VideoView) findViewById(R.id.vv_back_play);
		videoView.setMediaController(new MediaController(this));
		// The address is the http scheme, the stored recorder IP, port 9000 and then the path
		// unchanged.
		videoView.setVideoURI(Uri.parse("http://" + new DVConfig(this).getDevIp() + ":9000/" + path));
		videoView.start();
	}
}
