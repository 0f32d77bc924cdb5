/*
 * Shows one shared video record passed in the Intent under "fileRecord": the poster's details, the
 * view, like and comment counters, an embedded player and a paged comment list. Background threads
 * call WebwerviceClient to fetch a comment page, post a comment or bump the play count. They hand
 * results back through two Handlers or runOnUiThread, where the adapter and counters are updated.
 * The field page is shared by pull-down refresh, load-more and the loading thread: refresh resets
 * it to 0, each fetch increments it before requesting, and a failed fetch steps it back. onCreate
 * must build basePlayerManager, because the back arrow and the lifecycle, key, back and
 * configuration callbacks all forward to it.
 */
package cn.allezo.camera.carshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.adapter.CommentAdapter;
import cn.allezo.camera.carshare.loader.CheckboxLoader;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.base.YoukuBasePlayerManager;
import cn.allezo.camera.youku.player.base.YoukuPlayer;
import cn.allezo.camera.youku.player.base.YoukuPlayerView;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

/**
 * 视频详情界面
 */
public class VideoDetailsActivity extends Activity  implements ZrcListView.OnScrollListener, CompoundButton.OnCheckedChangeListener{
	private final String TAG = VideoDetailsActivity.class.getSimpleName();
	private ZrcListView listView;
	private ImageView iv_back, iv_head;
	private TextView tv_nick, tv_date, tv_describe;
	private CheckBox cb_look, cb_appreciate,cb_comment,cb_share;
	
	private CommentAdapter adapter;
	private FileRecord fileRecord;
	private WebwerviceClient client = new WebwerviceClient();
	/**
	 * Message code for loadCommentHandler only; it shares the value 1 with SUCCESS_COMMENT, but
	 * that code goes to the other handler, so the two never collide.
	 */
	private final int LOAD_INFO_OVER = 1;
	private InputMethodManager inputMethodManager;
	private CommentPopupWindow popupWindow;
	//头像像素
	private final int ICON_PIX=60;
	//一次加载多少条
	private final int LOAD_COUNT = 10;
	//分页索引
	private int page = 0;
	/**
	 * Set from the "total" field of each reply; load-more stops once page*LOAD_COUNT >= total,
	 * e.g. total 25 stops after page 3 because 30 >= 25.
	 */
	private int total;//总数
	//评论结果
	private final int SUCCESS_COMMENT = 1;
	private final int FAILURE_COMMENT = 0;
	private final int FORBID_COMMENT = 2;
	private final int ILLEGAL_COMMENT = 3;
	//点赞图标
	private Drawable appreciate_dra;
	private BaseApplication mappApplication;
	private YoukuBasePlayerManager basePlayerManager;
	private YoukuPlayer youkuPlayer;
	private YoukuPlayerView mYoukuPlayerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_viddetails);	
		Logger.d(TAG, "<<<==onCreate==>>>");  
		mappApplication = BaseApplication.getInstance(); 
		// Order matters: initView finds the views that initData fills, initData reads
		// mappApplication set just above, and initYouKu creates basePlayerManager, which the back
		// arrow and lifecycle callbacks use.
		initView();
		initData();
		initYouKu();
		// The first comment page is fetched only when the connection flag is 2; otherwise the list
		// stays empty until a pull-down refresh.
		if(NetworkUtil.getConnFlag()==2){ 
		    new Thread(loadCommentInfoRunnable).start();
		}
		popupWindow = new CommentPopupWindow(this);
	}
	
	private void initView() {
		iv_head= (ImageView) findViewById(R.id.headIcon);
		tv_nick = (TextView) findViewById(R.id.nick);
		tv_date = (TextView) findViewById(R.id.date);
		tv_describe = (TextView) findViewById(R.id.describe);
		listView = (ZrcListView) findViewById(R.id.listView);
		cb_look = (CheckBox) findViewById(R.id.cb_look);
		cb_appreciate = (CheckBox) findViewById(R.id.cb_appreciate);
		cb_comment = (CheckBox) findViewById(R.id.cb_comment);
		cb_share = (CheckBox) findViewById(R.id.cb_share);
		iv_back = (ImageView) findViewById(R.id.iv_back);
		
		listView.setDivider(this.getResources().getDrawable(R.drawable.list_shap));
		listView.setDividerHeight(30);
		listView.setOnRefreshStartListener(onPulldownRefreshListener);
		listView.setOnLoadMoreStartListener(onPullRefreshListener);
		listView.setOnScrollListener(this);
		
		cb_appreciate.setOnCheckedChangeListener(this);
		cb_comment.setOnCheckedChangeListener(this);
		cb_share.setOnCheckedChangeListener(this);
		
		iv_back.setOnClickListener(onBackListener);
		
		appreciate_dra=this.getResources().getDrawable(R.drawable.appreciate);
		// setCompoundDrawables draws a drawable only inside its bounds, so the bounds are set
		// here; initData, which runs after initView, attaches it.
		appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());// 设置边界
	}

	private void initData() {
		// Every later method reads fileRecord, so the starting Intent must carry a FileRecord
		// under this key.
		fileRecord = (FileRecord) getIntent().getSerializableExtra("fileRecord");
		tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));
		tv_date.setText(fileRecord.getDate());
		String describe = fileRecord.getDescription();
		// A null or empty description falls back to a string resource.
		if(describe==null||describe.equals("")){
			describe=this.getResources().getString(R.string.to_look_my_share);
		}
		tv_describe.setText(describe);
		cb_look.setText(fileRecord.getPlay_num());
		cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));
		cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);
		
		if(mappApplication.isLogin){ 
			CheckboxLoader.build(this).bind(fileRecord.getFile_id(), cb_appreciate, String.valueOf(fileRecord.getUp_count()), 
					mappApplication.getPhoneNum(), true); 
		}
		 
		// An empty string means nothing is cached; a count cached by an earlier successful post in
		// the comment handler wins over the record's count.
		String publichCach = mappApplication.getPublichCach(fileRecord.getFile_id());
		if(publichCach.equals("")){
		   cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
		}else{
			cb_comment.setText(publichCach);
		}
		// Same rule for views: addPlayTotalRunnable stores its incremented count here, so a cached
		// value overrides the record's play number.
		String lookCach = mappApplication.getLookCach(fileRecord.getFile_id());
		if(lookCach.equals("")){
		   cb_look.setText(fileRecord.getPlay_num());
		}else{
			cb_look.setText(lookCach);
		}
		
		if(NetworkUtil.getConnFlag()==2){ 
		    new Thread(addPlayTotalRunnable).start();
		}
		int widthPixels = MyUtils.getScreenMetrics(this).widthPixels;
		BaseApplication.getInstance().getLoader().bindBitmap(
				fileRecord.getUser_image(), iv_head, ICON_PIX, ICON_PIX, true, null);
		
		adapter = new CommentAdapter(this);
		listView.setAdapter(adapter);
		// 设置下拉刷新样式
		SimpleHeader header = new SimpleHeader(this);
		header.setTextColor(getResources().getColor(R.color.sm_text_green));
		header.setCircleColor(getResources().getColor(R.color.sm_text_green));
		listView.setHeadable(header);

		// 设置加载更多样式
		SimpleFooter footer = new SimpleFooter(this);
		footer.setCircleColor(getResources().getColor(R.color.sm_text_green));
		listView.setFootable(footer);
		// While total is still 0, the load-more listener ends at once if started, since 0*10 >= 0;
		// comments then arrive through the thread started in onCreate.
		listView.startLoadMore();
		// 获取键盘管理服务
		inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		
	}
	
	
	final View.OnClickListener onBackListener= new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The player manager is asked first: when it returns true the player is switched to
			// small screen and the activity stays open.
			if (basePlayerManager.onSearchRequested()) {
				basePlayerManager.goSmall();
			} else {
				finish();
			}
		}
	};
	
	final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {

		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPulldownRefreshListener==>>>");
			if(NetworkUtil.getConnFlag()!=2){
				listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
				return;
			}
			// Reset so the next fetch requests page 1, which loadCommentHandler treats as
			// replacing the whole list.
			page = 0;
			adapter.clearAllItem();
			new Thread(loadCommentInfoRunnable).start();
		}
	};
	
	final ZrcListView.OnStartListener  onPullRefreshListener = new ZrcListView.OnStartListener() {

		@Override
		public void onStart() {
			Logger.e(TAG, "<<<==onPullRefreshListener==>>>");
			if(NetworkUtil.getConnFlag()!=2){
				listView.setLoadMoreSuccess();
				return;
			}
			// Every row the server reported has been requested, so load-more is ended without a
			// request.
			if(page*LOAD_COUNT>=total){
				listView.setLoadMoreSuccess();
				return;
			}
			// The 800 ms delay is posted on the main thread, and the network fetch then runs on a
			// fresh thread.
			loadCommentHandler.postDelayed(new Runnable() {
				public void run() {
					new Thread(loadCommentInfoRunnable).start();
				}
			}, 800);
		}
	};
	
	final View.OnClickListener onShowOriginalListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 查看原图
			Intent intent = new Intent(VideoDetailsActivity.this, ShowOriginalImgActivity.class);
			intent.putExtra("url", fileRecord.getUrl());
			startActivity(intent);
		}
	};
	
	@Override
	public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
		// With scrollState 0 the adapter's isGridViewIdle flag is set and the list redrawn; any
		// other state only clears the flag.
		if (scrollState == 0) {
			adapter.isGridViewIdle = true;
			adapter.notifyDataSetChanged();
		} else {
			adapter.isGridViewIdle = false;
		}
	}

	@Override
	public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
	}
	
	
	/** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
	final Runnable loadFailRunnable = new Runnable() {
		@Override
		public void run() {
			listView.setLoadMoreSuccess();
			listView.setRefreshFail(getResources().getString(R.string.load_failure));
		}
	};

	final Runnable loadCommentInfoRunnable = new Runnable() {

		// synchronized: 下拉刷新和加载更多的线程一个接一个取页，不同时改页码
		@Override
		public synchronized void run() {
			// Fetching runs unless the connection flag is 1; with flag 1 neither Handler message
			// nor failure is posted.
			if(NetworkUtil.getConnFlag()!=1){ 
				// Incremented before the request, e.g. page 2 becomes 3 and asks for rows 21 to 30
				// with LOAD_COUNT 10.
				page++;
				JSONArray array = null;
				String result = client.findFileReview(fileRecord.getFile_id(), page, LOAD_COUNT);
				if (result == null) {
					Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
					// 这一页没拿到：页码退回，下次加载更多再要这一页（其间下拉刷新已置 0 时不退）
					if (page > 0) {
						page--;
					}
					VideoDetailsActivity.this.runOnUiThread(loadFailRunnable);
					return;
				}
				JSONObject object =null;
				try {
					object = new JSONObject(result);
					// A missing or bad "total" is only logged: total keeps its previous value and
					// the comments array is still read below.
					total= object.getInt("total");
					Logger.d(TAG, "total is:"+total);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				try {
					JSONObject json = new JSONObject(result);
					array = json.getJSONArray("comments");
				} catch (JSONException e) {
					e.printStackTrace();
					// 回复里没有评论列表（例如不是 JSON）：同请求失败
					if (page > 0) {
						page--;
					}
					VideoDetailsActivity.this.runOnUiThread(loadFailRunnable);
					return;
				}
				
				// Each batch gets a list of its own. The handler appends it to the adapter, so the
				// adapter grows page by page; page 1 replaces what it holds.
				List<FileReview> fileReviews = new ArrayList<FileReview>();
				FileReview fileReview;
				Gson gson = new Gson();
				// Each element is turned back into a string and mapped by Gson onto FileReview's
				// fields.
				for (int i = 0; i < array.length(); i++) { 
					JSONObject jsonObject = (JSONObject) array.opt(i);
					Logger.d(TAG, jsonObject.toString());
					fileReview = gson.fromJson(jsonObject.toString(), FileReview.class); 
					fileReviews.add(fileReview);
				}
				Logger.e(TAG, "<<<==sendEmptyMessage==>>>");
				// arg1 carries the page number so the handler can tell a first page from a later
				// one.
				loadCommentHandler.obtainMessage(LOAD_INFO_OVER, page, 0, fileReviews).sendToTarget();
			}
		}
	};
	
	private Handler loadCommentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == LOAD_INFO_OVER) {
				Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
				// 第 1 页换掉已有的行，刷新前发出的请求晚到时也不重复、不错序
				if (msg.arg1 == 1) {
					adapter.clearAllItem();
				}
				adapter.addItem((List<FileReview>) msg.obj);
				adapter.notifyDataSetChanged();
				// Both finish calls are made because the same runnable serves both the refresh and
				// the load-more gestures.
				listView.setLoadMoreSuccess();
				listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
			}
		}
	};
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// One listener serves three checkboxes and fires on every change, both checking and
		// unchecking, so the comment popup opens on either toggle.
		switch (buttonView.getId()) {
		case R.id.cb_appreciate:
			mappApplication.updateAppreciate(this, fileRecord.getFile_id(), cb_appreciate); 
			break;
		case R.id.cb_comment:
			// The popup is anchored to the layout's root view and slides in at the bottom centre.
			popupWindow.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM|Gravity.CENTER, 0, 0);
			break;
		case R.id.cb_share:
			//检测是否联网
			if(NetworkUtil.getConnFlag()!=2){
				mappApplication.showToast(getResources().getString(R.string.network_not_connect));
				return;
			}
			ShareUtil.showShare(this, fileRecord);
			break;
		}
	}

	/**
	 * A bottom popup with a text field and a send button; it is an inner class so it can reach the
	 * activity's client, handler and fileRecord.
	 */
	class CommentPopupWindow extends PopupWindow{
		private Button bt_comment; 
		private EditText edi_comment; 
		private View mMenuView;

		public CommentPopupWindow(Activity context) { 
			super(context); 
			//底部对话框布局
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMenuView = inflater.inflate(R.layout.popwindow_comment, null);

			edi_comment = (EditText) mMenuView.findViewById(R.id.edi_comment);
			bt_comment = (Button) mMenuView.findViewById(R.id.bt_comment);
			// 设置弹出窗体的View
			this.setContentView(mMenuView);
			// 设置弹出窗体的宽
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// 设置弹出窗体的高
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// 设置弹出窗体可点击
			this.setFocusable(true);
			// 设置弹出窗体动画效果
			this.setAnimationStyle(R.style.AnimBottom);
			// 实例化一个透明的ColorDrawable
			ColorDrawable dw = new ColorDrawable(0x000000);
			// 设置弹出窗体的背景
			this.setBackgroundDrawable(dw); 
			//防止虚拟软键盘被弹出菜单遮住 
			this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 

			bt_comment.setOnClickListener(OnCommentClickListener);
		} 
		
		final View.OnClickListener  OnCommentClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//检测是否登陆
				if(!mappApplication.isLogin){
					mappApplication.showToast(getResources().getString(R.string.please_login_before_the_operation));
					return;
				}
				if(edi_comment.getText().toString().equals("")){
					mappApplication.showToast(getResources().getString(R.string.publish_content_cannot_empty));
					return;
				}
				//检测是否联网
				if(NetworkUtil.getConnFlag()!=2){
					mappApplication.showToast(getResources().getString(R.string.network_not_connect));
					return;
				}
				hideSoftInput();
				new Thread(publishRunnable).start(); 
			}
		}; 
		
		final Runnable publishRunnable = new Runnable() {
			@Override
			public void run() {
				// The text is read on the worker thread, and the phone number is used as both user
				// name and user id.
				FileReview fileReview = new FileReview();
				fileReview.setFile_id(fileRecord.getFile_id());
				fileReview.setContent(edi_comment.getText().toString());
				fileReview.setUser_name(mappApplication.getPhoneNum());
				fileReview.setUser_id(mappApplication.getPhoneNum());
				String result = client.insertFileReview(fileReview);
				// The field is cleared on the UI thread, whatever the outcome of the post.
				VideoDetailsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						edi_comment.getText().clear();
					}
				});
				if (result != null) {
					// The server's reply is a numeric status code that maps onto SUCCESS_COMMENT
					// (1), FAILURE_COMMENT (0), FORBID_COMMENT (2) or ILLEGAL_COMMENT (3). A null
					// reply, or one that is no number, counts as a failure.
					try {
						// For example, a reply of "2" shows the forbid toast; a number outside 0
						// to 3 matches no case in handler, so no toast appears.
						handler.sendEmptyMessage(Integer.parseInt(result));
					} catch (NumberFormatException e) {
						handler.sendEmptyMessage(FAILURE_COMMENT);
					}
				} else {
					handler.sendEmptyMessage(FAILURE_COMMENT);
					Logger.e(TAG, "<<<==提交评论 返回null==>>>>");
				}
			}
			
		};
		
		/**
		 * Also called from the full-screen listener, so entering full screen closes the keyboard
		 * and the popup together.
		 */
		public void hideSoftInput() {  
			inputMethodManager.hideSoftInputFromWindow(edi_comment.getWindowToken(), 0);
			popupWindow.dismiss();
		}
	}
	
	private Runnable addPlayTotalRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				client.addPlayNum(fileRecord.getFile_id());
				String lookCach = mappApplication.getLookCach(fileRecord.getFile_id());
				Logger.e(TAG, "TOTAL1:"+lookCach);
				// The new count is the cached value or the record's play number, plus one, e.g.
				// record "41" with no cache gives 42; a non-numeric value throws and is caught
				// below, leaving the counter as it was.
				final int total=Integer.parseInt(lookCach.equals("")?fileRecord.getPlay_num():lookCach)+1;
				VideoDetailsActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Cache and checkbox are updated together on the UI thread so the next
						// initData reads the same number.
						mappApplication.setLookCach(fileRecord.getFile_id(), String.valueOf(total));
						cb_look.setText(String.valueOf(total));
						Logger.e(TAG, "TOTAL2:"+String.valueOf(total));
					}
				});
				
			} catch (Exception e) {
				e.printStackTrace();
				Logger.printStackTrace(TAG, e);
			}
		}
	};
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS_COMMENT:
				mappApplication.showToast(getResources().getString(R.string.publish_success));
				String publichCach = mappApplication.getPublichCach(fileRecord.getFile_id());
				// With no cache and comment_count 7 the counter becomes 8; with "8" cached it
				// becomes 9. refresh() reloads page 1 so the new comment appears.
				int total=publichCach.equals("")?fileRecord.getComment_count()+1:Integer.parseInt(publichCach)+1;
				mappApplication.setPublichCach(fileRecord.getFile_id(), String.valueOf(total));
				listView.refresh();
				cb_comment.setText(String.valueOf(total));
				break;
			case FAILURE_COMMENT:
				mappApplication.showToast(getResources().getString(R.string.publish_failure));
				break;
			case FORBID_COMMENT:
				mappApplication.showToast(getResources().getString(R.string.publish_forbid));
				break;
			case ILLEGAL_COMMENT:
				mappApplication.showToast(getResources().getString(R.string.publish_illegal));
				break;
			}
		}
	};
	
	/**
	 * Encodes the bitmap as PNG, a lossless format for which the quality argument of 100 has no
	 * effect, and returns the bytes.
	 */
	public byte[] BitmapToBytes(Bitmap bmp) { 
		ByteArrayOutputStream baos = new ByteArrayOutputStream();    
		bmp.compress(Bitmap.CompressFormat.PNG, 100, baos); 
		byte[] bytes = baos.toByteArray();    
		return bytes;
	}
	
	//优酷配置
	private void initYouKu() {
		// onInitializationSuccess keeps the player and starts playback of the record's file id;
		// youkuPlayer stays null until then.
		basePlayerManager = new YoukuBasePlayerManager(VideoDetailsActivity.this) {
			@Override
			public void onInitializationSuccess(YoukuPlayer player) {
				addPlugins();
				youkuPlayer = player;
				youkuPlayer.playVideo(fileRecord.getFile_id());
			}

			@Override
			public void onSmallscreenListener() {
				Logger.d(TAG, "<<<==onSmallscreenListener==>>>"); 
				if(listView!=null){
					listView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFullscreenListener() {
				// Full screen hides the comment list and closes the comment popup; returning to
				// small screen shows the list again.
				Logger.d(TAG, "<<<==onFullscreenListener==>>>");
				if(listView!=null){
					listView.setVisibility(View.GONE);
				}
				popupWindow.hideSoftInput();
			}

			@Override
			public void setPadHorizontalLayout() {
			}
		};
		basePlayerManager.onCreate();
		mYoukuPlayerView = (YoukuPlayerView) findViewById(R.id.full_holder);
		// Small screen uses full width and content height; full screen fills the parent in both
		// directions.
		mYoukuPlayerView.setSmallScreenLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mYoukuPlayerView.setFullScreenLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mYoukuPlayerView.initialize(basePlayerManager);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		basePlayerManager.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		basePlayerManager.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.d(TAG, "<<<==onDestroy==>>>");
		basePlayerManager.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The player manager handles the key first; its result is returned unless it asks for the
		// default activity handling.
		boolean returnValue = basePlayerManager
				.onKeyDown(keyCode, event);
		if (basePlayerManager.shouldCallSuperKeyDown()) {
			return super.onKeyDown(keyCode, event);
		}
		return returnValue;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		basePlayerManager.onLowMemory();
	}

	@Override
	protected void onPause() {
		super.onPause();
		basePlayerManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
		basePlayerManager.onResume();
	}

	@Override
	public boolean onSearchRequested() {
		return basePlayerManager.onSearchRequested();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.d(TAG, "<<<==onStart==>>>");
		basePlayerManager.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.d(TAG, "<<<==onStop==>>>");
		basePlayerManager.onStop();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent); 
		Logger.d(TAG, "<<<==onNewIntent==>>>");
		// Playback restarts with the stored fileRecord; the new Intent's extras are not read here.
		youkuPlayer.playVideo(fileRecord.getFile_id());
	}
}
