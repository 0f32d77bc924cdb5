/*
 * Shows one shared picture with its poster's details and counters, a paged pull-to-refresh list of
 * its comments, and controls to like, share or post a comment. Network calls run on plain threads.
 * loadCommentInfoRunnable fetches comment pages, which loadCommentHandler adds to the adapter on
 * the main thread. publishRunnable posts a comment whose status code handler turns into a toast,
 * and addPlayTotalRunnable raises the view count. The refresh and load-more paths share the page
 * and total fields. Comment and view counts are read from and written to per-file-id caches on
 * mappApplication, so counts changed here take precedence over those in the FileRecord.
 */
package cn.allezo.camera.carshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.carshare.adapter.CommentAdapter;
import cn.allezo.camera.carshare.loader.CheckboxLoader;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.carshare.loader.MyUtils;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.utils.ValidatorTool;
import cn.allezo.camera.webservice.WebwerviceClient;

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

public class PicDetailsActivity extends BaseActivity implements ZrcListView.OnScrollListener, android.widget.CompoundButton.OnCheckedChangeListener {
    private final String TAG = PicDetailsActivity.class.getSimpleName();
    private ZrcListView listView;
    private CommentAdapter adapter;
    private InputMethodManager inputMethodManager;
    private WebwerviceClient client = new WebwerviceClient();
    /**
     * Used as msg.what for loadCommentHandler. It shares the value 1 with SUCCESS_COMMENT, which
     * is harmless because the two go to different handlers.
     */
    private final int LOAD_INFO_OVER = 1;//加载动态完毕
    /**
     * Width and height in pixels requested for the poster's head icon.
     */
    private final int ICON_PIX = 60;
    /**
     * Page size sent to findFileReview, and the multiplier in the has-more check.
     */
    private final int LOAD_COUNT = 10;
    /**
     * Comment count reported by the last successful response. Each page overwrites it.
     */
    private int total;
    /**
     * Number of the last page requested; a failed request rolls it back. The loader increments it
     * before fetching, so 0 means the next fetch is page 1.
     */
    private int page = 0;
    /**
     * Status codes that publishRunnable reads from the server reply and sends as msg.what to
     * handler.
     */
    private final int SUCCESS_COMMENT = 1;
    private final int FAILURE_COMMENT = 0;
    private final int FORBID_COMMENT = 2;
    private final int ILLEGAL_COMMENT = 3;
    private FileRecord fileRecord;
    private ImageView iv_back, iv_image;
    private ImageView iv_head;
    private PopupWindow popupWindow;
    private TextView tv_nick;
    private TextView tv_date;
    private TextView tv_describe;
    private Drawable appreciate_dra;//点赞小图标
    private CheckBox cb_look, cb_appreciate, cb_comment, cb_share;//浏览  赞赏  评论  分享

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picdetails);
        initView();
        initData();
        // Starts the first page load only when getConnFlag() returns 2, the same value every other
        // network check here requires.
        if (NetworkUtil.getConnFlag() == 2) {
            new Thread(loadCommentInfoRunnable).start();
        }
        // Built after initData so the popup's listeners can rely on fileRecord being set.
        popupWindow = new CommentPopupWindow(this);
    }

    private void initView() {
        iv_head = (ImageView) findViewById(R.id.headIcon);
        iv_image = (ImageView) findViewById(R.id.iv_image);
        tv_nick = (TextView) findViewById(R.id.nick);
        tv_date = (TextView) findViewById(R.id.date);
        tv_describe = (TextView) findViewById(R.id.describe);
        iv_back = (ImageView) findViewById(R.id.back);
        listView = (ZrcListView) findViewById(R.id.listView);
        cb_look = (CheckBox) findViewById(R.id.cb_look);
        cb_appreciate = (CheckBox) findViewById(R.id.cb_appreciate);
        cb_comment = (CheckBox) findViewById(R.id.cb_comment);
        cb_share = (CheckBox) findViewById(R.id.cb_share);
        iv_back.setOnClickListener(onBackListener);
        listView.setDivider(getResources().getDrawable(R.drawable.list_shap));// 设置分隔线样式
        listView.setDividerHeight(30);
        listView.setOnRefreshStartListener(onPulldownRefreshListener);
        listView.setOnLoadMoreStartListener(onPullRefreshListener);
        listView.setOnScrollListener(this);
        cb_appreciate.setOnCheckedChangeListener(this);
        cb_comment.setOnCheckedChangeListener(this);
        cb_share.setOnCheckedChangeListener(this);
        iv_image.setOnClickListener(onShowOriginalListener);
        appreciate_dra = getResources().getDrawable(R.drawable.appreciate);
        // Compound drawables are not drawn without bounds. The drawable is sized to its intrinsic
        // minimum before initData attaches it.
        appreciate_dra.setBounds(0, 0, appreciate_dra.getMinimumWidth(), appreciate_dra.getMinimumHeight());
    }

    private void initData() {
        // The launching intent must carry a FileRecord under "fileRecord". Without one, fileRecord
        // is null and the next line throws NullPointerException.
        fileRecord = (FileRecord) getIntent().getSerializableExtra("fileRecord");
        tv_nick.setText(ValidatorTool.hidPhoneNum(fileRecord.getUser_name()));//昵称
        tv_date.setText(fileRecord.getDate());//时间
        String des = fileRecord.getDescription();
        if (des == null || des.equals("")) {
            des = getResources().getString(R.string.to_look_my_share);
        }
        tv_describe.setText(des);//描述

        cb_look.setText(fileRecord.getPlay_num());//浏览总数
        cb_appreciate.setText(String.valueOf(fileRecord.getUp_count()));// 点赞总数
        cb_appreciate.setCompoundDrawables(appreciate_dra, null, null, null);//设置左边的图标
        // The liked state is looked up only for a logged-in user, keyed by file id and the user's
        // phone number.
        if (mappApplication.isLogin) {
            //查询是否已经点过赞
            CheckboxLoader.build(this).bind(fileRecord.getFile_id(), cb_appreciate, String.valueOf(fileRecord.getUp_count()), mappApplication.getPhoneNum(), true);
        }
        // An empty string means no cached count. A cached value is one this screen incremented
        // after posting a comment, and it wins over the count in the record.
        String publichCach = mappApplication.getPublichCach(fileRecord.getFile_id());
        if (publichCach.equals("")) {
            cb_comment.setText(String.valueOf(fileRecord.getComment_count()));
        } else {
            cb_comment.setText(publichCach);
        }
        // The view-count cache follows the same rule. addPlayTotalRunnable writes it after each
        // visit.
        String lookCach = mappApplication.getLookCach(fileRecord.getFile_id());
        if (lookCach.equals("")) {
            cb_look.setText(fileRecord.getPlay_num());
        } else {
            cb_look.setText(lookCach);
        }
        if (NetworkUtil.getConnFlag() == 2) {
            new Thread(addPlayTotalRunnable).start();
        }
        int width = MyUtils.getScreenMetrics(this).widthPixels;
        // Fixes the picture at 9:16 of the screen width. For example, 1080 px gives 1080 × 0.5625
        // = 607.5, which is truncated to 607.
        int height = (int) (width * 0.5625);

        ViewGroup.LayoutParams picParams = iv_image.getLayoutParams();
        picParams.width = width;
        picParams.height = height;
        iv_image.setLayoutParams(picParams);
        ImageLoader loader = BaseApplication.getInstance().getLoader();
        loader.bindBitmap(fileRecord.getUser_image(), iv_head, ICON_PIX, ICON_PIX, true, null);
        loader.bindBitmap(fileRecord.getUrl(), iv_image, width, height, true, null);
        ((TextView) findViewById(R.id.file_manage_titile)).setText(R.string.pic_details);
        findViewById(R.id.tv_options).setVisibility(View.GONE);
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
        // The header and footer must be set before this call, which starts the load-more state
        // with the footer attached.
        listView.startLoadMore();
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * popupWindow
     */
    class CommentPopupWindow extends PopupWindow {
        private View mMenuView;
        private EditText edi_comment;
        private Button bt_comment;

        /**
         * Full-width, content-height popup. It is focusable so the EditText can take typing, and
         * SOFT_INPUT_ADJUST_RESIZE lets the keyboard push it up. The transparent ColorDrawable is
         * a background for the popup window.
         */
        public CommentPopupWindow(Activity context) {
            super(context);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMenuView = inflater.inflate(R.layout.popwindow_comment, null);
            edi_comment = (EditText) mMenuView.findViewById(R.id.edi_comment);
            bt_comment = (Button) mMenuView.findViewById(R.id.bt_comment);
            this.setContentView(mMenuView);
            this.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
            this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            this.setFocusable(true);
            this.setOutsideTouchable(false);
            this.setAnimationStyle(R.style.AnimBottom);
            ColorDrawable dw = new ColorDrawable(0x00000000);
            this.setBackgroundDrawable(dw);
            this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            bt_comment.setOnClickListener(OnCommentClickListener);
        }

        /**
         * Checks run in this order: logged in, non-empty text, then network flag 2. Only the empty
         * string is rejected, so text of spaces still posts. The keyboard is hidden while the
         * EditText still has a window token, then the popup is dismissed.
         */
        final View.OnClickListener OnCommentClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mappApplication.isLogin) {
                    showToast(getResources().getString(R.string.please_login_before_the_operation));
                    return;
                }
                if (edi_comment.getText().toString().equals("")) {
                    showToast(getResources().getString(R.string.publish_content_cannot_empty));
                    return;
                }
                if (NetworkUtil.getConnFlag() != 2) {
                    showToast(getResources().getString(R.string.network_not_connect));
                    return;
                }
                inputMethodManager.hideSoftInputFromWindow(edi_comment.getWindowToken(), 0);
                new Thread(publishRunnable).start();
                dismiss();
            }
        };

        /**
         * Runs off the main thread. It reads the text before the UI-thread clear below, so the
         * posted content is what was typed. Both user name and user id are set to the phone
         * number.
         */
        final Runnable publishRunnable = new Runnable() {
            @Override
            public void run() {
                FileReview comment = new FileReview();
                comment.setFile_id(fileRecord.getFile_id());
                comment.setContent(edi_comment.getText().toString());
                comment.setUser_name(mappApplication.getPhoneNum());
                comment.setUser_id(mappApplication.getPhoneNum());
                String result = client.insertFileReview(comment);
                // The box is cleared whatever the result, so a failed post loses the typed text.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edi_comment.getText().clear();
                    }
                });

                if (result == null) {
                    handler.sendEmptyMessage(FAILURE_COMMENT);
                    Logger.e(TAG, "<<<==提交评论 返回null==>>>>");
                    return;
                }

                // The response body is a status code. 0 to 3 map to the
                // FAILURE/SUCCESS/FORBID/ILLEGAL cases, and any other number matches no case. A
                // body that is no number, such as error text, counts as a failure.
                try {
                    handler.sendEmptyMessage(Integer.parseInt(result));
                } catch (NumberFormatException e) {
                    handler.sendEmptyMessage(FAILURE_COMMENT);
                }
            }
        };
    }

    /**
     * 下拉刷新
     */
    final ZrcListView.OnStartListener onPulldownRefreshListener = new ZrcListView.OnStartListener() {
        @Override
        public void onStart() {
            Logger.e(TAG, "<<<==onPulldownRefreshListener==>>>");
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setRefreshFail(getResources().getString(R.string.please_try_again_after_networking));
                return;
            }
            // Resetting to 0 means the loader's increment requests page 1. The adapter is cleared
            // at once so old rows do not show while the reload runs.
            page = 0;
            adapter.clearAllItem();
            new Thread(loadCommentInfoRunnable).start();
        }
    };
    /**
     * 获取更多
     */
    final ZrcListView.OnStartListener onPullRefreshListener = new ZrcListView.OnStartListener() {

        @Override
        public void onStart() {
            Logger.e(TAG, "<<<==onPullRefreshListener==>>>");
            if (NetworkUtil.getConnFlag() != 2) {
                listView.setLoadMoreSuccess();
                return;
            }
            // Stops when the pages already fetched cover total. With page 2 and total 18, 2 × 10 =
            // 20 >= 18, so no fetch happens. Before any response has set total, 0 >= 0 holds, so
            // load-more only closes the footer.
            if (page * LOAD_COUNT >= total) {
                listView.setLoadMoreSuccess();
                return;
            }
            // The fetch thread starts 800 ms later, posted through loadCommentHandler's
            // main-thread queue.
            loadCommentHandler.postDelayed(new Runnable() {
                public void run() {
                    new Thread(loadCommentInfoRunnable).start();
                }
            }, 800);
        }
    };
    /**
     * 点擊圖片 查看原始圖片
     */
    final View.OnClickListener onShowOriginalListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(PicDetailsActivity.this, ShowOriginalImgActivity.class);
            // ShowOriginalImgActivity reads this "url" extra to load the full picture.
            intent.putExtra("url", fileRecord.getUrl());
            startActivity(intent);
        }
    };
    /**
     * 返回
     */
    final View.OnClickListener onBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    /** 这一页没取到：下拉刷新和加载更多共用加载线程，两个都结束 */
    final Runnable loadFailRunnable = new Runnable() {
        @Override
        public void run() {
            listView.setLoadMoreSuccess();
            listView.setRefreshFail(getResources().getString(R.string.load_failure));
        }
    };

    /**
     * 加载评论信息
     */
    final Runnable loadCommentInfoRunnable = new Runnable() {
        // synchronized: 下拉刷新和加载更多的线程一个接一个取页，不同时改页码
        @Override
        public synchronized void run() {
            // Flag value 1 returns without touching page, and the header and footer are left as
            // they are.
            if (NetworkUtil.getConnFlag() == 1) {
                return;
            }
            // Incremented before the request, so page always names the page just asked for. After
            // a refresh reset to 0, it asks for page 1.
            page++;
            String result = client.findFileReview(fileRecord.getFile_id(), page, LOAD_COUNT);

            if (result == null) {
                Logger.e(TAG, "<<<==文件信息获取异常 result is null==>>>");
                // 这一页没拿到：页码退回，下次加载更多再要这一页（其间下拉刷新已置 0 时不退）
                if (page > 0) {
                    page--;
                }
                runOnUiThread(loadFailRunnable);
                return;
            }
            // A missing or unreadable "total" only logs. total keeps its old value and the
            // comments are still parsed.
            try {
                JSONObject jsonObject = new JSONObject(result);
                total = jsonObject.getInt("total");
                Logger.d(TAG, "total is:" + total);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray array = null;
            try {
                array = new JSONObject(result).getJSONArray("comments");
            } catch (JSONException e) {
                e.printStackTrace();
                // 回复里没有评论列表（例如不是 JSON）：同请求失败
                if (page > 0) {
                    page--;
                }
                runOnUiThread(loadFailRunnable);
                return;
            }
            // Holds only this page. The handler appends it to the adapter, which keeps the earlier
            // pages; page 1 replaces them.
            List<FileReview> fileReviews = new ArrayList<>();
            Gson gson = new Gson();
            for (int i = 0; i < array.length(); i++) {
                // Each array element must be a JSONObject. Gson maps it to FileReview through its
                // text form.
                JSONObject jsonObject = (JSONObject) array.opt(i);
                Logger.d(TAG, jsonObject.toString());
                FileReview fileReview = gson.fromJson(jsonObject.toString(), FileReview.class);
                fileReviews.add(fileReview);
            }
            Logger.e(TAG, "<<<==sendEmptyMessage==>>>");
            // arg1 carries the page number so the handler can tell whether this was page 1.
            loadCommentHandler.obtainMessage(LOAD_INFO_OVER, page, 0, fileReviews).sendToTarget();
        }
    };
    /**
     * 评论数据加载完毕后刷新列表
     */
    private Handler loadCommentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_INFO_OVER:
                    Logger.d(TAG, "<<<==LOAD_INFO_OVER==>>>");
                    // 第 1 页换掉已有的行，刷新前发出的请求晚到时也不重复、不错序
                    if (msg.arg1 == 1) {
                        adapter.clearAllItem();
                    }
                    // msg.obj is the list built by loadCommentInfoRunnable, and this is the only
                    // message sender with LOAD_INFO_OVER.
                    adapter.addItem((List<FileReview>) msg.obj);
                    adapter.notifyDataSetChanged();
                    // Both states are closed because either a refresh or a load-more may have
                    // started this fetch.
                    listView.setLoadMoreSuccess();
                    listView.setRefreshSuccess(getResources().getString(R.string.load_successfully));
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 添加浏览量
     */
    private Runnable addPlayTotalRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                client.addPlayNum(fileRecord.getFile_id());
                String cachTotal = mappApplication.getLookCach(fileRecord.getFile_id());
                Logger.e(TAG, "fileID is:" + fileRecord.getFile_id());
                Logger.e(TAG, "TOTAL1:" + cachTotal);
                // Counts from the cached value when there is one, otherwise from the record. For
                // example, an empty cache and play_num "41" give 42. A non-numeric value throws
                // NumberFormatException, which the catch below absorbs, so the count is not
                // updated. This local total hides the total field.
                final int total = Integer.parseInt((cachTotal.equals("") ? fileRecord.getPlay_num() : cachTotal)) + 1;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cache and label are written on the main thread, so initData on a later
                        // visit shows the raised count.
                        mappApplication.setLookCach(fileRecord.getFile_id(), String.valueOf(total));
                        cb_look.setText(String.valueOf(total));
                        Logger.e(TAG, "TOTAL2:" + String.valueOf(total));
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                Logger.printStackTrace(TAG, e);
            }
        }
    };

    /**
     * 處理提交評論返回的結果
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what comes from the parsed reply. A number outside 0 to 3 matches no case and
            // shows nothing.
            switch (msg.what) {
                case FAILURE_COMMENT:
                    showToast(getResources().getString(R.string.publish_failure));
                    break;
                case SUCCESS_COMMENT:
                    showToast(getResources().getString(R.string.publish_success));
                    String totalstr = mappApplication.getPublichCach(fileRecord.getFile_id());
                    // Adds one to the cached count, or to the record's count if nothing is cached.
                    // For example, an empty cache and comment_count 5 give 6. The new value is
                    // cached so later visits show it.
                    int total = totalstr.equals("") ? fileRecord.getComment_count() + 1 : Integer.parseInt(totalstr) + 1;
                    mappApplication.setPublichCach(fileRecord.getFile_id(), String.valueOf(total));
                    // Reloads the comment list so the new comment appears.
                    listView.refresh();
                    cb_comment.setText(String.valueOf(total));
                    break;
                case FORBID_COMMENT:
                    showToast(getResources().getString(R.string.publish_forbid));
                    break;
                case ILLEGAL_COMMENT:
                    showToast(getResources().getString(R.string.publish_illegal));
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onScroll(ZrcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onScrollStateChanged(ZrcAbsListView view, int scrollState) {
        // 0: 列表停止滚动
        if (scrollState == 0) {
            adapter.isGridViewIdle = true;
            adapter.notifyDataSetChanged();
        } else {
            adapter.isGridViewIdle = false;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isChecked is ignored, so every toggle in either direction runs the action. Each tap on
        // the comment box opens the popup again.
        switch (buttonView.getId()) {
            case R.id.cb_appreciate:
                //点赞
                mappApplication.updateAppreciate(this, fileRecord.getFile_id(), cb_appreciate);
                break;
            case R.id.cb_comment:
                //评论
                popupWindow.showAtLocation((View) findViewById(R.id.parent), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.cb_share:
                //分享
                if (NetworkUtil.getConnFlag() != 2) {
                    showToast(getResources().getString(R.string.network_not_connect));
                    return;
                }
                ShareUtil.showShare(this, fileRecord);
                break;
        }
    }

    /**
     * Encodes the bitmap as PNG into a new byte array. PNG is lossless, so Android ignores the
     * quality value 100.
     */
    public byte[] BitmapToBytes(Bitmap photo) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

}
