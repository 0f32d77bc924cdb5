/*
 * Thin subclass of the platform MediaController that only passes the context through.
 */
package cn.allezo.camera.album.view;

import android.content.Context;

/**
 * 播放界面的控制条：系统的MediaController，带上一个/下一个按钮（setPrevNextListeners）。
 */
public class MediaController extends android.widget.MediaController {

	public MediaController(Context context) {
		super(context);
	}
}
