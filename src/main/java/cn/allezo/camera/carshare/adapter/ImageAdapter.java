/*
 * Turns FileRecord shares into item_carshare rows with a sized main image, a head icon, a
 * description and look, comment, appreciate and share checkboxes. Data enters through addItem and
 * leaves through clearAllItem, and getView binds each row from that list. Comment and look counts
 * come from the application's caches when these hold a value, and from the record otherwise.
 * Images go through the shared ImageLoader, and appreciate state goes through a CheckboxLoader
 * built from the context. Share and appreciate clicks are routed to ShareUtil and
 * BaseApplication.updateAppreciate.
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

public class ImageAdapter extends BaseAdapter {
	private final String TAG = ImageAdapter.class.getSimpleName();
	private List<FileRecord> fileRecords;
	private Context context;
	public boolean isGridViewIdle = true;
	private int mImageWidth,mImageHeight;
	private Drawable mDefaultBitmapDrawable,mHeadDefaultBitmapDrawable;
	private ImageLoader mImageLoader;
	private CheckboxLoader checkboxLoader;
	/**
	 * The head icon size is applied both to the head view's layout params and as the bindBitmap
	 * target size.
	 */
	private final int ICON_PIX = 85;
	private BaseApplication mApplication;
	private Drawable appreciate_dra;
	
	
	public ImageAdapter(FragmentActivity context,int imageWidth,int imageHeight) {
		this.context = context;
		fileRecords = new ArrayList<FileRecord>();
		this.mImageWidth = imageWidth;
		this.mImageHeight = imageHeight;
		this.mImageLoader = BaseApplication.getInstance().getLoader();
		this.checkboxLoader = CheckboxLoader.build(this.context);
		mDefaultBitmapDrawable = this.context.getResources().getDrawable(R.drawable.image_default);
		mHeadDefaultBitmapDrawable = this.context.getResources().getDrawable(R.drawable.default_head_icon);
		mApplication = BaseApplication.getInstance();
		appreciate_dra = this.context.getResources().getDrawable(R.drawable.appreciate);
		// The bounds are needed because setCompoundDrawables, unlike its intrinsic-bounds variant,
		// draws with the drawable's own bounds, which would otherwise be empty and leave the icon
		// invisible.
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
	}
	
	@Override
	public int getCount() {
		return fileRecords.size();
	}
	
	@Override
	public Object getItem(int position) {
		return fileRecords.get(position);
	}
	
	/**
	 * Appends without notifying; call notifyDataSetChanged afterwards so the list picks up the new
	 * count.
	 */
	public void addItem(List<FileRecord> fileRecords) {
		this.fileRecords.addAll(fileRecords);
	}
	
	public void clearAllItem() {
		this.fileRecords.clear();
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		Logger.d(TAG, "<<<==getView==>>>");
		ViewHolder holder;
		View view;
		final FileRecord fileRecord = fileRecords.get(position);
		// The image and icon sizes are set only at inflation, because a recycled view keeps the
		// layout params applied here.
		if (convertView == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.item_carshare, parent, false);
			holder = new ViewHolder();
			holder.iv_head = (ImageView) view.findViewById(R.id.headIcon);
			holder.tv_nick = (TextView) view.findViewById(R.id.nick);
			holder.tv_date = (TextView) view.findViewById(R.id.date);
			holder.iv_image = (ImageView) view.findViewById(R.id.iv_image);
			holder.tv_description = (TextView) view.findViewById(R.id.describe);
			holder.cb_look = (CheckBox) view.findViewById(R.id.cb_look);
			holder.cb_appreciate = (CheckBox) view.findViewById(R.id.cb_appreciate);
			holder.cb_comment = (CheckBox) view.findViewById(R.id.cb_comment);
			holder.cb_share = (CheckBox) view.findViewById(R.id.cb_share);
			// set the image view width and height
			ViewGroup.LayoutParams layoutParams = holder.iv_image.getLayoutParams();
			layoutParams.width = mImageWidth;
			layoutParams.height = mImageHeight;
			holder.iv_image.setLayoutParams(layoutParams);
			// set the head icon width and height
			ViewGroup.LayoutParams headParams = holder.iv_head.getLayoutParams();
			headParams.width = ICON_PIX;
			headParams.height = ICON_PIX;
			holder.iv_head.setLayoutParams(headParams);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}

		holder.tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
		holder.tv_date.setText(fileRecord.getDate());
		String description = fileRecord.getDescription();
		// A null or empty description falls back to the to_look_my_share string resource.
		if(description == null || description.equals("")){
			description = context.getResources().getString(R.string.to_look_my_share);
		}
		holder.tv_description.setText(description);
		String fid = fileRecord.getFile_id();
		// An empty cache string means no cached value for this file id, so the record's
		// comment_count is shown; any other cached string replaces it. The look count below
		// follows the same rule, using getLookCach and play_num.
		String comment_cache = mApplication.getPublichCach(fid);
		if(comment_cache.equals("")){
			holder.cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
		}else{
			holder.cb_comment.setText(comment_cache);
		}
		String look_cache = mApplication.getLookCach(fid);
		if(look_cache.equals("")){
			holder.cb_look.setText(fileRecord.getPlay_num());
		}else{
			holder.cb_look.setText(look_cache);
		}
		// url_thumb
        ImageView iv = holder.iv_image;
        ImageView iv_head = holder.iv_head;
        CheckBox cb_appreciate = holder.cb_appreciate;
        
		String previousUrl = (String) iv.getTag();
		String currentUrl = fileRecord.getUrl();
		// url_head
		String previousUrl_head = (String) iv_head.getTag();
		String currentUrl_head = fileRecord.getUser_image();
		Logger.d(TAG, "url_head is:" + currentUrl_head);
		
		String previousFid = (String) cb_appreciate.getTag();
		String currentFid = fileRecord.getFile_id();
		
		
		// bind image data
		iv.setTag(currentUrl);
		// The URL tag set just above is in place before the loader runs, so the view is marked
		// with this row's image even when it was recycled from another row.
		mImageLoader.bindBitmap(currentUrl, iv, mImageWidth, mImageHeight, isGridViewIdle, mDefaultBitmapDrawable);
		
		// bind head portrait data
		iv_head.setTag(currentUrl_head);
		// A null or empty head URL skips the loader and shows the default head drawable directly;
		// the tag is still updated first.
		if(currentUrl_head == null || currentUrl_head.equals("")){
			// set default head portrait data
			iv_head.setImageDrawable(mHeadDefaultBitmapDrawable);
			Logger.d(TAG, "<<<==显示默认头像==>>>");
		}else{
			mImageLoader.bindBitmap(currentUrl_head, iv_head, ICON_PIX, ICON_PIX, isGridViewIdle, mHeadDefaultBitmapDrawable);
		}
		
		// bind checkbox data for appreciate num
		if(mApplication.isLogin){

			// When logged in, the file id becomes the checkbox tag and the CheckboxLoader receives
			// the id, the up count as text, the phone number and the idle flag. When logged out,
			// the else branch writes the up count and the appreciate drawable straight onto the
			// checkbox.
			cb_appreciate.setTag(currentFid);
			checkboxLoader.bind(fileRecord.getFile_id(), cb_appreciate, String.valueOf(fileRecord.getUp_count()), mApplication.getPhoneNum(), isGridViewIdle);		
		
		}else{
			holder.cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));		
			holder.cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
			
		}
		// Listeners are replaced on every bind, so a recycled row acts on the record at this
		// position and not the one it was first built for.
		holder.cb_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "<<<==onClick share==>>>" + position);

				// Any connection flag other than 2 shows the network_not_connect toast and returns
				// before sharing.
				if (NetworkUtil.getConnFlag() != 2) {
					mApplication.showToast(context.getResources().getString(R.string.network_not_connect));
					return;
				}

				ShareUtil.showShare(context, fileRecord);
			}
		});
		// A final copy lets the anonymous listener capture it; updateAppreciate receives this
		// checkbox together with the context and the file id.
		final CheckBox cBox = holder.cb_appreciate;
		holder.cb_appreciate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(TAG, "<<<==onClick appreciate==>>>" + position);
				mApplication.updateAppreciate(context,fileRecord.getFile_id(),cBox);				
			}
		});
		return view;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	class ViewHolder {
		ImageView iv_head,iv_image;	
		TextView tv_nick,tv_date,tv_description;
		CheckBox cb_look;
		CheckBox cb_appreciate;
		CheckBox cb_comment;
		CheckBox cb_share;
	}
}
