/*
 * Shows a RecyclerView row of image thumbnails for a list of file paths and reports taps by
 * position. onBindViewHolder decodes each path through LoadBitmap at a reduced sample size and
 * falls back to a placeholder. onCreateViewHolder hands the current click listener to each new
 * ViewHolder, whose image click forwards the view and position to it. For that reason
 * setOnClickListener has to be called before the rows are created.
 */
package cn.allezo.camera.album.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.allezo.camera.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class VideoNewCutAdapter extends RecyclerView.Adapter<VideoNewCutAdapter.ViewHolder> {

    private MyItemClickListener onClickListener;

    public MyItemClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(MyItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * 接收传递过来的图片
     */
    private ArrayList<String> list;


    //声明内部接口
    public interface MyItemClickListener {
        void onItemClick(View view, int position);
    }

    public VideoNewCutAdapter(ArrayList<String> arrayList) {
        // Keeps the caller's list by reference, so later changes to it appear after the caller
        // notifies the adapter.
        this.list = arrayList;
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Decoded synchronously during binding at reduced size. If decoding returns null, the
        // row shows the placeholder, not the image of the item it showed before.
        Bitmap bitmap = LoadBitmap(list.get(position), 10);
        if (bitmap != null) {
            holder.img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.img.setImageBitmap(bitmap);
        } else {
            holder.img.setImageResource(R.drawable.pre_view_no_photo);
        }
    }

    //根据路径加载图片
    public Bitmap getLoacalBitmap(String url) {
        // Decodes at full size, and try-with-resources closes the stream. An IOException, such as
        // a missing file, yields null, as does data that cannot be decoded.
        try (FileInputStream fis = new FileInputStream(url)) {
            return BitmapFactory.decodeStream(fis);  //把流转化为Bitmap图片

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


        // Inflating with a null parent drops the layout_width and layout_height of the item's
        // root, so RecyclerView gives the row default wrap-content params.
        View inflate = View.inflate(parent.getContext(), R.layout.video_editor_item, null);
        // The listener is captured here, so holders created before a later setOnClickListener call
        // keep the earlier one, possibly null.
        ViewHolder viewHolder = new ViewHolder(inflate, onClickListener);
        return viewHolder;
    }


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private MyItemClickListener listener;
        public ImageView img;


        public ViewHolder(View itemView, MyItemClickListener listener) {
            super(itemView);
            //接口实例
            this.listener = listener;
            img = (ImageView) itemView.findViewById(R.id.item_video_new_img);

            img.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Only taps on the image reach this method, and with a null listener they do nothing.
            if (listener != null) {
                //getPosition就是你点击的条目位置去处理后去接口传出去
                listener.onItemClick(img, getPosition());
            }
        }

    }


    private Bitmap LoadBitmap(String filePath, int scale) {
        Bitmap dst = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        // 缩小比例
        options.inSampleSize = scale;
        dst = BitmapFactory.decodeFile(filePath, options);
        return dst;
    }


}
