package cn.allezo.camera.album.view;

/**
 * 分组头的适配器：同一 getHeaderId 的项目共用 getHeaderView 给出的头。
 * 由 com.tonicartos 的 StickyGridHeaders 库实现。
 */
public interface StickyGridHeadersSimpleAdapter extends com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter {
}
