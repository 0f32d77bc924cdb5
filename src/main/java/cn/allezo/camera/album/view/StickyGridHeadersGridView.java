/*
 * Subclass of the library's sticky-header grid. It adds only a constructor for layout inflation
 * and a local alias for the header click listener interface.
 */
package cn.allezo.camera.album.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 分组头停留在顶部的网格，由 com.tonicartos 的 StickyGridHeaders 库实现。
 * 点击项目时回调的 position 是适配器里的下标（不含分组头）。
 */
public class StickyGridHeadersGridView extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView {

	/** 点击分组头的回调 */
	public interface OnHeaderClickListener extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView.OnHeaderClickListener {
	}

	public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
