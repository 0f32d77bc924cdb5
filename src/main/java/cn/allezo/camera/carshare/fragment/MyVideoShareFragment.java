/*
 * Shows the signed-in user's own shared videos as a pull-to-refresh list, fetched from the app's
 * web service eight records per page and ordered by date. A loader thread requests the next page
 * and hands the parsed records to loadFileHandler. For each record not in the normal state, the
 * handler runs a lookup on Youku's show_basic API through a shared thread pool. Each reply updates
 * that record and then updates or deletes it on the server. A page reaches the adapter only after
 * every lookup for it has answered. The loader, the handler and the refresh listeners share page,
 * total, fileRecords and the two counters.
 */
package cn.allezo.camera.carshare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.VideoDetailsActivity;
import cn.allezo.camera.carshare.adapter.VideoAdapter;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;
import cn.allezo.camera.youku.player.up.YouKuUpload;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

/**
 * Implements the list's scroll listener only to track whether the list is idle; item clicks are
 * ignored while it is not.
 */
public class MyVideoShareFragment extends BaseFragment implements
        ZrcListView.OnScrollListener {
    private View view;
    private ZrcListView listView;
    //load data related property
    private WebwerviceClient client;
    //item的宽度和高度
    private int mImageWidth;
    private int mImageHeight;
    private VideoAdapter adapter;// 数据适配器
     private final String TAG = MyVideoShareFragment.class.getSimpleName();
    private LinearLayout ll_no_share;
    private BaseApplication mApplication;
    /**
     * Page size sent to the server; multiplied by page, it also decides whether load-more has
     * anything left to fetch.
     */
    private final int LOAD_COUNT = 8;
    /**
     * Item count from the last reply that parsed; it stays 0 until then, and refreshData reloads
     * only while it is 0.
     */
    private int total;
    /**
     * Pages fetched so far. The loader raises it before each request and lowers it on failure, and
     * every full reload sets it back to 0.
     */
    private int page = 0;
    private final String ORDERBY_HOTTEST = "comment_count";
    private final String ORDERBY_NETEST = "date";
    private String orderBy = ORDERBY_NETEST;
    private String FILE_TYPE = "video";
    /**
     * True from the end of the page loop in LOAD_INFO_OVER until the page is handed to the
     * adapter; the last Youku reply checks it together with the counters.
     */
    private boolean isTraversedOver;//是否遍历完成
    private final int LOAD_INFO_OVER = 1;
    private final int LOAD_YOUKU_SINGLE_OVER = 2;
    private String sysTime;
    // 当前这一页，只在主线程用；清空它就丢下还在向优酷查询的那一页
    private List<FileRecord> fileRecords=new ArrayList<FileRecord>();
    private String currentPhone;
    /**
     * Replies received for this page's Youku lookups; the page is published when it equals
     * count_unnormal.
     */
    private int count_update_to_server;
    /**
     * Records in the current page that were sent to Youku because their state is not normal.
     */
    private int count_unnormal;
    private String CLIENT_ID = YouKuUpload.getCLIENT_ID();
    private final String URL_YOUKU = "https://openapi.youku.com/v2/videos/show_basic.json";
    private final String NORMAL = "normal";
    private final String FAIL = "fail";
    private final String BLOCKED = "blocked";
    /**
     * Pull-down throttle: false for 30 seconds after a pull-down reload starts.
     */
    private boolean isRefershAble = true;
    public String NETEST = "";
    public String HOTTEST = "";
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors, the pool has 5 core threads and a maximum of 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final long KEEP_ALIVE = 10L;
    public static final Executor THREAD_POOL_EXECUTOR;
    static {
        ThreadFactory sThreadFactory = new ThreadFactory() {
            private final AtomicInteger mCount = new AtomicInteger(1);

            public Thread newThread(Runnable r) {
                return new Thread(r, "YOUKUTHUMLoader#" + mCount.getAndIncrement());
            }
        };
        // The work queue is unbounded, so once CORE_POOL_SIZE threads are busy, further lookups,
        // updates and deletes wait in the queue instead of adding threads; KEEP_ALIVE applies only
        // to threads above the core size.
        THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                sThreadFactory);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger.d(TAG,"<<<==onCreateView==>>>");
        // The view is kept in a field because initView looks up the list and the empty-state
        // layout in it after the activity is created.
        view = inflater.inflate(R.layout.fragment_allpic,
                container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // mApplication must be set before initView and initData, because the listeners they
        // register read it; initView must come first because initData uses listView.
        mApplication= BaseApplication.getInstance();
        currentPhone=mApplication.getPhoneNum();
        initView();
        initData();
        // A pull-down refresh is requested only when getConnFlag() returns 2, the value every
        // loading path here requires.
        if(NetworkUtil.getConnFlag()==2)
            listView.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG,"<<<==onResume==>>>");
        if(mApplication.isLogin){
            // Logged in under a different phone number than the one the list was loaded for, so
            // the list reloads from page 1 without going through the pull-down throttle.
            if(!currentPhone.equals(mApplication.getPhoneNum())){
                Logger.d(TAG,"<<<==账户切换后更新数据==>>>");
                // This returns before currentPhone is updated, so the next onResume tries the
                // switch again; the empty-state update below is also skipped.
                if(NetworkUtil.getConnFlag()!=2)
                    return;
                page=0;
                adapter.clearAllItem();
                fileRecords.clear();
                new Thread(loadFileInfoRunnable).start();
                currentPhone=mApplication.getPhoneNum();
            }else{
                adapter.notifyDataSetChanged();
            }
        }else{
            Logger.d(TAG,"<<<==未登录清除数据==>>>");
            // An empty number makes any later login with a non-empty number count as an account
            // switch.
            currentPhone="";
            adapter.clearAllItem();
            fileRecords.clear();
        }
        // The empty-state layout is shown only when the adapter holds no rows.
        if(adapter.getCount()==0){
            ll_no_share.setVisibility(View.VISIBLE);
        }else{
            ll_no_share.setVisibility(View.GONE);
        }
    }

    private void initData() {
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        mImageWidth = MyUtils.getScreenMetrics(getActivity()).widthPixels;// 屏幕宽度
        client = new WebwerviceClient();
        // Rows use a 9:16 height-to-width ratio: a 1080-pixel-wide screen gives 1080 × 0.5625 =
        // 607.5, truncated to 607.
        mImageHeight = (int) (mImageWidth * 0.5625);
        adapter = new VideoAdapter(this.getActivity(), mImageWidth, mImageHeight);
        listView.setAdapter(adapter);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.sm_text_green));
        header.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(this.getActivity());
        footer.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setFootable(footer);

        // 第一次进入页面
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


    /**
     * Pull-down reload. It clears the list and fetches page 1 again, subject to the network check
     * and the 30-second throttle.
     */
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            Logger.d(TAG,"<<<==onPulldownRefreshListener==>>>");
            if(NetworkUtil.getConnFlag()!=2){
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
                return;
            }
            // While throttled, the header is closed with a success message and nothing is fetched.
            if(!isRefershAble){
                listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                Logger.d(TAG,"<<<==刷新太频繁 限制刷新频率==>>>");
                return;
            }
            isRefershAble=false;
            // page 0 makes the loader request page 1. Clearing fileRecords makes replies still
            // pending from the old page fail the contains check in the handler.
            page=0;
            adapter.clearAllItem();
            fileRecords.clear();
            new Thread(loadFileInfoRunnable).start();
            // The Handler is created on the listener's thread, so the flag is reset there after
            // 30000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRefershAble=true;
                }
            },30000);
        }
    };

    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            if(NetworkUtil.getConnFlag()!=2){
                listView.setLoadMoreSuccess();
                return;
            }
            // Nothing is left to fetch once the fetched pages cover total: with total 20, page 2
            // gives 16, so another page loads; page 3 gives 24, so the footer just closes.
            if((page*LOAD_COUNT)>=total){
                listView.setLoadMoreSuccess();
                return;
            }
            // The load thread starts 800 ms later through loadFileHandler; page is raised only
            // inside the loader, not here.
            loadFileHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(loadFileInfoRunnable).start();
                }
            },800);
        }
    };

    /**
     * 列表点击事件
     */
    final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
        @Override
        public void onItemClick  (ZrcListView parent, View v, int position, long id) {
            // Clicks count only while the list is idle, as last reported to onScrollStateChanged.
            if(!adapter.isGridViewIdle)
                return;
            FileRecord fileRecord = (FileRecord) adapter.getItem(position);
            // Records still under review, failed or blocked do not open the details screen.
            if(!fileRecord.getState().equals(NORMAL)){
                return;
            }
            // The mobile-data warning appears only when getConnFlag() is 2, the connection is not
            // Wi-Fi, and the application flag says it has not yet been accepted.
            if (NetworkUtil.getConnFlag()== 2 && !MyUtils.isWifi(MainActivity.activity)
                    && mApplication.isFristNotWifiNotiy) {
                String msg_title = MainActivity.activity.getResources().getString(R.string.flow_admire);
                String msg_msg = MainActivity.activity.getResources().getString(R.string.not_wifi_use_data_notify);
                String msg_ok = MainActivity.activity.getResources().getString(R.string.look_continue);
                String msg_cancel = MainActivity.activity.getResources().getString(R.string.cancel);
                mApplication.ShowMessageDialog(MainActivity.activity, msg_title, msg_msg, msg_ok, msg_cancel,
                        new BaseApplication.MessageCallBack() {
                            @Override
                            public void onMessageCallBackOK() {
                                // Accepting clears the application-wide flag, so later clicks open
                                // videos directly without the dialog.
                                mApplication.isFristNotWifiNotiy=false;
                                Logger.d(TAG,"<<<==onMessageCallBackOK==>>>"+position);
                                // The item is read again at the clicked position when OK is
                                // pressed, after the dialog has closed.
                                FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                                Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                                intent.putExtra("fileRecord",fileRecord);
                                startActivity(intent);
                            }
                            @Override
                            public void onMessageCallBackNO() {
                            }
                        });
            }else{
                Logger.d(TAG,"<<<==onItemClick==>>>"+position);
                FileRecord item = (FileRecord) adapter.getItem(position);
                Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                intent.putExtra("fileRecord",item);
                startActivity(intent);
            }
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

    /**
     *
     * 从服务器获取文件信息线程
     */
    final Runnable loadFileInfoRunnable = new Runnable() {
        public void run() {
            // Nothing is requested and page is not raised when the flag is 1 or nobody is logged
            // in; not logged in, the refresh and load-more indicators are ended.
            if(NetworkUtil.getConnFlag()== 1)
                return;
            if(!mApplication.isLogin){
                loadFileHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setLoadMoreSuccess();
                        listView.setRefreshFail(listView.getResources().getString(R.string.had_not_login));
                    }
                });
                return;
            }
            // page is raised before the request, so the first load after a reset asks for page 1
            // of LOAD_COUNT records.
            page++;
            String result = client.findMyFile(FILE_TYPE, orderBy, mApplication.getPhoneNum(), page, LOAD_COUNT);
            if (result == null) {
                Logger.e(TAG,"<<<==文件信息获取异常 result is null==>>>");
                page--;// 这一页没取到，下次加载更多再取它
                loadFileHandler.post(loadFailRunnable);
                return;
            }
            //获取video 总数量
            try {
                // If total is missing or the reply is not JSON, the previous total is kept and
                // only the videos step below decides failure.
                JSONObject jsonObjectTotal = new JSONObject(result);
                total = jsonObjectTotal.getInt("total");
                Logger.d(TAG, "total is:"+total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //获取video个体
            //转成JsonArray对象
            org.json.JSONArray jsonArray = null;
            try {
                jsonArray = new JSONObject(result).getJSONArray("videos");
            } catch (JSONException e) {
                e.printStackTrace();
                page--;// 回复里没有列表（例如不是 JSON）：同请求失败
                loadFileHandler.post(loadFailRunnable);
                return;
            }
            // Each load fills a list of its own; the handler takes it as the current page, so the
            // list it indexes is never changed by a worker.
            List<FileRecord> records = new ArrayList<FileRecord>();
            Gson gson = new Gson();
            // Each element of the videos array is turned back into a string and mapped onto
            // FileRecord by Gson.
            for (int i = 0; i < jsonArray.length(); i++) {
                FileRecord fileRecord = gson.fromJson(((JSONObject) jsonArray.opt(i)).toString(), FileRecord.class);
                records.add(fileRecord);
            }
            // The new list travels as the message object; the handler takes ownership of it as the
            // current page.
            loadFileHandler.obtainMessage(LOAD_INFO_OVER, records).sendToTarget();
        }
    };

    private Handler loadFileHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG,"<<<==LOAD_INFO_OVER==>>>");
                    // A new page replaces one whose lookups are still pending; their replies are
                    // dropped below.
                    fileRecords = (List<FileRecord>) msg.obj;
                    // Both counters restart for the new page, which discards any progress from a
                    // page still waiting on Youku.
                    count_unnormal = count_update_to_server = 0;
                    //计算审核未通过的，即总数-已通过的
                    for(int i=0;i<fileRecords.size();i++){
                        FileRecord fileRecord=fileRecords.get(i);
                        if(!fileRecord.getState().equals(NORMAL)){
                            //获取优酷的该视频信息
                            Logger.d(TAG,"<<<==审核未通过的==>>>");
                            count_unnormal++;
                            String videoId=fileRecord.getFile_id();
                            // The index is captured so the reply can put the record back at the
                            // same place in the page.
                            final int position=i;
                            final Runnable reqThumRunnable = new Runnable() {
                                public void run() {
                                    Logger.d(TAG,"<<<==reqThumRunnable==>>>");
                                    // Form-encoded POST with the app's client_id and the record's
                                    // file id as video_id.
                                    HttpPost httpPost = new HttpPost(URL_YOUKU);
                                    List<BasicNameValuePair> apiparams = new ArrayList<BasicNameValuePair>();
                                    apiparams.add(new BasicNameValuePair("client_id", CLIENT_ID));
                                    apiparams.add(new BasicNameValuePair("video_id", videoId));
                                    Logger.d(TAG,"VIDEOID is:"+videoId);
                                    try {
                                        httpPost.setEntity(new UrlEncodedFormEntity(apiparams, "UTF-8"));
                                        DefaultHttpClient httpClient = new DefaultHttpClient();
                                        HttpResponse httpResponse = httpClient.execute(httpPost);
                                        // On a non-200 status or any exception, state and
                                        // thumbnail stay as they were, but the reply message is
                                        // still sent below, so the counter can still reach
                                        // count_unnormal.
                                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                                            String responseResult= EntityUtils.toString(httpResponse.getEntity());
                                            JSONObject jsonObjectVideo=new JSONObject(responseResult);
                                            String state=jsonObjectVideo.getString("state");
                                            String thumbnail=jsonObjectVideo.getString("thumbnail");
                                            Logger.d(TAG,"state is:"+state);
                                            // The pool thread writes these fields on the same
                                            // FileRecord object that sits in the page list.
                                            fileRecord.setState(state);
                                            fileRecord.setThumjbnail(thumbnail);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.printStackTrace(TAG,e);
                                    }
                                    // The record travels as the message object and its index in
                                    // the Bundle.
                                    Message message= loadFileHandler.obtainMessage(LOAD_YOUKU_SINGLE_OVER, fileRecord);
                                    Bundle bundle=new Bundle();
                                    bundle.putInt("position", position);
                                    message.setData(bundle);
                                    message.sendToTarget();
                                    Logger.d(TAG,"<<<==reqThumRunnable finish==>>>");
                                }
                            };
                            THREAD_POOL_EXECUTOR.execute(reqThumRunnable);
                            Logger.d(TAG,"<<<==THREAD_POOL_EXECUTOR.execute(reqThumRunnable)==>>>");
                        }
                    }
                    isTraversedOver=true;
                    // With no records to look up, the page is published at once instead of waiting
                    // for replies.
                    if(count_unnormal==0){
                        Logger.d(TAG,"<<<==所有视频都通过审核 直接刷新UI==>>>");
                        adapter.addItem(fileRecords);
                        listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
                        listView.setLoadMoreSuccess();
                        adapter.notifyDataSetChanged();
                        if(adapter.getCount()==0){
                            ll_no_share.setVisibility(View.VISIBLE);
                        }else{
                            ll_no_share.setVisibility(View.GONE);
                        }
                        // Reset so a later reply cannot publish this page a second time.
                        isTraversedOver=false;
                    }
                    break;
                case LOAD_YOUKU_SINGLE_OVER:
                    Logger.d(TAG, "<<<==LOAD_YOUKU_SINGLE_OVER==>>>");
                    if (!fileRecords.contains(msg.obj))
                        break;// 已被刷新替换的那一页的回复
                    // Counted before any server call, so a failed update or delete does not stop
                    // the page from being published.
                    count_update_to_server++;
                    FileRecord fileRecord = (FileRecord) msg.obj;
                    // Read from the Bundle set by the lookup task.
                    int position = (int) msg.getData().get("position");
                    // The reply's record is put back at its original index, keeping the page in
                    // server order.
                    fileRecords.remove(position);
                    fileRecords.add(position, fileRecord);
                    // A failed or blocked video has its server record deleted. The record stays in
                    // fileRecords, so it is still handed to the adapter with this page.
                    if (fileRecord.getState().equals(FAIL) || fileRecord.getState().equals(BLOCKED)) {
                        //转码失败 或 被屏蔽 删除服务器对应数据
                        Logger.d(TAG, "<<<==视频转码失败或已被屏蔽 删除服务器对应数据==>>>");
                        Runnable deleteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.deleteFileRecord(fileRecord.getFile_id());
                                Logger.d(TAG, "deleteFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(deleteRunnable);

                    } else {
                        // Any other state, including one left unchanged by a failed lookup, is
                        // written back to the server.
                        Logger.d(TAG, "<<<==更新服务器数据==>>>");
                        Runnable updateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.updateFileRecord(fileRecord);
                                Logger.d(TAG, "updateFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(updateRunnable);
                    }
                    // The page is published on the last reply: with 3 records sent to Youku, the
                    // third reply makes 3 == 3.
                    if (isTraversedOver && count_update_to_server == count_unnormal) {
                        Logger.d(TAG, "<<<==从优酷取数据完毕，开始刷新UI==>>>");
                        Logger.d(TAG, "显示条数 is:" + fileRecords.size());
                        // Appends this page to the rows already shown; earlier pages stay in the
                        // adapter.
                        adapter.addItem(fileRecords);
                        listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
                        listView.setLoadMoreSuccess();
                        adapter.notifyDataSetChanged();
                        if(adapter.getCount()==0){
                            ll_no_share.setVisibility(View.VISIBLE);
                        }else{
                            ll_no_share.setVisibility(View.GONE);
                        }
                        // Counters and flag are reset so the next page starts from zero.
                        isTraversedOver = false;
                        count_update_to_server = 0;
                        count_unnormal = 0;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // State 0 is treated as idle. Rows are redrawn so the adapter sees the new flag, and item
        // clicks are allowed again.
        if (scrollState == 0) {
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }

    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG,"<<<==refreshData==>>>");
        // Reloads only when no reply has yet reported a positive total; otherwise the data already
        // shown is kept.
        if( total > 0) {
            Logger.d(TAG,"<<<==已有数据 不刷新==>>>");
            return;
        }
        // Runs on the UI thread because it touches listView, the adapter and fileRecords, whatever
        // thread refreshData was called on.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.getConnFlag()!=2){
                    listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
                    return;
                }
                // Same reset as a pull-down reload, but without the 30-second throttle.
                page=0;
                adapter.clearAllItem();
                fileRecords.clear();
                new Thread(loadFileInfoRunnable).start();
            }
        });
    }
}
