/*
 * Binds a list of FileRecord entries to rows built from item_videoshare for a scrolling grid or
 * list. Callers append pages with addItem and then call notifyDataSetChanged themselves, or empty
 * the list with clearAllItem, which redraws at once. getView recycles rows through a ViewHolder
 * kept in each row's tag. It fills the text from the record and from per-file caches in
 * BaseApplication, then hands the thumbnail, avatar and like box to loaders along with
 * isGridViewIdle. The labels and drawables it uses are read once in the constructor.
 */
package cn.allezo.camera.carshare.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.ShareUtil;
import cn.allezo.camera.carshare.loader.CheckboxLoader;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：视频共享界面GridView的适配器
 */
public class VideoAdapter extends BaseAdapter {
    private final String TAG = VideoAdapter.class.getSimpleName();

    private Context context;
    private BaseApplication mApplication;
    private List<FileRecord> fileRecords;

    private int mImageWidth, mImageHeight;
    /**
     * Passed to both loaders on every bind; the list's owner sets it, and rows only see a new
     * value on their next getView, so setting it true is useful only together with a redraw.
     */
    public boolean isGridViewIdle = true;
    /**
     * Used as the layout width and height in raw pixels and as the size asked from the image
     * loader, so the avatar is 85x85 px whatever the screen density.
     */
    private final int ICON_PIX = 85;// 头像像素宽高

    /**
     * imageWidth and imageHeight are pixel sizes applied to every thumbnail view and requested
     * from the loader; the adapter starts with an empty list.
     */
    public VideoAdapter(FragmentActivity context, int imageWidth,
                        int imageHeight) {
        super();
        this.context = context;
        this.fileRecords = new ArrayList<FileRecord>();
        this.mImageWidth = imageWidth;
        this.mImageHeight = imageHeight;
        mImageLoader = BaseApplication.getInstance().getLoader();
        checkboxLoader = CheckboxLoader.build(this.context);
        mDefaultBitmapDrawable = this.context.getResources().getDrawable(
                R.drawable.image_default);
        mHeadDefaultBitmapDrawable = this.context.getResources().getDrawable(
                R.drawable.default_head_icon);
        mApplication = BaseApplication.getInstance();
        failStr = this.context.getResources().getString(R.string.video_fail);
        bolckedStr = this.context.getResources().getString(
                R.string.video_blocked);
        encodingStr = this.context.getResources().getString(
                R.string.video_encoding);
        inreviewStr = this.context.getResources().getString(
                R.string.video_inreview);
        normalStr = this.context.getResources().getString(
                R.string.video_normal);
        appreciate_dra = this.context.getResources().getDrawable(R.drawable.appreciate);
        // setCompoundDrawables draws with the drawable's own bounds, so without these bounds the
        // icon would have zero size in the logged-out branch of getView.
        appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
    }

    public int getCount() {
        return fileRecords.size();
    }

    public Object getItem(int position) {
        return fileRecords.get(position);
    }

    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot in the list, not a record, and
        // changes after clearAllItem.
        return position;
    }

    /**
     * Appends without notifying, unlike clearAllItem; the new rows only show after the caller
     * calls notifyDataSetChanged, and an empty list adds nothing.
     */
    public void addItem(List<FileRecord> list) {
        this.fileRecords.addAll(list);
    }

    public void clearAllItem() {
        this.fileRecords.clear();
        notifyDataSetChanged();
    }

    /**
     * Created once per inflated row and stored as that row's tag, so a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView iv_head;
        TextView tv_nick;
        TextView tv_date;
        ImageView iv_image;
        TextView tv_description;
        CheckBox cb_look;
        CheckBox cb_appreciate;
        CheckBox cb_comment;
        CheckBox cb_share;
        TextView tv_review;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Logger.d(TAG, "<<<==getView==>>>");
        final FileRecord fileRecord = fileRecords.get(position);
        ViewHolder holder;
        // Layout sizes are only set when a row is inflated; a recycled row keeps them, which holds
        // because mImageWidth, mImageHeight and ICON_PIX never change after construction.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_videoshare, parent, false);
            holder = new ViewHolder();
            holder.iv_head = (ImageView) convertView.findViewById(R.id.headIcon);
            holder.tv_nick = (TextView) convertView.findViewById(R.id.nick);
            holder.tv_date = (TextView) convertView.findViewById(R.id.date);
            holder.iv_image = (ImageView) convertView.findViewById(R.id.iv_image);
            holder.tv_description = (TextView) convertView.findViewById(R.id.describe);
            holder.cb_look = (CheckBox) convertView.findViewById(R.id.cb_look);
            holder.cb_appreciate = (CheckBox) convertView
                    .findViewById(R.id.cb_appreciate);
            holder.cb_comment = (CheckBox) convertView.findViewById(R.id.cb_comment);
            holder.cb_share = (CheckBox) convertView.findViewById(R.id.cb_share);
            holder.tv_review = (TextView) convertView.findViewById(R.id.tv_review);
            ViewGroup.LayoutParams lp = holder.iv_image.getLayoutParams();
            lp.width = mImageWidth;
            lp.height = mImageHeight;
            holder.iv_image.setLayoutParams(lp);
            lp = holder.iv_head.getLayoutParams();
            lp.width = ICON_PIX;
            lp.height = ICON_PIX;
            holder.iv_head.setLayoutParams(lp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
        holder.tv_date.setText(fileRecord.getDate());
        // 描述信息
        String description = fileRecord.getDescription();
        Logger.d(TAG, "description is:" + description);
        // A null or empty description falls back to the to_look_my_share string, so every row gets
        // text and a recycled row never keeps the previous record's description.
        if ((description == null) || description.equals("")) {
            description = context.getResources().getString(
                    R.string.to_look_my_share);
        }
        holder.tv_description.setText(description);

        // 评论数
        String file_id = fileRecord.getFile_id();
        // A non-empty cached value in BaseApplication wins over the count in the record, so counts
        // changed elsewhere in the app show here without a reload; an empty cache entry means the
        // record's count is shown.
        String des_up = mApplication.getPublichCach(file_id);
        if (des_up.equals("")) {
            holder.cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
        } else {
            holder.cb_comment.setText(des_up);
        }
        // 播放次数
        String file_id_play_num = fileRecord.getFile_id();
        String des_play_num = mApplication.getLookCach(file_id_play_num);
        if (des_play_num.equals("")) {
            holder.cb_look.setText(fileRecord.getPlay_num());
        } else {
            holder.cb_look.setText(des_play_num);
        }

        // 审核
        String state = fileRecord.getState();
        String review = "";
        // Maps the server state to a label: for example "encoding" gives encodingStr, and any
        // state not listed, such as "fail", gives failStr. Only the normal label hides tv_review.
        if (state.equals("normal")) {
            review = normalStr;
        } else if (state.equals("encoding")) {
            review = encodingStr;
        } else if (state.equals("in_review")) {
            review = inreviewStr;
        } else if (state.equals("blocked")) {
            review = bolckedStr;
        } else {
            review = failStr;
        }
        if (review.equals(normalStr)) {
            holder.tv_review.setVisibility(View.GONE);
        } else {
            holder.tv_review.setVisibility(View.VISIBLE);
            holder.tv_review.setText(review);
        }

        // 显示图像
        final ImageView iv_image = holder.iv_image;
        final ImageView iv_head = holder.iv_head;
        final CheckBox cBox = holder.cb_appreciate;
        String url_view_old = (String) iv_image.getTag();
        String url_view = fileRecord.getThumjbnail();
        String url_head_old = (String) iv_head.getTag();
        String url_head = fileRecord.getUser_image();
        Logger.d(TAG, "url_head is:" + url_head);
        String file_id_old = (String) cBox.getTag();
        String file_id_new = fileRecord.getFile_id();
        // Only normal videos get their thumbnail loaded, with the tag set to the URL before
        // binding; every other state shows the default image instead.
        if (review.equals(normalStr)) {
            iv_image.setTag(url_view);
            mImageLoader.bindBitmap(url_view, iv_image, mImageWidth, mImageHeight,
                    isGridViewIdle, mDefaultBitmapDrawable);
        } else {
            // 显示默认图片
            iv_image.setImageDrawable(mDefaultBitmapDrawable);
            Logger.d(TAG, "<<<==未审核通过 显示默认图片==>>>");
        }

        // 显示头像
        iv_head.setTag(url_head);
        if ((url_head == null) || url_head.equals("")) {
            iv_head.setImageDrawable(mHeadDefaultBitmapDrawable);
            Logger.d(TAG, "<<<==显示默认头像==>>>");
        } else {
            // 显示图片
            mImageLoader.bindBitmap(url_head, iv_head, ICON_PIX, ICON_PIX,
                    isGridViewIdle, mHeadDefaultBitmapDrawable);
        }

        // When logged in, the like box is bound through checkboxLoader with the file_id as key and
        // tag, the record's up_count as starting text and the phone number; when logged out it
        // just shows up_count with the static appreciate icon.
        if (mApplication.isLogin) {
            // 点赞
            cBox.setTag(file_id_new);
            checkboxLoader.bind(fileRecord.getFile_id(), cBox,
                    String.valueOf(fileRecord.getUp_count()),
                    mApplication.getPhoneNum(), isGridViewIdle);
        } else {
            holder.cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
            holder.cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
        }
        // Both listeners are set again on every bind so a recycled row acts on the record now
        // shown in it; each closure captures this position's fileRecord and cBox.
        holder.cb_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Logger.d(TAG, "<<<==onClick share==>>>" + position);
                // Sharing only goes ahead when getConnFlag() returns 2; any other value shows the
                // network_not_connect toast.
                if (NetworkUtil.getConnFlag() != 2) {
                    mApplication.showToast(context.getResources().getString(
                            R.string.network_not_connect));
                    return;
                }
                ShareUtil.showShare(context, fileRecord);
            }
        });
        holder.cb_appreciate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Logger.d(TAG, "<<<==onClick appreciate==>>>" + position);
                // cBox is passed so updateAppreciate works on the same box the user tapped.
                mApplication.updateAppreciate(context, fileRecord.getFile_id(),
                        cBox);
            }
        });
        return convertView;
    }

    private ImageLoader mImageLoader;
    private CheckboxLoader checkboxLoader;
    private Drawable mDefaultBitmapDrawable;
    private Drawable mHeadDefaultBitmapDrawable;

    private String failStr;
    private String bolckedStr;
    private String encodingStr;
    private String inreviewStr;
    private String normalStr;

    /**
     * State values from the server, the same text as the literals getView compares against.
     */
    private final String NORMAL = "normal";// 正常
    private final String FAIL = "fail";// 转码失败
    private final String BLOCKED = "blocked";// 封禁
    private final String INREVIEW = "in_review";// 待审核
    private final String ENCODING = "encoding";// 转码中

    private Drawable appreciate_dra;
}
