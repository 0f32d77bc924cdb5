/*
 * Builds a black frame that holds a centred VideoView filling the frame and, pinned to the bottom,
 * a 40dp half-transparent bar with two equal-width text buttons; the bar starts hidden. Callers
 * hand over small-screen and full-screen LinearLayout params: the small ones are applied at once,
 * and the full ones are only stored in mFullParams. While the current layout height is
 * WRAP_CONTENT, onMeasure forces the height to 9/16 of the given width. initialize passes the view
 * to a YoukuBasePlayerManager through attach.
 */
package cn.allezo.camera.youku.player.base;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.allezo.camera.R;

/**
 * 播放器的界面：视频，和底部的控制条（播放/暂停、全屏/退出全屏）。放在 LinearLayout 里，
 * 小屏时宽度铺满、高度为宽度的 9/16，全屏时用 setFullScreenLayoutParams 给的大小。
 */
public class YoukuPlayerView extends FrameLayout {
	/**
	 * The fields are package-visible, so other code in this package can reach the video, the bar
	 * and both buttons directly.
	 */
	VideoView mVideoView;
	LinearLayout mControls;
	TextView mPlay, mFull;
	LinearLayout.LayoutParams mSmallParams, mFullParams;

	public YoukuPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		mVideoView = new VideoView(context);
		addView(mVideoView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mControls = new LinearLayout(context);
		// 0x88000000 is ARGB black with alpha 0x88 (136 of 255), so the video shows through the
		// bar.
		mControls.setBackgroundColor(0x88000000);
		// Nothing in this class makes the bar visible again.
		mControls.setVisibility(View.GONE);
		// The buttons start with the pause and full-screen labels; the zero width and weight 1
		// below split the bar evenly between them.
		mPlay = button(context, R.string.player_pause);
		mFull = button(context, R.string.player_full_screen);
		mControls.addView(mPlay, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		mControls.addView(mFull, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
		// 40dp is converted to pixels and truncated by the int cast; at density 2.0 this gives
		// 80px.
		addView(mControls, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * getResources().getDisplayMetrics().density), Gravity.BOTTOM));
	}

	private static TextView button(Context context, int text) {
		TextView button = new TextView(context);
		button.setGravity(Gravity.CENTER);
		button.setTextColor(Color.WHITE);
		button.setText(text);
		return button;
	}

	public void setSmallScreenLayoutParams(LinearLayout.LayoutParams params) {
		mSmallParams = params;
		// Applying the params also requests a new layout; a WRAP_CONTENT height in them turns on
		// the 9:16 sizing in onMeasure.
		setLayoutParams(params);
	}

	public void setFullScreenLayoutParams(LinearLayout.LayoutParams params) {
		mFullParams = params;
	}

	/** 交给播放管理者；它随即收到 onInitializationSuccess */
	public void initialize(YoukuBasePlayerManager manager) {
		manager.attach(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (getLayoutParams() != null && getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT) {
			int width = MeasureSpec.getSize(widthMeasureSpec);
			// For example, a width of 1080 gives 1080 * 9 / 16 = 607, because integer division
			// drops the .5. The EXACTLY spec fixes the height for the children, while any other
			// height, such as MATCH_PARENT, passes through unchanged.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(width * 9 / 16, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
