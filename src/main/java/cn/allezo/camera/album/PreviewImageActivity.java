/*
 * Shows the pictures from the list handed over through BaseApplication in a ViewPager of zoomable
 * pages, starting at the position given in the intent. The pager adapter decodes a page's bitmap
 * when the page is created and, as pages become current, keeps mPosition, mPicPath and the file
 * name text in step with the page shown. The edit menu offers an orientation switch, sharing
 * through OnekeyShare, and deleting the current file, after which the pages are rebuilt. Back, by
 * button or key, starts PictrueManageActivity again, which reads the directory again.
 */
package cn.allezo.camera.album;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.ZoomImageView;
import cn.allezo.camera.device.util.BitmapUtil;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.ActionSheetDialog;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.io.File;
import java.util.List;

public class PreviewImageActivity extends BaseActivity{
	
	private BaseApplication mApplication;
	private List<FileEntity> mItems;
	private ViewPager mViewPager;
	private TextView mTvFileName;
	private ImageView mBack;
	private TextView mTvFileEditor;
	private int mScrrenHeight;
	private int mScreenWidth;
	private boolean isPortrait;
	/**
	 * Index of the shown page in mItems; starts from the intent extra (0 if absent) and then
	 * follows setPrimaryItem.
	 */
	private int mPosition;
	private String mPicPath = "";
	private ViewPagerAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview_image);
		mApplication = BaseApplication.getInstance();
		Intent intent = getIntent();
		if( intent != null ){
			mPosition = intent.getIntExtra("position", 0);
		}
		// The list the grid stored with setFileList before starting this activity.
		mItems = mApplication.getFileList();
		
		mViewPager = (ViewPager)findViewById(R.id.pictrue_preview);
		mTvFileName = (TextView)findViewById(R.id.tv_file_name);
		mTvFileEditor = (TextView)findViewById(R.id.tv_file_editor);
		mTvFileEditor.setOnClickListener(new EditorFileOnClick());
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
		// Without items no adapter is set, and the name text and mPicPath keep their initial
		// values.
		if( mItems != null && mItems.size() > 0 ){
			mAdapter = new ViewPagerAdapter();
			mViewPager.setAdapter(mAdapter);
			mViewPager.setCurrentItem( mPosition );
			mTvFileName.setText( mItems.get(mPosition).getName() );
			mPicPath = mItems.get(mPosition).getFilepath();
		}
	
		mScreenWidth = ScreenUtil.ScreenWidth(this);
		mScrrenHeight = ScreenUtil.ScreenHeight(this);
		// Computed once here; FullScreenSwitch receives it to request the other orientation.
		isPortrait = ( mScrrenHeight > mScreenWidth )? true : false;		
	}
	
	/**
	 * true requests landscape and false portrait; since it is called with isPortrait, a portrait
	 * screen goes to landscape and a landscape one to portrait.
	 */
	private void FullScreenSwitch(boolean flag){
		if( flag ){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
		}
	}
	
	class ViewPagerAdapter extends PagerAdapter{
		@Override
		public Object instantiateItem(View container, int position) {
			// Decoded through BitmapUtil with a size limit; if that returns null, a placeholder
			// drawable is shown instead.
			Bitmap bitmap = BitmapUtil.decodeSampledBitmapFromResource(mItems.get(position).getFilepath(), 1080);
			if( bitmap == null ){
				bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pre_view_no_photo); 
			}
			// Each page is a new ZoomImageView, added to the container and returned as the page
			// key, which isViewFromObject compares by identity.
			ZoomImageView imageView = new ZoomImageView(PreviewImageActivity.this);
			imageView.setImageBitmap(bitmap);
			((ViewGroup) container).addView(imageView);
			return imageView;
		}
		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// ViewPager calls this for the current page, also repeatedly, so the title and path
			// always match the visible page.
			mTvFileName.setText( mItems.get(position).getName() ); 
			mPicPath = mItems.get(position).getFilepath();
			// share and delete act on the page that is shown
			mPosition = position;
		}
		@Override
		public int getItemPosition(Object object){  
            return POSITION_NONE;  
        }  
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	class BackOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Starts a new grid, since the grid finished itself when it opened this preview.
			startActivity(new Intent( PreviewImageActivity.this, PictrueManageActivity.class ));
			finish();
		}
	}
	
	class EditorFileOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			new ActionSheetDialog(PreviewImageActivity.this)
				.builder()
				.setCancelable(false)
				.setCanceledOnTouchOutside(false)
				.addSheetItem(	getString(R.string.preview_switch), ActionSheetDialog.SheetItemColor.Gray,
							new ActionSheetDialog.OnSheetItemClickListener() {
								@Override
								public void onClick(int which) {
									FullScreenSwitch(isPortrait);
								}
				 })
				.addSheetItem(	getString(R.string.share), ActionSheetDialog.SheetItemColor.Gray,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {	
								// Shares the page that is shown, through mPosition.
								String shareurl = mItems.get(mPosition).getFilepath();
								String name = mItems.get(mPosition).getName();
								showShare( shareurl, name );
							}
				 })
				.addSheetItem(	getString(R.string.delete), ActionSheetDialog.SheetItemColor.Gray,
						new ActionSheetDialog.OnSheetItemClickListener() {
							@Override
							public void onClick(int which) {
								ShowMessageDialog(PreviewImageActivity.this, getString(R.string.mine_prompt), getString(R.string.mine_isdelete),
										getString(R.string.ok), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
											@Override
											public void onMessageCallBackOK() {
												// The entry is removed only when the file exists at
												// the moment of confirming.
												String pic_path = mItems.get(mPosition).getFilepath();
												File file = new File(pic_path);
												if( file.exists() ){
													file.delete();
													// Later entries move down one, e.g. removing index 2
													// of 5 leaves 4 and the picture that was at 3 is now
													// at 2.
													mItems.remove(mPosition);
													// Deleting the last picture closes the preview
													// without starting the grid.
													if( mItems.size() == 0 ){
														finish();
														return;
													}
													mAdapter.notifyDataSetChanged();
												}
											}
											@Override
											public void onMessageCallBackNO() {	
											}
								});
							}
				 }).show();
		}	
	}
	
	/** 显示分享 **/
	private void showShare(final String videoThumbnail,String fileName) {
		OnekeyShare oks = new OnekeyShare();
		// The callback adjusts the share parameters per platform. QQ and other platforms get the
		// image path. Wechat also gets a title and the image share type.
		oks.disableSSOWhenAuthorize(); 
		oks.setShareContentCustomizeCallback(new ShareContentCustomizeCallback() {	
			@Override
			public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
				if ( platform.getName().equals(QQ.NAME) ) {
					paramsToShare.setImagePath(videoThumbnail);			
				}else if ( SinaWeibo.NAME.equals(platform.getName()) ) {
					paramsToShare.setImagePath(videoThumbnail);
				}else if ( Wechat.NAME.equals(platform.getName())) {
					paramsToShare.setTitle(getString(R.string.share));
					paramsToShare.setImagePath(videoThumbnail);
					paramsToShare.setShareType(Platform.SHARE_IMAGE);
				}else{
					paramsToShare.setImagePath(videoThumbnail);
				}	
			}
		});
		oks.show(PreviewImageActivity.this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same as the back button: it starts the grid again and finishes
		// this activity.
		if( KeyEvent.KEYCODE_BACK == keyCode ){
			startActivity(new Intent( PreviewImageActivity.this, PictrueManageActivity.class ));
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
