/*
 * Turns a list of FileReview comments into item_comment rows showing a user name, elapsed time,
 * comment text and head image. Callers append data with addItem and empty it with clearAllItem.
 * getView reads the same list by position, so the count, the items and the rows stay in step. Rows
 * are recycled through a ViewHolder kept in the view tag, and head images are requested from the
 * application's shared ImageLoader.
 */
package cn.allezo.camera.carshare.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.TimeFormat;
import cn.allezo.camera.utils.ValidatorTool;

import java.util.ArrayList;
import java.util.List;

public class CommentAdapter extends BaseAdapter{
	private final String TAG = CommentAdapter.class.getSimpleName();
	private List<FileReview> fileReviews = new ArrayList<FileReview>();
	private Context context;
	/**
	 * Public so the owning view can change it; getView reads it on every bind and passes it to
	 * bindBitmap.
	 */
	public boolean isGridViewIdle = true;
	private ImageLoader mImageLoader;
	private Drawable mHeadDefaultBitmapDrawable;
	private final int ICON_PIX = 30;


	public CommentAdapter(Activity context) {
		this.context = context;
		this.mImageLoader = BaseApplication.getInstance().getLoader();
		mHeadDefaultBitmapDrawable = this.context.getResources().getDrawable(R.drawable.default_head_icon);
	}
	
	@Override
	public int getCount() {
		return fileReviews.size();
	}
	
	@Override
	public Object getItem(int position) {
		return fileReviews.get(position);
	}
	
	/**
	 * Appends without notifying, so the caller must call notifyDataSetChanged afterwards or the
	 * list keeps showing the old count.
	 */
	public void addItem(List<FileReview> fileReviews) {
		this.fileReviews.addAll(fileReviews);
	}
	
	public void clearAllItem() {
		this.fileReviews.clear();
		this.notifyDataSetChanged();
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
			
		Logger.d(TAG, "<<<==getView==>>>");
		ViewHolder holder = null;
		final FileReview fileReview = fileReviews.get(position);
		
		// A null convertView means there is no recycled row, so the layout is inflated and its
		// children are looked up once and stored in a ViewHolder; recycled rows get that holder
		// back from the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_comment, parent, false);
			holder = new ViewHolder();
			
			holder.iv_head = (ImageView) convertView.findViewById(R.id.iv_head);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_comment = (TextView) convertView.findViewById(R.id.tv_comment);
			holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileReview.getUser_name()));
		holder.tv_date.setText(TimeFormat.getTimeElapse(fileReview.getDate()));
		holder.tv_comment.setText(fileReview.getContent());
		ImageView iv = holder.iv_head;
		String currentUrl = fileReview.getUser_image();

		// The tag is set to this row's URL before the loader call, so a recycled view's tag names
		// the row it now shows rather than its previous one.
		iv.setTag(currentUrl);
		mImageLoader.bindBitmap(currentUrl, iv, ICON_PIX, ICON_PIX, isGridViewIdle, mHeadDefaultBitmapDrawable);
		

		
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id refers to a different item once the list is
		// cleared and refilled.
		return position;
	}
	
	class ViewHolder {
		ImageView iv_head;	
		TextView tv_nick,tv_comment,tv_date;
	}
}
