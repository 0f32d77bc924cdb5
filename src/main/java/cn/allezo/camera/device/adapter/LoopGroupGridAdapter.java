/*
 * Feeds a sticky-header grid of video entries grouped by section, showing time, duration, a
 * placeholder background and a download badge on selected items. It loads no thumbnail itself; it
 * only tags the image view with the item's icon URL. Cells are sized at inflation to two 16:9
 * columns and then reused through a ViewHolder tag, while text, tag and selection are rebound on
 * each call.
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
import android.widget.TextView;

import cn.allezo.camera.R;
import cn.allezo.camera.album.view.StickyGridHeadersSimpleAdapter;
import cn.allezo.camera.device.entity.GridItem;

import java.util.List;

public class LoopGroupGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    /**
     * The caller's list, held by reference; grid positions index it directly.
     */
    private List<GridItem> list;
    private LayoutInflater mInflater;
    private GridView mGridView;
    private int screenWidth;
    private int screenHeight;
    private Point mPoint = new Point(0, 0);

    public LoopGroupGridAdapter(Context context, List<GridItem> list, GridView gridView, int screenWidth, int screenHeight) {
        this.list = list;
        this.mInflater = LayoutInflater.from(context);
        this.mGridView = gridView;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        View layoutView = convertView;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            layoutView = mInflater.inflate(R.layout.group_grid_item, parent, false);
            viewHolder.mImageView = (ImageView) layoutView.findViewById(R.id.iv_thumbnail);

            ViewGroup.LayoutParams imageParams = viewHolder.mImageView.getLayoutParams();
            // Same sizing as the file grid: screenWidth 720 gives width 350 and height 350*9/16 =
            // 196 after integer division.
            imageParams.width = (screenWidth - 20) / 2;
            imageParams.height = (screenWidth - 20) / 2 * 9 / 16;
            viewHolder.mImageView.setLayoutParams(imageParams);

            viewHolder.tv_time = (TextView) layoutView.findViewById(R.id.tv_time);
            viewHolder.tv_duration = (TextView) layoutView.findViewById(R.id.tv_duration);
            viewHolder.iv_icon_download = (ImageView) layoutView.findViewById(R.id.iv_icon_download);
            layoutView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        String iconURL = list.get(position).getIconURL();
        // The tag is replaced on every bind, so a recycled view's tag always holds the URL of the
        // item it currently shows.
        viewHolder.mImageView.setTag(iconURL);
        viewHolder.tv_duration.setText(list.get(position).getDuration());
        viewHolder.tv_time.setText(list.get(position).getTime());
        // Sets the placeholder as the background on every bind, whatever the cell showed before.
        viewHolder.mImageView.setBackgroundResource(R.drawable.pre_view_no_photo);
        // Both branches reset the badge and the filter so recycled cells do not keep another
        // item's selection; selected items are dimmed with a translucent black filter.
        if (list.get(position).getSelect()) {
            viewHolder.iv_icon_download.setVisibility(View.VISIBLE);
            viewHolder.mImageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            viewHolder.iv_icon_download.setVisibility(View.GONE);
            viewHolder.mImageView.setColorFilter(null);
        }
        return layoutView;
    }

    @Override
    public long getHeaderId(int i) {
        // The header id is the item's section, so items sharing a section sit under one sticky
        // header.
        return list.get(i).getSection();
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

        // The label is the date of the item at position i.
        headerViewHolder.mTextView.setText(list.get(i).getDate());
        return layoutView;
    }

    /**
     * Applies only the dim filter for the item's selection state and leaves the download badge as
     * it is; getView sets both on its own.
     */
    private void setData(ViewHolder viewHolder, int position) {
        if (list.get(position).getSelect()) {
            viewHolder.mImageView.setColorFilter(Color.parseColor("#77000000"));
        } else {
            viewHolder.mImageView.setColorFilter(null);
        }
    }

    public static class ViewHolder {
        public ImageView mImageView;
        public TextView tv_time;
        public TextView tv_duration;
        public ImageView iv_icon_download;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

}
