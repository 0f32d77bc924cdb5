/*
 * Shows the logged-in user's shared pictures as a paged list fetched from a web service. A
 * pull-down refresh resets page to 0, clears the adapter and runs loadFileInfoRunnable on a new
 * thread. Load-more posts the same runnable after 800 ms, unless page times LOAD_COUNT has already
 * reached total. The runnable bumps page, calls findMyFile, parses "total" and the "videos" array
 * into FileRecords with Gson, and sends the list to loadFileHandler, which appends it to the
 * adapter and ends both indicators. onResume compares the saved phone number with the
 * application's so that an account change reloads the list and a logout clears it.
 */
package cn.allezo.camera.carshare.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.PicDetailsActivity;
import cn.allezo.camera.carshare.adapter.ImageAdapter;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

public class MyPicShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {

	private final String TAG = MyPicShareFragment.class.getSimpleName();
	private View view;
	private ZrcListView listView;
	private ImageAdapter adapter;
	private WebwerviceClient client;
	/**
	 * Page size sent to findMyFile; together with page it decides whether load-more has anything
	 * left to fetch.
	 */
	private final int LOAD_COUNT = 8;
	/**
	 * Pages fetched so far. It is incremented before each request, so the first request asks for
	 * page 1, and it is rolled back when a request fails.
	 */
	private int page = 0;
	private int mImageWidth;
	private int mImageHeight;
	private final String ORDERBY_HOTTEST = "comment_count";
	private final String ORDERBY_NETEST = "date";
	/**
	 * Always the date ordering here; it is passed unchanged to every findMyFile call.
	 */
	private String orderBy = ORDERBY_NETEST;
	private String FILE_TYPE = "picture";
	public String HOTTEST = "";
	public String NETEST = "";
	/**
	 * Item count reported by the server in the last parsed reply; refreshData does nothing while
	 * it is above zero.
	 */
	private int total;
	private final int LOAD_INFO_OVER = 1;
	private LinearLayout ll_no_share;
	private String currentPhone;//记录当前登录用户手机号，用户在返回界面后判断是否刷新数据
	private BaseApplication mApplication;

	public MyPicShareFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(TAG,"<<<==onCreateView==>>>");
		view= inflater.inflate(R.layout.fragment_allpic, container, false);

		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		// initView must run before initData because initData sets the adapter and headers on
		// listView.
		super.onActivityCreated(savedInstanceState);
		mApplication = BaseApplication.getInstance();
		currentPhone = mApplication.getPhoneNum();
		initView();
		initData();
		if (NetworkUtil.getConnFlag() == 2) {
			listView.refresh();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
		//判断当前手机号，在登录用户更换或者未登录用户切换时需更新数据
		if (mApplication.isLogin && !currentPhone.equals(mApplication.getPhoneNum())) {
			Logger.d(TAG, "<<<==账户切换后更新数据==>>>");
			if (NetworkUtil.getConnFlag() != 2) {//请检查网络
				// Returning here also skips the empty-placeholder update below.
				return;
			}
			page = 0;
			adapter.clearAllItem();
			new Thread(loadFileInfoRunnable).start();
			currentPhone = mApplication.getPhoneNum();
		} else if(!mApplication.isLogin) {
			Logger.d(TAG, "<<<==未登录清除数据==>>>");
			currentPhone = "";
			adapter.clearAllItem();
		}else {
			adapter.notifyDataSetChanged();
		}
		// The placeholder is shown whenever the adapter holds no rows, including right after
		// clearAllItem while a reload is still running.
		if(adapter.getCount()==0){
			ll_no_share.setVisibility(View.VISIBLE);
		} else {
			ll_no_share.setVisibility(View.GONE);
		}
	}

	private void initData() {

		NETEST = getResources().getString(R.string.newest_share);
		HOTTEST = getResources().getString(R.string.hottest_share);

		DisplayMetrics metrics = MyUtils.getScreenMetrics(getActivity());
		int imageWidth = metrics.widthPixels;
		// Height is 9/16 of the screen width, for example 1080 * 0.5625 = 607.5, truncated to 607.
		int imageHeight = (int) (imageWidth * 0.5625);

		client = new WebwerviceClient();
		adapter = new ImageAdapter(getActivity(), imageWidth, imageHeight);
		listView.setAdapter(adapter);
		SimpleHeader headView = new SimpleHeader(getActivity());
		headView.setTextColor(getResources().getColor(R.color.sm_text_green));
		headView.setCircleColor(getResources().getColor(R.color.sm_text_green));
		listView.setHeadable(headView);
		SimpleFooter footerView = new SimpleFooter(getActivity());
		footerView.setCircleColor(getResources().getColor(R.color.sm_text_green));
		listView.setFootable(footerView);
		listView.startLoadMore();
		listView.setOnItemClickListener(itemClickListener);
	}

	private void initView() {
		listView = (ZrcListView) view.findViewById(R.id.listView);
		listView.setOnScrollListener(this);
		listView.setOnRefreshStartListener(onPulldownRefreshListener);
		listView.setOnLoadMoreStartListener(onPullRefreshListener);
		ll_no_share = (LinearLayout) view.findViewById(R.id.ll_no_share);
	}

	@Override
	public void onScrollStateChanged(ZrcAbsListView zrcAbsListView, int scrollState) {
		//列表静止时才允许加载图片
		if (scrollState == 0) {
			adapter.isGridViewIdle = true;
			adapter.notifyDataSetChanged();
		} else {
			adapter.isGridViewIdle = false;
		}
	}

	@Override
	public void onScroll(ZrcAbsListView zrcAbsListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void refreshData() {
		super.refreshData();
		Logger.d(TAG, "<<<==refreshData==>>>");
		// Once any server total has been parsed, this call keeps the existing list instead of
		// reloading it.
		if(total>0){
			Logger.d(TAG,"<<<==已有数据 不刷新==>>>");
			return;
		}

		// Runs on MainActivity's UI thread because clearing the adapter touches the list's data.
		MainActivity.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (NetworkUtil.getConnFlag() == 2) {//请检查网络
					page = 0;
					adapter.clearAllItem();
					new Thread(loadFileInfoRunnable).start();
				}
			}
		});
	}

	final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			Logger.d(TAG, "<<<==onPulldownRefreshListener==>>>");
			if (NetworkUtil.getConnFlag() == 2) {//请检查网络
				page = 0;
				adapter.clearAllItem();
				new Thread(loadFileInfoRunnable).start();
			} else {
				listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
			}
		}
	};
	final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
		@Override
		public void onStart() {
			if (NetworkUtil.getConnFlag() == 2) {//请检查网络
				// For example, with total 20 and 8 per page, page 2 gives 16 < 20 and loads again,
				// while page 3 gives 24 >= 20 and simply ends the indicator.
				if (page * LOAD_COUNT >= total) {
					listView.setLoadMoreSuccess();
					return;
				}
				// The fetch thread starts 800 ms later, posted through loadFileHandler.
				loadFileHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						new Thread(loadFileInfoRunnable).start();
					}
				}, 800);
			} else {
				listView.setLoadMoreSuccess();
			}
		}
	};

	final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
		@Override
		public void onItemClick(ZrcListView parent, View view, int position, long id) {
			// Clicks are ignored while the list is scrolling.
			if (!adapter.isGridViewIdle) {
				return;
			}
			Logger.d(TAG, "<<<==onItemClick==>>>" + position);
			FileRecord fileRecord = (FileRecord) adapter.getItem(position);
			Intent intent = new Intent(MainActivity.activity, PicDetailsActivity.class);
			// The detail screen receives the whole FileRecord as the "fileRecord" extra.
			intent.putExtra("fileRecord", fileRecord);
			startActivity(intent);
		}
	};

	/** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
	final Runnable loadFailRunnable = new Runnable() {
		@Override
		public void run() {
			listView.setLoadMoreSuccess();
			listView.setRefreshFail(listView.getResources().getString(R.string.load_failure));
		}
	};

	final Runnable loadFileInfoRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing is fetched when the connection flag is 1 or no user is logged in; not logged
			// in, the refresh and load-more indicators are ended below.
			if (NetworkUtil.getConnFlag() != 1&&mApplication.isLogin) {
				// Runs on a worker thread. page is raised before the request so the call asks for
				// the next page.
				page++;
				String result = client.findMyFile(FILE_TYPE, orderBy,mApplication.getPhoneNum(), page, LOAD_COUNT);
				if (result == null) {
					Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
					page--;// 这一页没取到，下次加载更多再取它
					loadFileHandler.post(loadFailRunnable);
					return;
				}
				try {
					// If "total" is missing or unreadable, the previous total is kept and parsing
					// continues with the list.
					total = new JSONObject(result).getInt("total");
					Logger.d(TAG,"total is:"+total);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				JSONArray array = null;
				try {
					array = new JSONObject(result).getJSONArray("videos");
				} catch (JSONException e) {
					e.printStackTrace();
					page--;// 回复里没有列表（例如不是 JSON）：同请求失败
					loadFileHandler.post(loadFailRunnable);
					return;
				}
				// Each load fills its own list and hands it to the handler with the message, so two
				// loads running together never share one.
				List<FileRecord> fileRecords = new ArrayList<FileRecord>();
				// Each array element is re-serialized and parsed by Gson into a FileRecord, so
				// fields are matched by the JSON keys.
				Gson gson = new Gson();
				// A missing "videos" array has already ended the load as failed above.
				for (int i = 0; array != null && i < array.length(); i++) {
					String fileRecordStr = ((JSONObject)array.opt(i)).toString();
					FileRecord fileRecord = gson.fromJson(fileRecordStr, FileRecord.class);
					fileRecords.add(fileRecord);
				}
				// The list travels as msg.obj to handleMessage, which is the only place the
				// adapter is changed after a successful load.
				loadFileHandler.obtainMessage(LOAD_INFO_OVER, fileRecords).sendToTarget();
			} else if (!mApplication.isLogin) {
				loadFileHandler.post(new Runnable() {
					@Override
					public void run() {
						listView.setLoadMoreSuccess();
						listView.setRefreshFail(listView.getResources().getString(R.string.had_not_login));
					}
				});
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler loadFileHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==LOAD_INFO_OVER){
				Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
				// Appends to the existing rows; a refresh has already cleared them before starting
				// the load, so the list ends up holding page 1 only.
				adapter.addItem((List<FileRecord>) msg.obj);
				adapter.notifyDataSetChanged();
				if(adapter.getCount()==0){
					ll_no_share.setVisibility(View.VISIBLE);
				} else {
					ll_no_share.setVisibility(View.GONE);
				}
				// Both indicators are ended because refresh and load-more share this load path and
				// either may have started it.
				listView.setLoadMoreSuccess();
				// The view's resources: the fragment may be detached by the time the load ends.
				listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
			}
		}
	};
}
