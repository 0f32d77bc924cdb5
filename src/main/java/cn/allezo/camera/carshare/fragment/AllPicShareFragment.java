/*
 * Shows shared pictures in a pull-to-refresh ZrcListView backed by ImageAdapter, fetched from
 * WebwerviceClient eight at a time. A pull-down, refreshData and a sort-order change each reset
 * page to 0, clear the adapter and start loadFileInfoRunnable on a new thread; load-more starts it
 * after an 800 ms delay while more items remain. The worker advances page, fetches and parses one
 * page, and posts the records to loadFileHandler, which appends them on the main thread and ends
 * both spinners. page, total, orderBy and sysTime are shared between the UI callbacks and the
 * worker threads.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zrc.widget.SimpleFooter;
import zrc.widget.SimpleHeader;
import zrc.widget.ZrcAbsListView;
import zrc.widget.ZrcListView;

/**
 * 说明：图片共享下面全部图片子界面
 */
public class AllPicShareFragment extends BaseFragment implements ZrcListView.OnScrollListener {
    private final String TAG = AllPicShareFragment.class.getSimpleName();
    private View view;
    private ZrcListView listView;
    private ImageAdapter adapter;
    private int mImageWidth, mImageHeight;
    private String sysTime;
    private WebwerviceClient client;
    private final int LOAD_COUNT = 8;// 每次加载8条
    /**
     * Set from each reply's total field and compared with page * LOAD_COUNT to decide whether
     * load-more asks again; it stays 0 until a reply sets it, and refreshData skips reloading once
     * it is positive.
     */
    private int total;// 总数量
    /**
     * Number of the last page asked for; 0 means none yet, since the worker increments it before
     * each request.
     */
    private int page = 0;
    private final String ORDERBY_HOTTEST = "play_num";
    private final String ORDERBY_NETEST = "date";
    /**
     * Sort key sent with each request; set from the stored sort label in initData and from
     * OnSortOrderChang.
     */
    private String orderBy = ORDERBY_NETEST;// 数据排序
    private String FILE_TYPE = "picture";// 文件类型
    private BaseApplication mApplication;
    private final int LOAD_INFO_OVER = 0x01;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_allpic, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Sent with every page request; a pull-down takes it anew.
        sysTime = formatter.format(new Date());
        initView();
        initData();
        // The first load only starts when getConnFlag() returns 2; otherwise the list stays empty
        // until a pull-down, refreshData or sort change.
        if (NetworkUtil.getConnFlag() == 2) {
            listView.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        adapter.notifyDataSetChanged();
    }

    /**
     * Needs the view set in onCreateView; registers this fragment as scroll listener and wires the
     * pull-down and load-more listeners defined below.
     */
    private void initView() {
        listView = (ZrcListView) view.findViewById(R.id.listView);
        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    private void initData() {
        // NETEST and HOTTEST have to be filled before the sort comparison below and before
        // OnSortOrderChang compares against them.
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        int imageViewWidth = MyUtils.getScreenMetrics(getActivity()).widthPixels;
        client = new WebwerviceClient();
        // Rows are as wide as the screen and 0.5625 (9/16) of that high, cast down to an int: a
        // 1080 px wide screen gives 1080 x 607.
        adapter = new ImageAdapter(getActivity(), imageViewWidth, (int) (imageViewWidth * 0.5625));
        listView.setAdapter(adapter);

        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.sm_text_green));
        header.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setHeadable(header);

        // 设置加载更多的样式（可选）
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setFootable(footer);

        listView.startLoadMore();// 开启LoadingMore功能

        // 监听事件
        listView.setOnItemClickListener(itemClickListener);
        // A stored sort label equal to the newest label selects date; any other label selects
        // play_num.
        orderBy = mApplication.getSortOrder().equals(NETEST) ? ORDERBY_NETEST
                : ORDERBY_HOTTEST;
    }

    /**
     * Takes a new sysTime and sets page to 0 before clearing the adapter, so the worker asks for
     * page 1 as of the new time. Without network the refresh is ended as failed at once and
     * nothing is cleared.
     */
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setRefreshFail(getResources().getString(
                        R.string.please_try_again_after_networking));
                return;
            }
            sysTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            page = 0;
            adapter.clearAllItem();
            new Thread(loadFileInfoRunnable).start();
        }
    };

    /**
     * Triggered on pull-up; the footer is always ended through setLoadMoreSuccess, either here or
     * when the load finishes.
     */
    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            // 上拉加载更多时触发
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setLoadMoreSuccess();
                return;
            }
            // Stops once the pages already asked for cover total. With total 20: 1 * 8 = 8 < 20
            // loads page 2, 16 < 20 loads page 3, then 24 >= 20 ends load-more. With total still
            // 0, it ends at once.
            if (page * LOAD_COUNT >= total) {
                listView.setLoadMoreSuccess();
                return;
            }
            // The worker thread is started 800 ms later, from the main thread through
            // loadFileHandler.
            loadFileHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(loadFileInfoRunnable).start();
                }
            }, 800);
        }
    };

    final ZrcListView.OnItemClickListener itemClickListener = new ZrcListView.OnItemClickListener() {

        @Override
        public void onItemClick(ZrcListView parent, View view, int position,
                                long id) {
            // Taps are ignored while the list scrolls, using the same idle flag the scroll
            // listener sets on the adapter.
            if (!adapter.isGridViewIdle) {
                return;
            }
            Logger.d(TAG, "<<<==onItemClick==>>>" + position);
            FileRecord fileRecord = (FileRecord) adapter.getItem(position);
            Intent intent = new Intent(MainActivity.activity,
                    PicDetailsActivity.class);
            intent.putExtra("fileRecord", fileRecord);
            AllPicShareFragment.this.startActivity(intent);
            Logger.e(TAG, "fileID is:" + fileRecord.getFile_id());
        }
    };

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // 0 表示滚动停止
        if (scrollState == 0) {
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
    }

    @Override
    public void OnSortOrderChang(String sortOrder) {
        super.OnSortOrderChang(sortOrder);
        Logger.d(TAG, "<<<==OnSortOrderChang==>>>");
        // sortOrder is compared with the label loaded in initData; any other value means hottest.
        // sysTime is kept as it was, whereas a pull-down takes a new one.
        if (sortOrder.equals(NETEST)) {
            orderBy = ORDERBY_NETEST;
        } else {
            orderBy = ORDERBY_HOTTEST;
        }
        page = 0;
        adapter.clearAllItem();
        // The list is cleared even without network, and then stays empty until a later load.
        if (NetworkUtil.getConnFlag() != 2) {
            return;
        }
        new Thread(loadFileInfoRunnable).start();
    }

    /**
     * 刷新数据
     */
    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // Loads only while no reply has set a positive total; the reset and thread start run on
        // the main thread through MainActivity.activity.
        if (total > 0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
            return;
        }
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NetworkUtil.getConnFlag() != 2) {
                    return;
                }
                page = 0;
                adapter.clearAllItem();
                new Thread(loadFileInfoRunnable).start();
            }
        });
    }

    /** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail(listView.getResources().getString(R.string.load_failure));
        }
    };

    /**
     * 加载文件信息线程
     */
    final Runnable loadFileInfoRunnable = new Runnable() {
        // Does nothing when getConnFlag() returns 1; any other value makes a request.
        @Override
        public void run() {
            // Runs on a worker thread, so all list and adapter changes go through loadFileHandler.
            if (NetworkUtil.getConnFlag() != 1) {
                // Incremented before the request, so the first request after a reset asks for page
                // 1. A failed request takes it back, and the next load-more asks for the same one.
                page++;
                JSONArray jsonArray = null;
                // Every page after one reset sends the same sysTime, together with orderBy and
                // LOAD_COUNT.
                String result = client.findAllFileNew(FILE_TYPE, orderBy, page,
                        LOAD_COUNT, sysTime);
                if (result == null) {
                    Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
                    page--;
                    // 主线程执行
                    loadFileHandler.post(loadFailRunnable);
                    return;
                }
                try {
                    // If total is missing, the previous total stays in place. If videos is
                    // missing, the load fails like a null result.
                    total = new JSONObject(result).getInt("total");
                    Logger.d(TAG, "total is:" + total);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    jsonArray = new JSONObject(result).getJSONArray("videos");
                } catch (JSONException e) {
                    e.printStackTrace();
                    page--;// 回复里没有列表（例如不是 JSON）：同请求失败
                    loadFileHandler.post(loadFailRunnable);
                    return;
                }
                // Each load fills its own list and hands it to the handler with the message, so a
                // refresh and a load-more running together never share one.
                List<FileRecord> fileRecords = new ArrayList<FileRecord>();
                Gson gson = new Gson();
                // jsonArray is not null here, since a failed getJSONArray returned above; each
                // element is turned into a FileRecord by Gson from its JSON text.
                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
                    FileRecord fileRecord = gson.fromJson(
                            jsonObject.toString(), FileRecord.class);
                    fileRecords.add(fileRecord);
                }
                // An empty array still posts a message, which appends nothing and ends both
                // spinners as a success.
                loadFileHandler.obtainMessage(LOAD_INFO_OVER, fileRecords).sendToTarget();
            }
        }
    };

    /**
     * Built with the no-argument Handler constructor, so it runs messages on the looper of the
     * thread that creates the fragment.
     */
    private Handler loadFileHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
                    // msg.obj is the list one load built; it is appended after the existing rows,
                    // so pages show in the order their messages are handled.
                    adapter.addItem((List<FileRecord>) msg.obj);
                    adapter.notifyDataSetChanged();
                    listView.setLoadMoreSuccess();
                    // The view's resources: the fragment may be detached by the time the load ends.
                    listView.setRefreshSuccess(listView.getResources().getString(
                            R.string.load_successfully));
                    break;
            }
        }
    };

    /**
     * Localized newest and hottest labels, empty until initData reads them from resources.
     */
    public String NETEST = "";
    public String HOTTEST = "";
}
