/*
 * Shows the album screen with two folder rows whose taps open the video or the picture management
 * activity. onCreateView inflates the layout, wires both rows and sets the title; the fragment
 * keeps no other state.
 */
package cn.allezo.camera.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.allezo.camera.R;
import cn.allezo.camera.album.PictrueManageActivity;
import cn.allezo.camera.album.VideoManageActivity;

/**
 * 相册界面的fragment，提供进入视频和图片管理界面的入口。
 */
public class MediaFragment extends Fragment {

	private View view;
	private LinearLayout video_folder;
	private LinearLayout pic_folder;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_media, container, false);
		initView();
		return view;
	}
	/**
	 * 初始化布局
	 */
	private void initView() {
		video_folder = (LinearLayout) view.findViewById(R.id.video_folder);
		// Tapping the video row opens VideoManageActivity through VideoFolderOnClick.
		video_folder.setOnClickListener(new VideoFolderOnClick());
		pic_folder = (LinearLayout) view.findViewById(R.id.pic_folder);
		// Tapping the picture row opens PictrueManageActivity through PicFolderOnClick.
		pic_folder.setOnClickListener(new PicFolderOnClick());
		
		TextView titile = (TextView) view.findViewById(R.id.titile);
		titile.setText(R.string.album);
		
	}
	/**
	 * 跳转到图片管理界面点击事件
	 */
	class PicFolderOnClick implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// The intent is built from getActivity(), so the tap needs the fragment to be
			// attached.
			Intent intent = new Intent(getActivity(), PictrueManageActivity.class);	
			startActivity(intent);
		}
	}
	/**
	 * 跳转到视频界面点击事件
	 */
	class VideoFolderOnClick implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(getActivity(), VideoManageActivity.class);
			startActivity(intent);
		}
	}
}
