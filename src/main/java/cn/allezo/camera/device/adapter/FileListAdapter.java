/*
 * Feeds a sticky-header grid of media files. Each cell shows a rounded thumbnail loaded with Glide
 * from the item's icon URL, plus its name, time and duration, with a dimmed overlay and badge when
 * the item is selected. Headers are grouped by each GridItem's section value and labeled with that
 * item's date. Cell views are inflated once and reused through a ViewHolder tag, so sizing happens
 * only at inflation, while content and selection state are rebound on every call.
 */
package cn.allezo.camera.device.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.R;
import cn.allezo.camera.album.view.GlideRoundTransform;
import cn.allezo.camera.album.view.MyImageView;
import cn.allezo.camera.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.camera.device.entity.GridItem;

import com.bumptech.glide.Glide;

import java.util.List;

public class FileListAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * The caller's list, kept by reference, so changes to it show on the next redraw.
     */
    private List<GridItem> mItems;

    private GridView mGridView;
    private boolean editor;
    private LayoutInflater mInflater;
    private Context mContext;
    private int screenWidth;
    private int screenHeight;
    /**
     * Last size reported by a thumbnail's measure callback; all cells write to this one point, so
     * it holds whichever cell measured most recently.
     */
    private Point mPoint = new Point(0, 0);

    public FileListAdapter(Context context, List<GridItem> items, int screenWidth, int screenHeight, GridView gridView) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mItems = items;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.mGridView = gridView;
    }

    public void SetEditorModel(boolean editor) {
        this.editor = editor;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        View layoutView = view;

        if (null == view) {
            viewHolder = new ViewHolder();
            layoutView = mInflater.inflate(R.layout.file_manage_item, viewGroup, false);
            viewHolder.mIcon = (MyImageView) layoutView.findViewById(R.id.iv_pic_icon);
            viewHolder.iv_icon_select = (ImageView) layoutView.findViewById(R.id.iv_pic_icon_native);
            viewHolder.tv_pic_file_name = (TextView) layoutView.findViewById(R.id.tv_pic_file_name);
            viewHolder.tv_pic_time = (TextView) layoutView.findViewById(R.id.tv_pic_time);
            viewHolder.ll_pic_time_bg = (RelativeLayout) layoutView.findViewById(R.id.ll_pic_time_bg);
            // Sets the time strip background to alpha 140 out of 255 so the thumbnail shows
            // through it.
            viewHolder.ll_pic_time_bg.getBackground().setAlpha(140);


            RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) viewHolder.mIcon.getLayoutParams();
            // Two columns with 20 pixels taken off the screen width, at a 16:9 ratio; for
            // screenWidth 1080 the width is 530 and the height 530*9/16 = 298 after integer
            // division.
            imageParams.width = (screenWidth - 20) / 2;
            imageParams.height = (screenWidth - 20) / 2 * 9 / 16;
            viewHolder.mIcon.setLayoutParams(imageParams);

            viewHolder.tv_video_time = (TextView) layoutView.findViewById(R.id.tv_video_time);
            viewHolder.tv_video_time.setVisibility(View.VISIBLE);

            layoutView.setTag(viewHolder);

            // Set once per inflated cell; every cell writes into the adapter-wide mPoint.
            viewHolder.mIcon.setOnMeasureListener(new MyImageView.OnMeasureListener() {
                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        String url = mItems.get(i).getIconURL();


        // Glide center-crops the thumbnail, shows the placeholder until it loads, fades it in and
        // rounds it through GlideRoundTransform with 8. Calling into on a recycled view replaces
        // that view's earlier request.
        Glide.with(mContext).load(url).centerCrop().placeholder(R.drawable.pre_view_no_photo).crossFade().transform(new GlideRoundTransform(mContext, 8)).into(viewHolder.mIcon);

        // Both branches set the badge and the filter so a recycled cell does not keep the previous
        // item's selection; selected cells get a translucent black filter.
        if (mItems.get(i).getSelect()) {
            viewHolder.iv_icon_select.setVisibility(View.VISIBLE);
            viewHolder.mIcon.setColorFilter(Color.parseColor("#77000000"));
        } else {
            viewHolder.iv_icon_select.setVisibility(View.GONE);
            viewHolder.mIcon.setColorFilter(null);
        }

        viewHolder.tv_pic_file_name.setText(mItems.get(i).getName());
        viewHolder.tv_pic_time.setText(mItems.get(i).getTime());
        viewHolder.tv_video_time.setText(mItems.get(i).getDuration());

        return layoutView;
    }

    @Override
    public long getHeaderId(int i) {
        // Items with the same section share a header id, so the sticky grid places them under one
        // header.
        return mItems.get(i).getSection();
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderViewHolder headerViewHolder = null;
        View layoutView = view;
        if (view == null) {
            headerViewHolder = new HeaderViewHolder();
            layoutView = mInflater.inflate(R.layout.file_manage_item_title, viewGroup, false);
            headerViewHolder.mTextView = (TextView) layoutView.findViewById(R.id.header);
            layoutView.setTag(headerViewHolder);
        } else {
            headerViewHolder = (HeaderViewHolder) view.getTag();
        }
        // The label is the date of whichever item the grid asks about, so items in one section
        // need matching dates for a steady header.
        headerViewHolder.mTextView.setText(mItems.get(i).getDate());

        return layoutView;
    }

    public static class ViewHolder {
        public MyImageView mIcon;
        public ImageView iv_icon_select;
        public TextView tv_pic_file_name;
        public TextView tv_pic_time;
        public RelativeLayout ll_pic_time_bg;
        public TextView tv_video_time;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }
}
