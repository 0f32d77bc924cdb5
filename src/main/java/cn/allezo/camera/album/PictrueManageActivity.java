/*
 * Lists the pictures in the application's picture directory in a grid grouped under date headers,
 * opens one in PreviewImageActivity on a tap, and lets the user select and delete several.
 * getPicThumbnail reads the directory once in onCreate, parses each name's timestamp, sorts the
 * entries and gives one section number to each distinct date for the sticky headers. The options
 * text toggles EditorMode; while it is on, taps flip each FileEntity's select flag instead of
 * opening the preview, and the bottom menu offers select all and delete. Deletion runs on
 * DeleteThread, which reports back through mHandler so that mItems and the views change on the UI
 * thread.
 */
package cn.allezo.camera.album;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.album.view.StickyGridHeadersGridView;
import cn.allezo.camera.device.util.ScreenUtil;
import cn.allezo.camera.utils.DialogStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PictrueManageActivity extends BaseActivity{
	
	/** title **/
	private TextView mTitle;
	private TextView mOptions;
	private ImageView mBack;
	private BaseApplication mApplication;
	/**
	 * List shared by the adapter, the selection helpers and the delete thread; each entry's select
	 * flag is the whole selection state.
	 */
	private List<FileEntity> mItems = new ArrayList<FileEntity>();
	private StickyGridHeadersGridView mGridView;
	private TextView mTvNoneData;
	private FileManageAdapter mAdapter;
	/**
	 * Maps a date string to its section number, filled in sorted list order.
	 */
	private Map<String, Integer> sectionMap = new HashMap<String, Integer>();
	/**
	 * Next section number to hand out; static, so one counter is shared by every instance of this
	 * activity.
	 */
	private static int section = 1;
	private LinearLayout ll_bottom_menu;
	private TextView tv_delete;
	private LinearLayout ll_delete;
	private TextView tv_checkall;
	private LinearLayout ll_checkall;
	/**
	 * True while the grid is in selection mode; decides what an item tap does.
	 */
	private boolean EditorMode;
	private DialogStyle mDialogStyle = null;
	private ProgressBar mProgressBar;
	private TextView tv_progress_num;
	private LinearLayout ll_cancel;
	/**
	 * Volatile because DeleteThread reads it between files while the dialog's cancel button sets
	 * it on the UI thread.
	 */
	private volatile boolean mDeleteCanceled;	//删除进度框里点了取消
	
	/**
	 * Created on the main thread, so DeleteThread posts here to touch views. what 0 moves the
	 * progress bar to arg1; what 1 takes the deleted entries (obj) out of the list, closes the
	 * dialog and leaves edit mode.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			switch (msg.what) {
		
			case 0:
				mProgressBar.setProgress(msg.arg1);
				break;
			case 1:
				mItems.removeAll((List<?>) msg.obj);	//列表只在UI线程里改
				mDialogStyle.dismiss();
				ShowDeleteWidget(false);
				EditorMode = false;
				break;
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_manage);
		mApplication = BaseApplication.getInstance();
		initView();
		// Needs initView first, because getPicThumbnail sets the adapter on mGridView and may show
		// mTvNoneData.
		getPicThumbnail();
	}
	
	private void initView(){
		mTitle = (TextView)findViewById(R.id.file_manage_titile);
		mTitle.setText(getString(R.string.native_pic));
		
		mGridView = (StickyGridHeadersGridView)findViewById(R.id.image_manage_list);
		mGridView.setOnItemClickListener(new PicGridItemOnClick());
		mTvNoneData = (TextView)findViewById(R.id.tv_none_data);
		
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(new BackOnClick());
        
        ll_bottom_menu = (LinearLayout)findViewById(R.id.ll_bottom_menu);
        tv_delete = (TextView)findViewById(R.id.tv_delete);
        tv_checkall = (TextView)findViewById(R.id.tv_checkall);
        
        ll_delete = (LinearLayout)findViewById(R.id.ll_delete);
        ll_delete.setOnClickListener(new DeleteOnClick());
        
        ll_checkall = (LinearLayout)findViewById(R.id.ll_checkall);
        ll_checkall.setOnClickListener(new CheckAllOnClick());
        
        mOptions = (TextView)findViewById(R.id.tv_options);
        mOptions.setOnClickListener(new SelectOnClick());
        
	}
		
	class BackOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	
	class PicGridItemOnClick implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if( EditorMode ){	//编辑模式
				// The adapter's ViewHolder is changed directly, so only the tapped cell is
				// redrawn, without notifyDataSetChanged.
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder)view.getTag();
					if(mItems.get(position).isSelect()){
						holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_not_select);
						holder.mIcon.setColorFilter(null);
						mItems.get(position).setSelect(false);
						// The delete label follows whether any entry is still selected, not just
						// the tapped one.
						if( isSelectItem() == true ){
							ChageDeleteTextColor(true);
						}else{
							ChageDeleteTextColor(false);
						}
					}else{
						holder.iv_icon_select.setBackgroundResource(R.drawable.icon_item_select);
						holder.mIcon.setColorFilter(Color.parseColor("#77000000"));
						mItems.get(position).setSelect(true);
						if( isSelectItem() == true ){
							ChageDeleteTextColor(true);
						}else{
							ChageDeleteTextColor(false);
						}
					}
					// Updates the select-all label, e.g. selecting the last unselected item
					// switches it to cancel-all.
					ChageAllSelectShow();
			}else{	//非编辑模式
				// The preview reads this list back from the application and opens the page at
				// position; this activity finishes, and the preview starts a new one on back.
				mApplication.setFileList(mItems);
				Intent intent = new Intent();
				intent.putExtra("position", position);
				intent.setClass(PictrueManageActivity.this, PreviewImageActivity.class);
				startActivity(intent);
				finish();	
			}
		}
	}
	
	class CheckAllOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// If every item is selected, all are cleared; otherwise, including when only some are
			// selected, all become selected.
			if( IsAllSelect() ){
				setAllSelect(false);
			}else{
				setAllSelect(true);
			}
			// Redraws every cell, since the change also touches items that are off screen.
			mAdapter.notifyDataSetChanged();
			ChageAllSelectShow();
		}
	}
	
	class DeleteOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// With nothing selected only a toast is shown, no dialog.
			if( !isSelectItem() ){
				Toast.makeText(PictrueManageActivity.this, getString(R.string.not_select), Toast.LENGTH_SHORT).show();
				return;
			}
			ShowMessageDialog(PictrueManageActivity.this, getString(R.string.mine_prompt), getString(R.string.mine_isdelete),
					getString(R.string.ok), getString(R.string.cancel), new BaseApplication.MessageCallBack() {
				@Override
				public void onMessageCallBackOK() {
					// DeleteThread's constructor opens the progress dialog on the UI thread before
					// run starts.
					new DeleteThread().start();
				}
				@Override
				public void onMessageCallBackNO() {	
				}
			});
		}
	}
	
	class SelectOnClick implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// With no pictures, edit mode never turns on.
			if( mItems == null || mItems.size() == 0 ){
				return;
			}
			EditorMode = !EditorMode;
			if(EditorMode){
				ShowDeleteWidget(true);
			}else{
				ShowDeleteWidget(false);
			}
		}
	}
		
	/**
	 * True when at least one entry is selected; false for an empty list.
	 */
	private boolean isSelectItem(){
		boolean isSelect = false;
		if( mItems != null && mItems.size() != 0 ){
			for( int i = 0 ; i < mItems.size() ; i++ ){
				if( mItems.get(i).isSelect() ){
					isSelect = true;
				}
			}
		}
		return isSelect;
	}
	
	/**
	 * Shows or hides the bottom menu and switches the adapter's mode; hiding also clears every
	 * select flag, so the next edit session starts with nothing selected.
	 */
	private void ShowDeleteWidget(boolean show){
		ll_bottom_menu.setVisibility( show?View.VISIBLE:View.GONE );
		mOptions.setText( show? getString(R.string.mine_cancel):getString( R.string.mine_select) );
		tv_checkall.setText( R.string.check_all );
		mAdapter.SetEditorModel( show );
		mAdapter.notifyDataSetChanged();
		if( !show ){
			if( mItems != null || mItems.size() != 0 ){
				for( int i = 0 ; i < mItems.size() ; i++ ){
					mItems.get(i).setSelect(false);
				}
			}
			ChageDeleteTextColor( false );
		}
	}
	
	private void ChageDeleteTextColor(boolean enable){

	}
	
	private void ShowNoneDataText(boolean show){
		mTvNoneData.setVisibility(show ? View.VISIBLE : View.GONE ); 
	}
	
	/**
	 * Expects the picture directory to exist (listFiles returns null otherwise). Each file name
	 * must have a dot with at least 14 digits before it. For example, "12345678901234.jpg" gives
	 * date "1234年56月78日" and time "90:12:34". Other files are skipped.
	 */
	private void getPicThumbnail(){
		File dir = new File(mApplication.getPicDir());
		File[] files = dir.listFiles();
		for( File file : files ){
			FileEntity entity = new FileEntity();
			String filepath = file.getPath();
			String filename = file.getName();		
			// indexOf gives -1 for a name with no dot, which is also below 14, so such files are
			// skipped too.
			if( filename.indexOf(".") < 14 ){	//不是 yyyyMMddHHmmss 开头的文件名
				continue;
			}
			String date = filename.substring(0, filename.indexOf(".") ).substring(0, 4) + "年" +		//年
						  filename.substring(0, filename.indexOf(".") ).substring(4, 6) + "月" +		//月
						  filename.substring(0, filename.indexOf(".") ).substring(6, 8) + "日";		//日
			String hour = filename.substring(0, filename.indexOf(".") ).substring(8, 10);				//时
			String minute = filename.substring(0, filename.indexOf(".") ).substring(10, 12);			//分
			String second = filename.substring(0, filename.indexOf(".") ).substring(12, 14);			//秒
			String formatTime = hour + ":" + minute + ":" + second;
			entity.setFileTime( formatTime );				//文件创建时间
			entity.setDate(date);							//文件创建日期
			// For example "1234年56月78日-90:12:34".
			entity.setDateSequence( date + "-" + formatTime );
			entity.setName( filename );
			entity.setFilepath( filepath );
			mItems.add(entity);	
		}
		// FileEntity serves as the comparator; sections are given after sorting so that entries of
		// one date share a number in list order.
		Collections.sort(mItems, new FileEntity());
		ListIterator<FileEntity> imList = mItems.listIterator();                               
		while( imList.hasNext() ){
			FileEntity entity = imList.next();
			String date = entity.getDate();
			// The first entry of a date takes the next number and later ones reuse it, e.g. dates
			// D1, D1, D2 with section at 1 give sections 1, 1, 2.
			if( !sectionMap.containsKey(date) ){
				entity.setSection(section);
				sectionMap.put(date, section);
				section++;
			}else{
				entity.setSection( sectionMap.get(date));
			}
		}
		mAdapter = new FileManageAdapter(this, mItems, ScreenUtil.ScreenWidth(this), ScreenUtil.ScreenHeight(this),mGridView);
		mGridView.setAdapter(mAdapter);	
		// The adapter is set even on an empty list; the empty-state text is shown in addition.
		if( mItems.size() == 0 ){
			ShowNoneDataText(true);
		}
	}
	
	/**
	 * Builds and shows the delete progress dialog; it touches views, so it runs on the UI thread
	 * from DeleteThread's constructor.
	 */
	private void initProgressDialog(){
		View view = getLayoutInflater().inflate( R.layout.progress_dialog, null);
		mDialogStyle = new DialogStyle( this, 0, 0, view, R.style.dialog_style );
		// Returning false leaves every key, back included, to the dialog's default handling.
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mProgressBar = (ProgressBar)mDialogStyle.findViewById(R.id.mProgressBar);
		ll_cancel = (LinearLayout)mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes at once; DeleteThread sees the flag before its next item,
				// stops, and still posts what 1 with the files deleted so far.
				mDeleteCanceled = true;
				mDialogStyle.dismiss();
			}
		} );
		TextView tv_message = (TextView)mDialogStyle.findViewById(R.id.tv_message);
		tv_message.setText("正在删除文件...");
		tv_progress_num = (TextView)mDialogStyle.findViewById(R.id.tv_progress_num);
		// Only the bar is shown; the numeric count stays hidden.
		tv_progress_num.setVisibility( View.GONE );
		mDialogStyle.show();
	}
	
	class DeleteThread extends Thread{
		DeleteThread(){
			// Reset so that a cancel from an earlier run does not stop this one.
			mDeleteCanceled = false;
			initProgressDialog();
		}
		@Override
		public void run() {
			int num = 0 ;
			List<FileEntity> deleted = new ArrayList<FileEntity>();
			if( mItems != null && mItems.size() > 0 ){
				// Stops before the next item once cancel is pressed; a deletion already under way
				// still finishes.
				for( int i = 0 ; i < mItems.size() && !mDeleteCanceled ; i++ ){
					if( mItems.get(i).isSelect() == true ){
						if( deleteFileByUrl( mItems.get(i).getFilepath() ) ){
							// The adapter reads mItems on the UI thread, so the entry is removed
							// there (what 1). An entry whose file could not be deleted stays in
							// the list.
							deleted.add(mItems.get(i));
						}
						// One progress post per selected item, whether or not its file was
						// deleted; arg1 is the count before this item, so the first post sends 0.
						Message msg = Message.obtain();
						msg.what = 0 ;
						msg.arg1 = num ;
						mHandler.sendMessage(msg);
						num++ ;
					}
				}
				// Also sent after a cancel, so the list and edit mode reflect what was actually
				// deleted.
				mHandler.obtainMessage(1, deleted).sendToTarget();
			}
		}
	}
	
	/**
	 * True only if the file existed and File.delete succeeded; a missing file gives false, so its
	 * entry stays in the list.
	 */
	public static boolean deleteFileByUrl(final String url) {
		boolean deleteFlag = false;
		File file = new File(url);
		if (file.exists()) {
			if (file.delete()) {
				deleteFlag = true;
			} else {
				deleteFlag = false;
			}
		}
		return deleteFlag;
	}
	
	/**
	 * True only for a non-empty list in which every entry is selected; returns false at the first
	 * unselected entry.
	 */
	private boolean IsAllSelect(){
		boolean isAllSelect = false;
		if( mItems != null && mItems.size() != 0 ){
			for( int i = 0 ; i < mItems.size() ; i++  ){
				if( mItems.get(i).isSelect() == false ){
					return false;
				}else{
					isAllSelect = true;
				}
			}
		}
		return isAllSelect;
	}
	
	private void setAllSelect(boolean flag){
		if( mItems != null && mItems.size() != 0 ){
			for( int i = 0 ; i < mItems.size() ; i++  ){
				mItems.get(i).setSelect( flag );
			}
		}
	}
	
	/**
	 * The label reads cancel-all when everything is selected and select-all otherwise.
	 */
	private void ChageAllSelectShow(){
		if( IsAllSelect() ){
			tv_checkall.setText( R.string.cancel_check_all );
		}else{
			tv_checkall.setText( R.string.check_all );
		}
	}
	
}
