/*
 * Shows a pull-to-refresh, paged list of shared videos and opens one on tap. Each page is fetched
 * from WebwerviceClient on a plain worker thread, parsed with Gson and handed to loadFileHandler
 * on the main thread. Records whose state is not "normal" get a Youku lookup on the shared thread
 * pool, and each reply comes back to the same handler, which then updates or deletes that record
 * on the server. Once every lookup for the page is back, records still not normal are dropped and
 * the rest go to the VideoAdapter, unless fewer than two remain, in which case the next page is
 * loaded. The fields page, total, sysTime, orderBy and fileRecords are shared by the refresh,
 * load-more and sort paths.
 */
package cn.allezo.camera.carshare.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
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
 * Implements the list's scroll listener so the adapter's idle flag follows the scroll state; taps
 * are ignored while that flag is false.
 */
public class AllVideoShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {
    /**
     * Localised sort labels, filled from resources in initData; OnSortOrderChang compares the
     * incoming label with NETEST and treats any other label as hottest.
     */
    public String NETEST = "";
    public String HOTTEST = "";
    private final String TAG = AllVideoShareFragment.class.getSimpleName();
    /**
     * Page size sent with every request and used with page to decide whether more pages exist.
     */
    private final int LOAD_COUNT = 8;
    /**
     * Number of the last page requested; loadFileInfoRunnable increments it before the request, so
     * the first request after a reset to 0 asks for page 1, and a failed request decrements it
     * again.
     */
    private int page = 0;
    private final String ORDERBY_HOTTEST = "play_num";
    private final String ORDERBY_NETEST = "date";
    /**
     * Sort key sent to the server; starts as newest-first by date.
     */
    private String orderBy = ORDERBY_NETEST;
    private View view;
    private ZrcListView listView;
    private VideoAdapter adapter;
    /**
     * Total count from the last parsed reply; it stays unchanged when a reply lacks it, and
     * refreshData skips reloading once it is above zero.
     */
    private int total;
    private String FILE_TYPE = "video";
    private int mImageWidth;
    private int mImageHeight;
    private BaseApplication mApplication;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_allpic, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mApplication = BaseApplication.getInstance();

        // Timestamp of this list session, sent with every page request; only an accepted pull-down
        // refresh renews it, so load-more pages keep the same value.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sysTime = simpleDateFormat.format(new Date());
        Logger.d(TAG, "sysTime is:" + sysTime);
        // initView must run first, because initData attaches the adapter, header and footer to the
        // listView that initView looks up.
        initView();
        initData();

        // The first refresh starts only when NetworkUtil reports flag 2; with any other flag the
        // list stays empty until a later refresh.
        if (NetworkUtil.getConnFlag() == 2) {
            listView.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        // Redraws the existing rows on return; adapter was built in initData, which runs in
        // onActivityCreated before onResume.
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        DisplayMetrics dm = MyUtils.getScreenMetrics(getActivity());
        int screenWidth = dm.widthPixels;
        Logger.d(TAG, "mImageWidth is:" + screenWidth);
        client = new WebwerviceClient();
        // Rows use the full screen width and a height of 0.5625 of it, e.g. 1080 px wide gives
        // (int) 607.5 = 607 px high.
        adapter = new VideoAdapter(getActivity(), screenWidth, (int) (0.5625 * screenWidth));
        listView.setAdapter(adapter);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.sm_text_green));
        header.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setHeadable(header);

        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setFootable(footer);

        listView.startLoadMore();

        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        listView = (ZrcListView) view.findViewById(R.id.listView);
        // The two start listeners are instance fields initialised at construction, so they already
        // exist when initView registers them.
        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    @Override
    public void onScroll(ZrcAbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView absListView, int scrollState) {
        // 0: scroll idle
        if (scrollState == 0) {
            // The adapter is redrawn once scrolling stops so it renders with the idle flag set;
            // the same flag gates item clicks.
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void OnSortOrderChang(String order) {
        super.OnSortOrderChang(order);
        Logger.d(TAG, "<<<==OnSortOrderChang==>>>");
        // Only an exact match with the newest label selects date order; any other string,
        // including HOTTEST, selects play_num.
        if (order.equals(NETEST)) {
            orderBy = ORDERBY_NETEST;
        } else {
            orderBy = ORDERBY_HOTTEST;
        }
        // Paging is reset and both the adapter and the current page are emptied before loading;
        // without flag 2 the list is left empty and no load starts.
        page = 0;
        adapter.clearAllItem();
        fileRecords.clear();
        if (NetworkUtil.getConnFlag() != 2) {
            return;
        }
        new Thread(loadFileInfoRunnable).start();
    }

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // Only a fragment with no data yet reloads; once any reply reported a total above zero
        // this call does nothing.
        if (total > 0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
            return;
        }
        // The reset and reload are posted to MainActivity's UI thread because they touch the
        // adapter and fileRecords, which the handler also uses on that thread.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.getConnFlag() != 2) {
                    return;
                }
                page = 0;
                adapter.clearAllItem();
                fileRecords.clear();
                new Thread(loadFileInfoRunnable).start();
            }
        });

    }

    /** 下拉刷新 */
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            // Without flag 2 the header ends as failed and nothing loads.
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
                return;
            }
            // Within 30 seconds of the last accepted refresh the header ends as successful without
            // any request, keeping the current rows.
            if (!isRefershAble) {
                listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                Logger.d(TAG, "<<<==刷新太频繁 限制刷新频率==>>>");
                return;
            }
            // Accepting a refresh renews sysTime, so paging restarts from the current time.
            isRefershAble = false;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sysTime = simpleDateFormat.format(new Date());

            page = 0;
            adapter.clearAllItem();
            fileRecords.clear();
            new Thread(loadFileInfoRunnable).start();

            // Refreshing is enabled again 30 × 1000 ms = 30 s after it was accepted, whether or
            // not the load succeeded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRefershAble = true;
                }
            }, 30 * 1000);
        }
    };

    /**
     * Counts consecutive reloads made because a finished page had fewer than two approved records;
     * reset on success, on failure and when the limit is hit.
     */
    private int count_load_again;

    /** 上拉加载更多 */
    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            // Without flag 2 the footer just ends; page is untouched.
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setLoadMoreSuccess();
                return;
            }
            // Stops once the pages already requested cover total: with total 20, page 2 gives 16 <
            // 20 and loads page 3, after which 24 >= 20 ends the footer. While total is still 0
            // the check is 0 >= 0, so load-more does nothing before a first reply.
            if (page * LOAD_COUNT >= total) {
                listView.setLoadMoreSuccess();
                return;
            }
            // The load starts 800 ms later on a new thread; loadFileHandler is also the handler
            // that later receives its result.
            loadFileHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(loadFileInfoRunnable).start();
                }
            }, 800);

        }
    };

    /** 点击视频播放 */
    final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {
        @Override
        public void onItemClick(ZrcListView parent, View view, final int position, long id) {
            // Taps during scrolling are dropped; isGridViewIdle is set from onScrollStateChanged.
            if (!adapter.isGridViewIdle) {
                return;
            } else {
                int connFlag = NetworkUtil.getConnFlag();
                if (connFlag == 2) {
                    // With flag 2, no Wi-Fi and the application-wide first-notice flag still set,
                    // the user must confirm first; confirming clears the flag so later taps open
                    // directly, and cancelling does nothing.
                    if (!MyUtils.isWifi(MainActivity.activity) && mApplication.isFristNotWifiNotiy) {
                        String flowAdmire = MainActivity.activity.getResources().getString(R.string.flow_admire);
                        String notWifiNotify = MainActivity.activity.getResources().getString(R.string.not_wifi_use_data_notify);
                        String lookContinue = MainActivity.activity.getResources().getString(R.string.look_continue);
                        String cancel = MainActivity.activity.getResources().getString(R.string.cancel);
                        mApplication.ShowMessageDialog(MainActivity.activity, flowAdmire, notWifiNotify,
                                lookContinue, cancel, new BaseApplication.MessageCallBack() {
                                    @Override
                                    public void onMessageCallBackOK() {
                                        mApplication.isFristNotWifiNotiy = false;
                                        Logger.d(TAG, "<<<==onMessageCallBackOK==>>>" + position);
                                        // The item is read when the user confirms, so it is
                                        // whatever the adapter holds at that index at that moment.
                                        FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                                        Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                                        intent.putExtra("fileRecord", fileRecord);
                                        startActivity(intent);
                                    }

                                    @Override
                                    public void onMessageCallBackNO() {
                                    }
                                });
                        // Returns so the details screen opens only from the dialog callback.
                        return;
                    }
                }
                // Reached when the flag is not 2, on Wi-Fi, or after the notice was already
                // accepted; the record travels as the "fileRecord" extra.
                Logger.d(TAG, "<<<==onItemClick==>>>" + position);
                FileRecord fileRecord = (FileRecord) adapter.getItem(position);
                Intent intent = new Intent(MainActivity.activity, VideoDetailsActivity.class);
                intent.putExtra("fileRecord", fileRecord);
                startActivity(intent);
            }
        }
    };

    /**
     * Holds only the current page. Each load fills a list of its own on a worker thread, and
     * loadFileHandler takes it as the current page; it is read and trimmed on the main thread only.
     * Clearing it drops a page whose Youku lookups are still pending.
     */
    private List<FileRecord> fileRecords = new ArrayList<>();

    /** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail(listView.getResources().getString(R.string.load_failure));
        }
    };

    /** 加载一页视频数据 */
    final Runnable loadFileInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // With flag 1 the run ends at once, before page changes, and does not touch the list
            // indicators.
            if (NetworkUtil.getConnFlag() == 1) {
                return;
            }
            page++;
            // The request carries the file type, the sort key, the new page number, LOAD_COUNT and
            // sysTime.
            String result = client.findAllFileNew(FILE_TYPE, orderBy, page, LOAD_COUNT, sysTime);
            if (result == null) {
                Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
                // A failed request resets the retry counter and ends both the refresh and
                // load-more indicators on the UI thread; the next load-more asks for the same page.
                count_load_again = 0;
                page--;
                loadFileHandler.post(loadFailRunnable);

                return;
            }
            // 解析每个视频信息
            JSONArray videos = null;
            // A missing or non-integer total is only logged; total keeps its earlier value and the
            // reply is still used if it has a videos array.
            try {
                total = new JSONObject(result).getInt("total");
                Logger.d(TAG, "total is:" + total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                videos = new JSONObject(result).getJSONArray("videos");
            } catch (JSONException e) {
                e.printStackTrace();
                // 回复里没有列表（例如不是 JSON）：同请求失败
                count_load_again = 0;
                page--;
                loadFileHandler.post(loadFailRunnable);
                return;
            }
            // A new list for this page.
            List<FileRecord> records = new ArrayList<>();
            Gson gson = new Gson();
            // Each array entry is re-serialised and mapped to a FileRecord with Gson; an empty
            // array gives an empty page.
            for (int i = 0; i < videos.length(); i++) {
                JSONObject object = (JSONObject) videos.opt(i);
                String json = object.toString();
                FileRecord fileRecord = gson.fromJson(json, FileRecord.class);
                records.add(fileRecord);
            }
            // The page crosses to the main thread as the message object; the worker keeps no
            // reference to it after this.
            loadFileHandler.obtainMessage(LOAD_INFO_OVER, records).sendToTarget();
        }
    };

    /**
     * Message codes on loadFileHandler: a parsed page from loadFileInfoRunnable, or one lookup
     * reply carrying the record and its index in a Bundle.
     */
    private final int LOAD_INFO_OVER = 1;

    private final int LOAD_YOUKU_SINGLE_OVER = 2;

    /**
     * Replies received for the current page, compared with count_unnormal to know when every
     * lookup has returned.
     */
    private int count_update_to_server;

    /**
     * Records in the current page whose state was not "normal" when the page arrived, one lookup
     * each.
     */
    private int count_unnormal;

    /**
     * Created while the fragment is constructed, and every list, adapter and counter update below
     * happens inside handleMessage.
     */
    private Handler loadFileHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
                    // Replaces the previous page's records: any approved records from a page
                    // judged too small, or a page whose lookups are still pending, are dropped.
                    fileRecords = (List<FileRecord>) msg.obj;
                    // Both counters restart for each page, so replies counted for an earlier page
                    // never add to this one.
                    count_unnormal = count_update_to_server = 0;
                    for (int i = 0; i < fileRecords.size(); i++) {
                        final FileRecord fileRecord = fileRecords.get(i);
                        // Any state other than "normal" starts a lookup; states are expected to be
                        // non-null, since equals is called on them.
                        if (!fileRecord.getState().equals(NORMAL)) {
                            // 视频审核未通过
                            Logger.d(TAG, "<<<==审核未通过的==>>>");
                            count_unnormal++;
                            final String VIDEOID = fileRecord.getFile_id();
                            // The index is kept so the reply can be put back at the same place in
                            // fileRecords.
                            final int position = i;

                            final Runnable reqThumRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d(TAG, "<<<==reqThumRunnable==>>>");
                                    // Each lookup posts client_id and video_id as a UTF-8 form to
                                    // the Youku basic-info endpoint.
                                    HttpPost httpPost = new HttpPost(URL_YOUKU);
                                    // 建立一个NameValuePair数组，用于存储欲传送的参数
                                    List<NameValuePair> params = new ArrayList<>();
                                    // 添加参数
                                    params.add(new BasicNameValuePair("client_id", CLIENT_ID));
                                    params.add(new BasicNameValuePair("video_id", VIDEOID));
                                    Logger.d(TAG, "VIDEOID is:" + VIDEOID);
                                    try {
                                        // 设置字符集
                                        HttpEntity httpEntity = new UrlEncodedFormEntity(params, "UTF-8");
                                        // 设置参数实体
                                        httpPost.setEntity(httpEntity);
                                        // 获取HttpClient对象
                                        HttpClient httpClient = new DefaultHttpClient();
                                        // 获取HttpResponse实例
                                        HttpResponse httpResp = httpClient.execute(httpPost);
                                        // 判断是够请求成功
                                        if (httpResp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                                            // 获取返回的数据
                                            HttpEntity responseEntity = httpResp.getEntity();
                                            String result = EntityUtils.toString(responseEntity);
                                            JSONObject jsonObject = new JSONObject(result);
                                            String state = jsonObject.getString("state");
                                            String thumbnail = jsonObject.getString("thumbnail");
                                            Logger.d(TAG, "state is:" + state);
                                            fileRecord.setState(state);
                                            fileRecord.setThumjbnail(thumbnail);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        Logger.printStackTrace(TAG, e);
                                    }
                                    // 通知UI更新数据
                                    Message message = loadFileHandler.obtainMessage(LOAD_YOUKU_SINGLE_OVER, fileRecord);
                                    Bundle data = new Bundle();
                                    data.putInt("position", position);
                                    message.setData(data);
                                    message.sendToTarget();

                                    Logger.d(TAG, "<<<==reqThumRunnable finish==>>>");
                                }
                            };
                            // Lookups run on the shared static pool, so pages from several
                            // fragment instances queue on the same threads.
                            THREAD_POOL_EXECUTOR.execute(reqThumRunnable);
                            Logger.d(TAG, "<<<==THREAD_POOL_EXECUTOR.execute(reqThumRunnable)==>>>");
                        }
                    }
                    // Marks that every lookup for this page has been queued; the final merge in
                    // LOAD_YOUKU_SINGLE_OVER waits for it.
                    isTraversedOver = true;
                    // With no lookups pending the page is shown at once and the retry counter
                    // restarts.
                    if (count_unnormal == 0) {
                        Logger.d(TAG, "<<<==所有视频都通过审核 直接刷新UI==>>>");
                        adapter.addItem(fileRecords);
                        AllVideoShareFragment.this.listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
                        AllVideoShareFragment.this.listView.setLoadMoreSuccess();
                        adapter.notifyDataSetChanged();

                        isTraversedOver = false;
                        count_load_again = 0;
                    }
                    break;

                case LOAD_YOUKU_SINGLE_OVER:
                    Logger.d(TAG, "<<<==更新服务器数据==>>>");
                    if (!fileRecords.contains(msg.obj)) {
                        break;// 已被替换的那一页的回复
                    }
                    count_update_to_server++;
                    // 添加到视频列表中
                    final FileRecord fileRecord = (FileRecord) msg.obj;
                    // The record is removed and re-added at its recorded index, so the page keeps
                    // the server's order.
                    int position = (int) msg.getData().get("position");
                    fileRecords.remove(position);
                    fileRecords.add(position, fileRecord);
                    // A reply of fail or blocked removes the record on the server; any other
                    // state, including an old state kept after a failed lookup, is written back
                    // with updateFileRecord. Both calls run on the pool and their results are only
                    // logged.
                    if (fileRecord.getState().equals(FAIL) || fileRecord.getState().equals(BLOCKED)) {
                        // 通知服务端删除视频
                        Logger.d(TAG, "<<<==视频转码失败或已被屏蔽 删除服务器对应数据==>>>");
                        final Runnable deleteRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.deleteFileRecord(fileRecord.getFile_id());
                                Logger.d(TAG, "deleteFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(deleteRunnable);
                    } else {
                        Logger.d(TAG, "<<<==更新服务器数据==>>>");
                        // 更新文件信息
                        final Runnable updateRunnable = new Runnable() {
                            @Override
                            public void run() {
                                String result = client.updateFileRecord(fileRecord);
                                Logger.d(TAG, "updateFileRecord result is:" + result);
                            }
                        };
                        THREAD_POOL_EXECUTOR.execute(updateRunnable);
                    }

                    // Runs on the reply that brings the count up to count_unnormal; e.g. with 3
                    // lookups it runs on the third reply.
                    if (isTraversedOver && count_update_to_server == count_unnormal) {
                        Logger.d(TAG, "<<<==从优酷取数据完毕，再次遍历审核通过数==>>>");
                        // Stepping i back after a removal keeps the next element from being
                        // skipped: with states normal, fail, blocked, normal, index 1 is removed,
                        // i returns to 1 and the blocked record now there is removed too.
                        for (int i = 0; i < fileRecords.size(); i++) {
                            if (!fileRecords.get(i).getState().equals(NORMAL)) {
                                Logger.d(TAG, "<<<==再次遍历  视频未审核通过==>>>");
                                // 视频审核未通过
                                fileRecords.remove(i);
                                i--;
                            }
                        }
                        // A page left with 0 or 1 records is not shown and the next page is
                        // requested instead; count_load_again goes 1, 2, 3 with a reload each, and
                        // on the fourth such page both indicators end with the rows unchanged.
                        if (fileRecords.size() < 2) {
                            Logger.d(TAG, "<<<==审核通过数据太少不够一屏 加载下一页==>>>");
                            count_load_again++;
                            isTraversedOver = false;
                            count_unnormal = count_update_to_server = 0;
                            if (count_load_again > 3) {
                                Logger.d(TAG, "<<<==加载次数超限，通知刷新失败==>>>");
                                listView.setLoadMoreSuccess();
                                listView.setRefreshFail();
                                count_load_again = 0;
                                return;
                            }
                            Logger.d(TAG, "数据太少 加载第" + count_load_again + "次");
                            new Thread(loadFileInfoRunnable).start();
                            return;
                        }
                        Logger.d(TAG, "显示条数 is:" + fileRecords.size());
                        // 刷新UI显示
                        Logger.d(TAG, "<<<==刷新UI==>>>");
                        adapter.addItem(fileRecords);
                        AllVideoShareFragment.this.listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
                        AllVideoShareFragment.this.listView.setLoadMoreSuccess();
                        adapter.notifyDataSetChanged();

                        isTraversedOver = false;
                        // All counters restart so the next page is judged from zero.
                        count_load_again = count_update_to_server = count_unnormal = 0;
                    }
                    break;
            }
        }
    };

    /**
     * Set false when a pull-down refresh is accepted and true again 30 s later.
     */
    private boolean isRefershAble = true;

    /**
     * Created in initData; used by the page loader and by the update and delete tasks on the pool.
     */
    private WebwerviceClient client;

    private final String URL_YOUKU = "https://openapi.youku.com/v2/videos/show_basic.json";

    /**
     * State strings compared with FileRecord.getState() after both the page load and each lookup
     * reply.
     */
    private final String NORMAL = "normal";

    private final String FAIL = "fail";

    private final String BLOCKED = "blocked";

    private String sysTime;

    /**
     * True from the end of the LOAD_INFO_OVER dispatch loop until the page is shown or retried.
     */
    private boolean isTraversedOver;


    /**
     * Pool sizing follows the processor count: with 4 processors the core size is 5 and the
     * maximum 9. Because the LinkedBlockingQueue has no capacity bound, tasks queue once the core
     * threads exist instead of adding threads up to the maximum.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    /**
     * Idle threads beyond the core size end after 10 seconds; core threads stay.
     */
    private static final long KEEP_ALIVE = 10L;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // Thread names carry a running number starting at 1, counted across all instances
            // since the factory is static.
            return new Thread(r, "YOUKUTHUMLoader#" + mCount.getAndIncrement());
        }
    };
    /**
     * Static and public, so one pool serves every instance of this fragment.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE,
            KEEP_ALIVE, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), sThreadFactory);

    /**
     * Client id sent with every lookup, read from YouKuUpload when the fragment is created.
     */
    private String CLIENT_ID = YouKuUpload.getCLIENT_ID();
}
