/*
 * Shows a paged ranking of shared files in a pull-to-refresh list, above which a header shows the
 * signed-in user's own rank. Network requests run on plain worker threads started from the
 * refresh, load-more, resume and refreshData paths, and their results and failures come back
 * through loadRankHandler to update the adapter and views. page and total are shared between the
 * worker threads and the UI callbacks: a refresh resets page to 0 and clears the adapter, each
 * list load advances page before its request, and load more stops once page times LOAD_COUNT
 * reaches total. Loads start only while NetworkUtil.getConnFlag() returns 2.
 */
package cn.allezo.camera.carshare.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.adapter.RankAdapter;
import cn.allezo.camera.common.FileRanking;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.ImageUtil;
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

public class RankingFragment extends BaseFragment implements ZrcListView.OnScrollListener {

    private final String TAG = RankingFragment.class.getSimpleName();
    private View view;
    private ZrcListView listView;
    private ImageView iv_myHead;
    private TextView tv_nick, tv_rank, tv_tx2, tv_mynick ;
    private RankAdapter adapter;
    private WebwerviceClient client = new WebwerviceClient();
    /**
     * Both the request size and the step used to number ranks, so changing it changes both.
     */
    private final int LOAD_COUNT = 10;
    /**
     * Pages requested so far; 0 means none, and the next load asks for page 1.
     */
    private int page = 0;
    /**
     * Item count from the server's last parsed reply; it stays 0 until then, which makes load more
     * end at once and lets refreshData reload.
     */
    private int total;
    private BaseApplication mApplication;
    /**
     * Phone number the header was last loaded for; onResume compares it with the application's to
     * spot an account switch.
     */
    private String currentPhone;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_ranking, container, false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
        currentPhone = mApplication.getPhoneNum();

        initView();
        initData();
        if(NetworkUtil.getConnFlag() == 2){
            // The refresh goes through the start listener registered in initView,
            // onPulldownRefreshListener, which loads both the list and the user's own rank.
            listView.refresh();
        }else{
            tv_tx2.setVisibility(View.GONE);
            tv_mynick.setVisibility(View.GONE);
            tv_nick.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
        if(mApplication.isLogin && !currentPhone.equals(mApplication.getPhoneNum())){
            Logger.d(TAG, "<<<==账户切换后更新数据==>>>");
            currentPhone = mApplication.getPhoneNum();
            if(NetworkUtil.getConnFlag() != 2){
                return;
            }
            // Only the header is reloaded after an account switch; the ranking list itself does
            // not depend on the account.
            new Thread(loadMyRankRunnable).start();
        }else if(!mApplication.isLogin){
            Logger.d(TAG, "<<<==未登录清除数据==>>>");
            currentPhone = "";
            tv_mynick.setVisibility(View.GONE);
            tv_nick.setVisibility(View.GONE);
            tv_rank.setVisibility(View.GONE);
            tv_tx2.setVisibility(View.VISIBLE);
            tv_tx2.setText(R.string.had_not_login);
        }
    }

    private void initData() {
        adapter = new RankAdapter(getActivity());
        listView.setAdapter(adapter);

        // 设置下拉刷新的样式
        SimpleHeader header = new SimpleHeader(getActivity());
        header.setTextColor(getResources().getColor(R.color.sm_text_green));
        header.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setHeadable(header);

        // 设置加载更多的样式
        SimpleFooter footer = new SimpleFooter(getActivity());
        footer.setCircleColor(getResources().getColor(R.color.sm_text_green));
        listView.setFootable(footer);
        listView.startLoadMore();
    }

    private void initView() {
        iv_myHead = (ImageView)view.findViewById(R.id.iv_myhead);
        tv_nick = (TextView)view.findViewById(R.id.tv_mynick);
        tv_rank = (TextView)view.findViewById(R.id.tv_myrank);
        tv_mynick = (TextView)view.findViewById(R.id.tv_mynick);
        listView = (ZrcListView)view.findViewById(R.id.listView);
        tv_tx2 = (TextView)view.findViewById(R.id.tx2);

        listView.setOnScrollListener(this);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        if (scrollState == 0) {
            // Scroll state 0 sets the adapter's idle flag and redraws the list; any other state
            // clears the flag.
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

    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener()
    {
        @Override
        public void onStart()
        {
            if(NetworkUtil.getConnFlag() != 2){
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
                return;
            }
            // Reset on the UI thread before the threads start, so the first load takes page 1 and
            // its ranks begin at 1.
            page = 0;
            adapter.clearAllItem();
            new Thread(loadRankRunnable).start();
            new Thread(loadMyRankRunnable).start();
        }

    };

    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener()
    {
        @Override
        public void onStart()
        {
            if(NetworkUtil.getConnFlag() != 2){
                listView.setLoadMoreSuccess();
                return;
            }
            // For example, with total 25 and page 3, 3 * 10 = 30 >= 25, so there is nothing more
            // to fetch and the footer is closed.
            if(page * LOAD_COUNT >= total){
                listView.setLoadMoreSuccess();
                return;
            }
            // The next page is requested on a fresh thread after an 800 ms delay posted on the UI
            // handler.
            loadRankHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    new Thread(loadRankRunnable).start();
                }
            }, 800);
        }
    };

    /** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail();
        }
    };

    final Runnable loadRankRunnable= new Runnable() {

        @Override
        public void run() {
            Logger.e(TAG, "<<<==loadRankRunnable ==>>>");
            // page is 1-based when sent. It advances on the worker thread before the request; this
            // load keeps its own copy, which a refresh resetting page does not change.
            int current = ++page;
            String result = client.findFileRanking(current, LOAD_COUNT);
            if(result == null){
                Logger.e(TAG, "<<<==排名信息获取异常 result is null==>>>");
                page--;// 这一页没取到，下次加载更多再取它
                loadRankHandler.post(loadFailRunnable);
                return;
            }
            try {
                // If total cannot be parsed it keeps its previous value, and the page is still
                // shown if its file list parses.
                total = new JSONObject(result).getInt("total");
                Logger.d(TAG, "total is:" + total);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONObject(result).getJSONArray("files");
            } catch (JSONException e) {
                e.printStackTrace();
                page--;// 回复里没有列表（例如不是 JSON）：同请求失败
                loadRankHandler.post(loadFailRunnable);
                return;
            }
            // fileRankings is this load's own page, handed with the message to the handler, which
            // passes it to adapter.addItem.
            List<FileRanking> fileRankings = new ArrayList<FileRanking>();
            JSONObject jsonObject;
            Gson gsons = new Gson();
            for(int i=0; i<jsonArray.length(); i++){
                jsonObject = (JSONObject)jsonArray.opt(i);
                Logger.d(TAG, jsonObject.toString());
                FileRanking fileRanking = gsons.fromJson(jsonObject.toString(), FileRanking.class);
                // Ranks run on across pages: on page 3 the first item (i = 0) gets (3 - 1) * 10 +
                // 0 + 1 = 21.
                fileRanking.setRangking((current - 1)*LOAD_COUNT + i + 1);
                fileRankings.add(fileRanking);
            }
            loadRankHandler.obtainMessage(LOAD_INFO_OVER, fileRankings).sendToTarget();
        }
    };

    private final int LOAD_INFO_OVER = 1;
    /**
     * Created with no Looper argument, the handler runs its work on the thread that built the
     * fragment, which is where the adapter and list are touched.
     */
    private Handler loadRankHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    List<FileRanking> fileRankings = (List<FileRanking>) msg.obj;
                    adapter.addItem(fileRankings);
                    adapter.notifyDataSetChanged();
                    // Both footer and header are closed, since one load thread serves both
                    // pull-down refresh and load more.
                    listView.setLoadMoreSuccess();
                    // The view's resources: the fragment may be detached by the time the load ends.
                    listView.setRefreshSuccess(listView.getResources().getString(R.string.load_successfully));
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>" + fileRankings.size());
                    break;
            }
        };
    };

    @Override
    public void refreshData() {
        super.refreshData();
        Logger.d(TAG, "<<<==refreshData==>>>");
        // Any data already received blocks this reload, so a reconnection does not wipe a loaded
        // list.
        if(total > 0) {
            Logger.d(TAG, "<<<==已有数据 不刷新==>>>");
            return;
        }
        // page and the adapter are reset on the UI thread, like the pull-down path, before the
        // worker threads start.
        MainActivity.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(NetworkUtil.getConnFlag() != 2){
                    return;
                }
                page = 0;
                adapter.clearAllItem();
                new Thread(loadRankRunnable).start();
                new Thread(loadMyRankRunnable).start();
            }
        });
    }

    final Runnable loadMyRankRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.e(TAG, "<<<==loadMyRankRunnable ==>>>");
            // Without the activity nothing is loaded. The UI updates below go through
            // loadRankHandler and the views, so they also run after the user has left.
            if(MainActivity.activity == null) return;
            if(!mApplication.isLogin){
                loadRankHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        tv_mynick.setVisibility(View.GONE);
                        tv_nick.setVisibility(View.GONE);
                        tv_rank.setVisibility(View.GONE);
                        tv_tx2.setVisibility(View.VISIBLE);
                        tv_tx2.setText(R.string.had_not_login);
                        iv_myHead.setImageDrawable(iv_myHead.getResources().getDrawable(R.drawable.default_head_icon));
                    }
                });
                return;
            }

            // Blocking request on this worker thread; every outcome below is posted back through
            // loadRankHandler.
            final String result = client.findMyFileRanking(mApplication.getPhoneNum());
            if(result == null || result.equals("-1")) {
                loadRankHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply of -1 hides name and rank and shows the had_not_my_rank text; a
                        // null reply only marks the refresh failed with the load_failure text.
                        if(result != null && result.equals("-1")){
                            listView.setRefreshFail("");
                            tv_mynick.setVisibility(View.GONE);
                            tv_nick.setVisibility(View.GONE);
                            tv_rank.setVisibility(View.GONE);
                            tv_tx2.setVisibility(View.VISIBLE);
                            tv_tx2.setText(R.string.had_not_my_rank);
                        }else{
                            listView.setRefreshFail(listView.getResources().getString(R.string.load_failure));
                        }
                    }
                });
                return;
            }

            Gson gson = new Gson();
            final FileRanking myFileRanking = gson.fromJson(result, FileRanking.class);
            loadRankHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    tv_nick.setText(myFileRanking.getUser_name());
                    tv_rank.setText(String.valueOf(myFileRanking.getRangking()));
                    // The avatar is decoded from a file under IMAGE_PATH named by the phone number
                    // with a .dat suffix.
                    iv_myHead.setImageBitmap(ImageUtil.decodeBmp(iv_myHead.getContext(), mApplication.IMAGE_PATH + mApplication.getPhoneNum() + ".dat"));

                    tv_tx2.setVisibility(View.VISIBLE);
                    tv_tx2.setText(R.string.rank);
                    tv_mynick.setVisibility(View.VISIBLE);
                    tv_nick.setVisibility(View.VISIBLE);
                    tv_rank.setVisibility(View.VISIBLE);
                }
            });
        }
    };
}
