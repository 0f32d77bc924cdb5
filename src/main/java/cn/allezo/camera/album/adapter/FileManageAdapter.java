/*
 * Supplies grid cells and sticky section headers for a list of FileEntity items. getView inflates
 * a cell only when no recycled view is given, sizing its thumbnail from the screen width. On every
 * bind it loads the image with Glide and sets the selection marker, name and time from the item.
 * getHeaderId groups cells by each item's section number, and getHeaderView fills a header with
 * the date of the item at the given position. The editor flag set by SetEditorModel is shared by
 * all cells and is read only while binding.
 */
package cn.allezo.camera.album.adapter;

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
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.GlideRoundTransform;
import cn.allezo.camera.album.view.MyImageView;
import cn.allezo.camera.album.view.StickyGridHeadersSimpleAdapter;

import com.bumptech.glide.Glide;

import java.util.List;

public class FileManageAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<FileEntity> mItems;
    private GridView mGridView;
    private boolean editor;
    private int screenWidth;
    private int screenHeight;


    public FileManageAdapter(Context context, List<FileEntity> items, int width, int height, GridView gridView) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mItems = items;
        screenWidth = width;
        screenHeight = height;
        mGridView = gridView;


    }

    /**
     * Changes only the flag. Cells already on screen show or hide their selection icons only when
     * getView binds them again, so the caller has to trigger a refresh.
     */
    public void SetEditorModel(boolean isEditor) {
        editor = isEditor;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The list index doubles as the id, so ids shift when items are added or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // Views, alpha, size and the measure listener are set up only on a fresh inflation.
        // Recycled views arrive with them already in place and only receive the data below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item, parent, false);
            viewHolder.mIcon = (MyImageView) convertView.findViewById(R.id.iv_pic_icon);
            viewHolder.iv_icon_select = (ImageView) convertView.findViewById(R.id.iv_pic_icon_native);
            viewHolder.tv_pic_file_name = (TextView) convertView.findViewById(R.id.tv_pic_file_name);
            viewHolder.tv_pic_time = (TextView) convertView.findViewById(R.id.tv_pic_time);
            // Its background is then made partly transparent, with alpha 140 out of 255.
            viewHolder.ll_pic_time_bg = (RelativeLayout) convertView.findViewById(R.id.ll_pic_time_bg);
            //设置背景透明度
            viewHolder.ll_pic_time_bg.getBackground().setAlpha(140);
            //设置IMageView的宽高
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewHolder.mIcon.getLayoutParams();
            // Two columns share the screen width less 20 px, and the height is 16:9 of that width
            // in integer math. A width of 1080 gives 530 wide and 298 high (530 * 9 = 4770, / 16 =
            // 298).
            params.width = (screenWidth - 20) / 2;
            params.height = (screenWidth - 20) / 2 * 9 / 16;
            viewHolder.mIcon.setLayoutParams(params);
            convertView.setTag(viewHolder);

            // Every cell reports into the single mPoint field, so it holds the size of whichever
            // thumbnail was measured last.
            viewHolder.mIcon.setOnMeasureListener(new MyImageView.OnMeasureListener() {

                @Override
                public void onMeasureSize(int width, int height) {
                    mPoint.set(width, height);
                }
            });

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String filepath = mItems.get(position).getFilepath();

        // Runs on every bind. Glide replaces any earlier request for the same ImageView, so a
        // recycled cell does not keep loading the previous item's image, and the placeholder shows
        // until the file is decoded.
        Glide.with(mContext).load(filepath).centerCrop().placeholder(R.drawable.pre_view_no_photo).crossFade().transform(new GlideRoundTransform(mContext, 8)).into(viewHolder.mIcon);

        // Both branches of each check are needed because recycled cells keep the visibility,
        // background and color filter left by their previous item.
        if (editor) {
            viewHolder.iv_icon_select.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iv_icon_select.setVisibility(View.GONE);
        }
        if (mItems.get(position).isSelect()) {
            viewHolder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
            // A semi-transparent black filter darkens selected thumbnails; the else branch clears
            // it with null.
            viewHolder.mIcon.setColorFilter(Color.parseColor("#77000000"));
        } else {
            viewHolder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
            viewHolder.mIcon.setColorFilter(null);
        }

        viewHolder.tv_pic_file_name.setText(mItems.get(position).getName());
        viewHolder.tv_pic_time.setText(mItems.get(position).getFileTime());

        return convertView;

    }


    /**
     * Written by the measure listeners registered in getView.
     */
    private Point mPoint = new Point(0, 0);

    /**
     * Caches the child views found at inflation, so rebinding a recycled cell skips findViewById.
     */
    public static class ViewHolder {
        public MyImageView mIcon;
        public ImageView iv_icon_select;
        public TextView tv_pic_file_name, tv_pic_time;
        public RelativeLayout ll_pic_time_bg;

    }

    @Override
    public long getHeaderId(int position) {
        // Items with equal section values return the same header id.
        return mItems.get(position).getSection();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        final HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.file_manage_item_title, parent, false);
            holder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        //将日期设置给header

        holder.mTextView.setText(mItems.get(position).getDate());

        return convertView;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }


}
