package cn.allezo.camera.carshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static cn.allezo.camera.TestUtil.post;
import static cn.allezo.camera.TestUtil.server;
import static cn.allezo.camera.TestUtil.started;
import static cn.allezo.camera.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.VideoView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.fragment.AllPicShareFragment;
import cn.allezo.camera.carshare.fragment.AllVideoShareFragment;
import cn.allezo.camera.carshare.fragment.MyPicShareFragment;
import cn.allezo.camera.carshare.fragment.MyVideoShareFragment;
import cn.allezo.camera.carshare.fragment.RankingFragment;
import cn.allezo.camera.cloud.CloudStandIn;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.service.NetworkCheckService;
import cn.allezo.camera.utils.NetworkUtil;
import zrc.widget.ZrcListView;

/** 分享标签页的各项功能，对着云服务替身（stubs/cloud）运行；每个测试用一个新起的替身 */
@RunWith(RobolectricTestRunner.class)
public class CarShareTest {
	/**
	 * Application singleton shared with the code under test; tests change isLogin, the phone
	 * number and the mobile-data warning flag on it directly instead of going through the login
	 * screen.
	 */
	private BaseApplication app;
	/**
	 * Replaced on every shareTab call, so pause().resume() always acts on the MainActivity built
	 * most recently in the test.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		CloudStandIn.start();
		app = BaseApplication.getInstance();
		// In these tests flag 2 is the connected state and flag 1 the disconnected one, as the
		// "网络未连接" toasts that follow setConnFlag(1) show.
		NetworkUtil.setConnFlag(2);
	}

	@After
	public void tearDown() throws Exception {
		CloudStandIn.stop();
	}

	@Test
	public void pagesFollowTheirButtonsAndTheSortMenuReordersAllShares() {
		MainActivity main = shareTab();
		View video = fragment(main, "VideoFragment").getView();
		ViewPager pager = (ViewPager) video.findViewById(R.id.viewpager);
		// Pager pages are 0 ranking, 1 all shares and 2 mine, and the all-shares page is the one
		// shown first.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(((RadioButton) video.findViewById(R.id.allVideoRb)).isChecked());
		// The radio buttons and the pager are bound both ways: clicking a button moves the pager,
		// and moving the pager checks the matching button.
		video.findViewById(R.id.rb_video_rank).performClick();
		assertEquals(0, pager.getCurrentItem());
		pager.setCurrentItem(2);
		assertTrue(((RadioButton) video.findViewById(R.id.rb_video_mine)).isChecked());
		// 排序菜单只在全部分享页
		video.findViewById(R.id.sortBt).performClick();
		// The popup is still null on the mine page, so the sort button does nothing there.
		assertNull(latestPopup());

		video.findViewById(R.id.allVideoRb).performClick();
		ZrcListView list = list(main, "VideoFragment", AllVideoShareFragment.class);
		waitFor(() -> count(list) == 2);
		assertEquals("v1002", item(list, 0).getFile_id());
		video.findViewById(R.id.sortBt).performClick();
		PopupWindow menu = latestPopup();
		((ListView) menu.getContentView()).performItemClick(null, 1, 1);
		assertFalse(menu.isShowing());
		assertEquals("最热分享", text(video, R.id.sortBt));
		waitFor(() -> count(list) == 2 && "v1001".equals(item(list, 0).getFile_id()));

		// 图片：同一页、同一排序
		main.findViewById(R.id.picRb).performClick();
		View pic = fragment(main, "PictureFragment").getView();
		assertTrue(fragment(main, "VideoFragment").isHidden());
		ViewPager picPager = (ViewPager) pic.findViewById(R.id.viewpager);
		assertEquals(1, picPager.getCurrentItem());
		// The picture tab already shows the sort chosen on the video tab, and its list reloads in
		// that order with p2003 first.
		assertEquals("最热分享", text(pic, R.id.sortBt));
		ZrcListView pics = list(main, "PictureFragment", AllPicShareFragment.class);
		waitFor(() -> count(pics) == 8 && "p2003".equals(item(pics, 0).getFile_id()));
		pic.findViewById(R.id.rb_pic_mine).performClick();
		assertEquals(2, picPager.getCurrentItem());
		picPager.setCurrentItem(0);
		assertTrue(((RadioButton) pic.findViewById(R.id.rb_rank)).isChecked());

		// 回到视频：停在图片最后看的那一页
		main.findViewById(R.id.videoRb).performClick();
		// Lets the fragment show/hide transaction and the pager sync run before the checks.
		idle();
		assertFalse(fragment(main, "VideoFragment").isHidden());
		// The video pager follows to page 0, the page last shown on the picture tab, so both tabs
		// keep the same page.
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void allPicturesPageByEightAndAPullDownShowsNewShares() throws Exception {
		MainActivity main = shareTab();
		main.findViewById(R.id.picRb).performClick();
		ZrcListView list = list(main, "PictureFragment", AllPicShareFragment.class);
		waitFor(() -> count(list) == 8);
		// In the default order the first page of eight starts with p2010.
		assertEquals("p2010", item(list, 0).getFile_id());
		// 滑到最后一条：加载第二页，共 10 张
		list.setSelection(count(list));
		waitFor(() -> count(list) == 10);
		assertEquals("p2001", item(list, 9).getFile_id());

		// 列表打开之后才有的分享，下拉刷新后出现在最前面
		Thread.sleep(1100);
		assertEquals("1", post("file/add", "phone=13800000002&file_id=p3001&description=new"));
		// The list must be at its top with the scroll settled before a pull-down can start a
		// refresh.
		list.setSelection(0);
		idle();
		pullDown(list);
		// A refresh goes back to the first page of eight, now headed by the new p3001.
		waitFor(() -> count(list) == 8 && "p3001".equals(item(list, 0).getFile_id()));
	}

	@Test
	public void aVideoOpensAtOnceOnWifiAndAfterOneWarningOnMobileData() {
		MainActivity main = shareTab();
		ZrcListView list = list(main, "VideoFragment", AllVideoShareFragment.class);
		waitFor(() -> count(list) == 2);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow's default active network, which this test treats as mobile data; it is kept
		// so the test can switch back to it later.
		NetworkInfo mobile = cm.getActiveNetworkInfo();
		// On Wi-Fi the item click starts the details activity straight away, and no dialog is
		// created.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		// Row 1 is v1001 in the default order.
		click(list, 1);
		assertEquals("v1001", record(started(main, VideoDetailsActivity.class)).getFile_id());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(cm).setActiveNetworkInfo(mobile);
		click(list, 0);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("流量提醒", shadowOf(warning).getTitle().toString());
		// While the data warning is up, nothing has been started yet; the activity starts only
		// after the positive button is pressed.
		assertNull(started(main, VideoDetailsActivity.class));
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("v1002", record(started(main, VideoDetailsActivity.class)).getFile_id());
		// 只提醒一次
		click(list, 1);
		assertEquals("v1001", record(started(main, VideoDetailsActivity.class)).getFile_id());
		// The latest dialog is still the same instance, so the second mobile-data click showed no
		// new warning.
		assertSame(warning, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void myPicturesFollowTheAccountAndShowTheNoShareView() {
		signIn("13800000002");
		MainActivity main = shareTab();
		main.findViewById(R.id.picRb).performClick();
		idle();
		fragment(main, "PictureFragment").getView().findViewById(R.id.rb_pic_mine).performClick();
		ZrcListView list = list(main, "PictureFragment", MyPicShareFragment.class);
		View none = ((View) list.getParent()).findViewById(R.id.ll_no_share);
		// The ...0002 account has three pictures; the "no share" view is hidden whenever the list
		// has rows.
		waitFor(() -> count(list) == 3 && none.getVisibility() == View.GONE);
		assertEquals("13800000002", item(list, 2).getUser_name());

		signIn("13800000003");
		// Pausing and resuming makes the visible page reload for the account that is now signed
		// in.
		controller.pause().resume();
		waitFor(() -> count(list) == 4);
		// The new account ...0003 has four pictures, with p2010 first and its own name on the last
		// row.
		assertEquals("p2010", item(list, 0).getFile_id());
		assertEquals("13800000003", item(list, 3).getUser_name());

		app.isLogin = false;
		controller.pause().resume();
		// After sign-out the list is cleared at resume without any wait, so the empty view shows
		// at once.
		assertEquals(0, count(list));
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	@Test
	public void myVideosFollowTheAccountAndShowTheNoShareView() {
		signIn("13800000003");
		MainActivity main = shareTab();
		fragment(main, "VideoFragment").getView().findViewById(R.id.rb_video_mine).performClick();
		ZrcListView list = list(main, "VideoFragment", MyVideoShareFragment.class);
		View none = ((View) list.getParent()).findViewById(R.id.ll_no_share);
		// Account ...0003 has exactly one video share, v1002.
		waitFor(() -> count(list) == 1 && none.getVisibility() == View.GONE);
		assertEquals("v1002", item(list, 0).getFile_id());

		app.isLogin = false;
		controller.pause().resume();
		assertEquals(0, count(list));
		assertEquals(View.VISIBLE, none.getVisibility());
	}

	@Test
	public void rankingCrownsTheFirstThreeAndShowsMyRankOrWhyNot() {
		signIn("13800000004");
		MainActivity main = shareTab();
		View video = fragment(main, "VideoFragment").getView();
		video.findViewById(R.id.rb_video_rank).performClick();
		ZrcListView list = list(main, "VideoFragment", RankingFragment.class);
		View ranking = (View) list.getParent();
		// Account ...0004 is not in the three-entry ranking, so the caption says it has no rank.
		waitFor(() -> count(list) == 3 && "您暂时没有排名".equals(text(ranking, R.id.tx2)));
		String[] phones = { "138****0001", "138****0003", "138****0002" };
		for (int i = 0; i < 3; i++) {
			// i + 1 skips the refresh header at adapter position 0.
			View row = list.getAdapter().getView(i + 1, null, list);
			// Nicknames are phone numbers with the middle four digits masked.
			assertEquals(phones[i], text(row, R.id.tv_nick));
			assertEquals(String.valueOf(i + 1), text(row, R.id.tv_rank));
			// Crowns stack by rank: rank 1 shows all three crowns, rank 2 shows crowns 1 and 2,
			// and rank 3 shows only crown 1; crowns it doesn't earn are INVISIBLE, not GONE.
			assertEquals(View.VISIBLE, row.findViewById(R.id.iv_rank_crown1).getVisibility());
			assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.iv_rank_crown2).getVisibility());
			assertEquals(i < 1 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.iv_rank_crown3).getVisibility());
		}

		signIn("13800000003");
		controller.pause().resume();
		// Account ...0003 is second in the list above, so its own rank reads 2.
		waitFor(() -> "2".equals(text(ranking, R.id.tv_myrank)));
		assertEquals("我的排名", text(ranking, R.id.tx2));
		assertEquals(View.VISIBLE, ranking.findViewById(R.id.tv_myrank).getVisibility());

		app.isLogin = false;
		controller.pause().resume();
		assertEquals("您还没有登录", text(ranking, R.id.tx2));
		// Signed out, the rank number is removed from the layout (GONE) and the caption explains
		// why.
		assertEquals(View.GONE, ranking.findViewById(R.id.tv_myrank).getVisibility());
	}

	@Test
	public void aNetworkThatComesBackFillsTheEmptyLists() {
		// Starting disconnected keeps the first loads from filling any list.
		NetworkUtil.setConnFlag(1);
		MainActivity main = shareTab();
		ZrcListView videos = list(main, "VideoFragment", AllVideoShareFragment.class);
		ZrcListView ranking = list(main, "VideoFragment", RankingFragment.class);
		idle();
		assertEquals(0, count(videos) + count(ranking));
		// 系统告诉网络检查服务网络连上了
		Robolectric.buildService(NetworkCheckService.class).create().startCommand(0, 1);
		waitFor(() -> count(videos) == 2 && count(ranking) == 3);
	}

	@Test
	public void videoDetailsCountAViewPerOpeningAndPageTheComments() throws Exception {
		// Position 0 in the default order is v1002.
		Intent open = openVideo(0);
		VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, open).setup().get();
		View root = details.getWindow().getDecorView();
		assertEquals("138****0003", text(root, R.id.nick));
		assertEquals("2024-05-03 18:12:00", text(root, R.id.date));
		assertEquals("雨夜回家", text(root, R.id.describe));
		assertEquals("1", text(root, R.id.cb_appreciate));
		assertEquals("11", text(root, R.id.cb_comment));
		// Each opening of the details screen counts one view: the first opening shows 9, the
		// second 10, and file/all confirms the server stored 10.
		waitFor(() -> "9".equals(text(root, R.id.cb_look)));
		ZrcListView comments = (ZrcListView) details.findViewById(R.id.listView);
		// Comments load ten at a time; scrolling past the end fetches the eleventh.
		waitFor(() -> count(comments) == 10);
		assertEquals("138****0002", text(comments.getAdapter().getView(1, null, comments), R.id.tv_nick));
		comments.setSelection(count(comments));
		waitFor(() -> count(comments) == 11);
		// With the header at position 0, the eleventh comment sits at list position 11.
		assertEquals("下雨天注意安全", ((FileReview) comments.getItemAtPosition(11)).getContent());

		VideoDetailsActivity again = Robolectric.buildActivity(VideoDetailsActivity.class, open).setup().get();
		waitFor(() -> "10".equals(text(again.getWindow().getDecorView(), R.id.cb_look)));
		assertTrue(post("file/all", "file_type=video&page=1&count=8").contains("\"description\":\"雨夜回家\",\"play_num\":\"10\""));
	}

	@Test
	public void theVideoPlaysFromTheServerInSmallAndFullScreen() {
		VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, openVideo(0)).setup().get();
		ViewGroup player = (ViewGroup) details.findViewById(R.id.full_holder);
		VideoView video = (VideoView) player.getChildAt(0);
		// The video address is the video_url string resource followed by the file id and ".mp4".
		assertEquals(details.getString(R.string.video_url) + "v1002.mp4", shadowOf(video).getVideoURIString());

		View list = details.findViewById(R.id.listView);
		// The full-screen button is looked up by position inside the player's second child, so a
		// layout change inside full_holder breaks this lookup.
		TextView fullButton = (TextView) ((ViewGroup) player.getChildAt(1)).getChildAt(1);
		fullButton.performClick();
		assertTrue(details.onSearchRequested());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, details.getRequestedOrientation());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, player.getLayoutParams().height);
		// 全屏时返回键回到小屏
		assertTrue(details.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(details.isFinishing());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, player.getLayoutParams().height);
		// Outside full screen, the back arrow finishes the activity.
		details.findViewById(R.id.iv_back).performClick();
		assertTrue(details.isFinishing());
	}

	@Test
	public void aVideoCommentIsBySignedInUserAndTheVideoCanBeShared() {
		VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, openVideo(1)).setup().get();
		View root = details.getWindow().getDecorView();
		ZrcListView comments = (ZrcListView) details.findViewById(R.id.listView);
		waitFor(() -> count(comments) == 1);
		// Signing in only after the screen is open shows that the comment takes the user signed in
		// at send time.
		signIn("13800000002");
		root.findViewById(R.id.cb_comment).performClick();
		View popup = latestPopup().getContentView();
		((EditText) popup.findViewById(R.id.edi_comment)).setText("跟车太近了");
		popup.findViewById(R.id.bt_comment).performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()) && count(comments) == 2);
		// 新评论的作者是登录的用户，不是视频的主人
		View row = comments.getAdapter().getView(1, null, comments);
		assertEquals("138****0002", text(row, R.id.tv_nick));
		assertEquals("跟车太近了", text(row, R.id.tv_comment));

		root.findViewById(R.id.cb_share).performClick();
		// Item 2 of the share dialog is the WeChat friends target; the toast quotes the title and
		// the video address.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("已分享到微信好友：“早高峰的高架” " + details.getString(R.string.video_url) + "v1001.mp4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCommentNeedsSignInTextAndNetworkAndShowsEachServerAnswer() {
		PicDetailsActivity details = Robolectric.buildActivity(PicDetailsActivity.class, openPicture()).setup().get();
		View root = details.getWindow().getDecorView();
		assertEquals("图片详情", text(root, R.id.file_manage_titile));
		root.findViewById(R.id.cb_comment).performClick();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		EditText input = (EditText) popup.getContentView().findViewById(R.id.edi_comment);
		View send = popup.getContentView().findViewById(R.id.bt_comment);
		// The checks run in order: sign-in first, then empty text, then the server's answer.
		send.performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		signIn("13800000004");
		send.performClick();
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		// Each pair is the text sent and the toast expected. The first is sent as ...0004 and the
		// rest as ...0001, because the loop signs in again after each send. A single space gets
		// past the local empty check and is refused by the server.
		String[][] answers = { { "你好", "您已被禁止评论" }, { "这是违禁的话", "评论含有违规内容" }, { " ", "评论失败" } };
		for (String[] each : answers) {
			input.setText(each[0]);
			send.performClick();
			waitFor(() -> each[1].equals(ShadowToast.getTextOfLatestToast()));
			signIn("13800000001");
		}
		// The network check comes before sending; with the flag back at 2 the same text is
		// accepted.
		NetworkUtil.setConnFlag(1);
		input.setText("拍得真好");
		send.performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		NetworkUtil.setConnFlag(2);
		send.performClick();
		waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
		// The comment counter on the button rises to 1 without reopening the screen.
		assertEquals("1", text(root, R.id.cb_comment));
		// 新评论的作者是登录的用户，不是图片的主人
		ZrcListView comments = (ZrcListView) details.findViewById(R.id.listView);
		waitFor(() -> count(comments) == 1);
		View row = comments.getAdapter().getView(1, null, comments);
		assertEquals("138****0001", text(row, R.id.tv_nick));
		assertEquals("拍得真好", text(row, R.id.tv_comment));
		// A comment that was just posted shows "刚刚" instead of a date.
		assertEquals("刚刚", text(row, R.id.tv_date));
	}

	@Test
	public void thePictureOpensFullSizeAndATapClosesIt() {
		PicDetailsActivity details = Robolectric.buildActivity(PicDetailsActivity.class, openPicture()).setup().get();
		details.findViewById(R.id.iv_image).performClick();
		Intent full = started(details, ShowOriginalImgActivity.class);
		assertEquals(server("image/file/p2010.png"), full.getStringExtra("url"));
		ShowOriginalImgActivity show = Robolectric.buildActivity(ShowOriginalImgActivity.class, full).setup().get();
		ImageView image = (ImageView) show.findViewById(R.id.image);
		waitFor(() -> image.getDrawable() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		long t = SystemClock.uptimeMillis();
		// A single tap, down then up 50 ms later at the same point, must close the full-size
		// screen.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
		waitFor(show::isFinishing);
	}

	@Test
	public void likesNeedSignInAndFollowTheServerFromRowAndDetails() throws Exception {
		MainActivity main = shareTab();
		ZrcListView list = list(main, "VideoFragment", AllVideoShareFragment.class);
		waitFor(() -> count(list) == 2);
		row(list, 1).findViewById(R.id.cb_appreciate).performClick();
		// Liking needs a signed-in user; without one a toast is shown and no request is made.
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

		signIn("13800000002");
		controller.pause().resume();
		// After resume, the rows are loaded with this user's like state: v1001 is already liked by
		// ...0002, with two likes.
		waitFor(() -> icon(row(list, 1)) == R.drawable.appreciatebyme);
		assertEquals("2", text(row(list, 1), R.id.cb_appreciate));
		row(list, 1).findViewById(R.id.cb_appreciate).performClick();
		waitFor(() -> icon(row(list, 1)) == R.drawable.appreciate && "1".equals(text(row(list, 1), R.id.cb_appreciate)));
		assertEquals("1", post("good/valid", "file_id=v1001&user_id=13800000002"));

		// Turning the mobile-data warning off lets the row click start the details activity
		// directly.
		app.isFristNotWifiNotiy = false;
		click(list, 1);
		VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, started(main, VideoDetailsActivity.class)).setup().get();
		View root = details.getWindow().getDecorView();
		// The details screen opens showing the unliked state set from the row.
		assertEquals(R.drawable.appreciate, icon(root));
		root.findViewById(R.id.cb_appreciate).performClick();
		waitFor(() -> icon(root) == R.drawable.appreciatebyme && "2".equals(text(root, R.id.cb_appreciate)));
		assertEquals("0", post("good/valid", "file_id=v1001&user_id=13800000002"));
	}

	@Test
	public void shareOffersThePlatformsOnlyOnline() {
		MainActivity main = shareTab();
		ZrcListView list = list(main, "VideoFragment", AllVideoShareFragment.class);
		waitFor(() -> count(list) == 2);
		NetworkUtil.setConnFlag(1);
		row(list, 0).findViewById(R.id.cb_share).performClick();
		// Offline, the share button only shows a toast and creates no dialog.
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		NetworkUtil.setConnFlag(2);
		row(list, 0).findViewById(R.id.cb_share).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("已分享到微信好友：“雨夜回家” " + main.getString(R.string.video_url) + "v1002.mp4", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aReplyWithoutItsListEndsTheRefreshes() throws Exception {
		HttpServer error = answerAll("{\"code\":0}");
		try {
			signIn("13800000002");
			MainActivity main = shareTab();
			for (Class<?> page : new Class<?>[] { RankingFragment.class, AllVideoShareFragment.class, MyVideoShareFragment.class }) {
				ZrcListView list = list(main, "VideoFragment", page);
				waitFor(() -> header(list).endsWith("失败"));
			}
		} finally {
			error.stop(0);
		}
	}

	@Test
	public void myListsSayNobodyIsSignedIn() {
		MainActivity main = shareTab();
		ZrcListView videos = list(main, "VideoFragment", MyVideoShareFragment.class);
		// With nobody signed in, the refresh header of each "mine" list gives the reason instead
		// of a result.
		waitFor(() -> "您还没有登录".equals(header(videos)));
		main.findViewById(R.id.picRb).performClick();
		ZrcListView pictures = list(main, "PictureFragment", MyPicShareFragment.class);
		waitFor(() -> "您还没有登录".equals(header(pictures)));
	}

	@Test
	public void aRecreatedViewKeepsThreePages() {
		MainActivity main = shareTab();
		main.findViewById(R.id.picRb).performClick();
		for (String tag : new String[] { "VideoFragment", "PictureFragment" }) {
			Fragment f = fragment(main, tag);
			// Detaching and then attaching destroys and recreates the fragment's view, and with it
			// the pager.
			main.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
			main.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
			idle();
			// The recreated pager must still have all three pages.
			assertEquals(3, ((ViewPager) f.getView().findViewById(R.id.viewpager)).getAdapter().getCount());
		}
	}

	@Test
	public void aLoadEndingAfterTheAppIsLeftCrashesNothing() {
		signIn("13800000002");
		MainActivity main = shareTab();
		main.findViewById(R.id.picRb).performClick();
		ZrcListView list = list(main, "PictureFragment", MyPicShareFragment.class);
		waitFor(() -> count(list) == 3);
		// The refresh is still running when the activity is destroyed; it must still finish with
		// "加载成功" instead of failing on a dead screen.
		list.refresh();
		controller.pause().stop().destroy();
		waitFor(() -> "加载成功".equals(header(list)));
	}

	@Test
	public void aServerAnsweringErrorTextEndsTheCommentPostAndTheRefreshAsFailed() throws Exception {
		signIn("13800000001");
		PicDetailsActivity pic = Robolectric.buildActivity(PicDetailsActivity.class, openPicture()).setup().get();
		VideoDetailsActivity video = Robolectric.buildActivity(VideoDetailsActivity.class, openVideo(0)).setup().get();
		ZrcListView picComments = (ZrcListView) pic.findViewById(R.id.listView);
		ZrcListView videoComments = (ZrcListView) video.findViewById(R.id.listView);
		// Both detail screens must finish their first loads before the server is swapped.
		waitFor(() -> count(videoComments) == 10);
		// 云服务换成一个对什么都回答一句错误文字的服务
		HttpServer cloud = answerAll("服务器出错");
		try {
			pic.findViewById(R.id.cb_comment).performClick();
			View popup = latestPopup().getContentView();
			((EditText) popup.findViewById(R.id.edi_comment)).setText("拍得真好");
			popup.findViewById(R.id.bt_comment).performClick();
			waitFor(() -> "评论失败".equals(ShadowToast.getTextOfLatestToast()));
			picComments.refresh();
			videoComments.refresh();
			// Plain text that is not the expected reply ends both comment refreshes as "加载失败".
			waitFor(() -> "加载失败".equals(header(picComments)) && "加载失败".equals(header(videoComments)));
		} finally {
			cloud.stop(0);
		}
	}

	// ---- 帮助 ----

	/** 停掉云服务替身，在它的端口上起一个对什么请求都回答 body 的服务 */
	private static HttpServer answerAll(String body) throws Exception {
		CloudStandIn.stop();
		URL url = new URL(server(""));
		// Binds the host and port taken from server(""), so the app's requests reach this server
		// unchanged; a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
		server.createContext("/", ex -> {
			byte[] bytes = body.getBytes("UTF-8");
			// The Content-Length is the UTF-8 byte count, which differs from body.length() for
			// Chinese text.
			ex.sendResponseHeaders(200, bytes.length);
			ex.getResponseBody().write(bytes);
			ex.close();
		});
		server.start();
		return server;
	}

	private MainActivity shareTab() {
		// Each call builds a new, fully set-up MainActivity and replaces controller.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.get().findViewById(R.id.tab_share).performClick();
		// Lets the tab switch and the first page loads get under way before the caller looks up
		// fragments.
		idle();
		return controller.get();
	}

	private void signIn(String phone) {
		app.setPhoneNum(phone);
		app.setPassword("123456");
		app.isLogin = true;
	}

	/** 从全部视频里点第几个（不提醒流量），得到打开详情的 Intent */
	private Intent openVideo(int position) {
		// Clears the warning flag so the click starts the details activity even on mobile data.
		app.isFristNotWifiNotiy = false;
		MainActivity main = shareTab();
		ZrcListView list = list(main, "VideoFragment", AllVideoShareFragment.class);
		waitFor(() -> count(list) == 2);
		click(list, position);
		// The Intent is the one MainActivity tried to start; callers build the details activity
		// from it themselves.
		return started(main, VideoDetailsActivity.class);
	}

	/** 从全部图片里点最新的一张 */
	private Intent openPicture() {
		MainActivity main = shareTab();
		main.findViewById(R.id.picRb).performClick();
		ZrcListView list = list(main, "PictureFragment", AllPicShareFragment.class);
		waitFor(() -> count(list) == 8);
		click(list, 0);
		// Position 0 is the newest picture in the default order, p2010.
		return started(main, PicDetailsActivity.class);
	}

	private static Fragment fragment(MainActivity main, String tag) {
		// Idles first so pending fragment transactions have run before the lookup by tag.
		idle();
		return main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** 视频或图片页里某一页的列表 */
	private static ZrcListView list(MainActivity main, String tag, Class<?> page) {
		// Searches the tab fragment's child fragments for the page of the given class; it throws
		// if the pager has not yet created that page.
		for (Fragment f : fragment(main, tag).getChildFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return (ZrcListView) f.getView().findViewById(R.id.listView);
			}
		}
		throw new AssertionError(page.getSimpleName() + " not found");
	}

	private static int count(ListView list) {
		// Counts only data rows. Example: 8 items with one header and one footer give 10 - 1 - 1 =
		// 8.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	private static FileRecord item(ListView list, int position) {
		// Example: with one header, data item 0 is list position 1.
		return (FileRecord) list.getItemAtPosition(position + list.getHeaderViewsCount());
	}

	private static void click(ListView list, int position) {
		// The click goes to the list's item-click listener at the header-shifted position, passing
		// the data position as the id.
		list.performItemClick(null, position + list.getHeaderViewsCount(), position);
	}

	/** 列表里显示着的一行 */
	private static View row(ListView list, int position) {
		// Scrolls the row into view so that a child view exists for it.
		list.setSelection(position + list.getHeaderViewsCount());
		idle();
		// Child views are indexed from the first visible position. Example: one header, data row
		// 1, first visible 2 gives child 1 + 1 - 2 = 0.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/** 列表顶上刷新头的字 */
	private static String header(ListView list) {
		// Adapter position 0 is the refresh header; its first child holds the status text.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString();
	}

	private static FileRecord record(Intent intent) {
		return (FileRecord) intent.getSerializableExtra("fileRecord");
	}

	/** 点赞的图标是哪个图片 */
	private static int icon(View root) {
		// The resource id that the left-hand drawable of the like checkbox was created from.
		return shadowOf(((CheckBox) root.findViewById(R.id.cb_appreciate)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static PopupWindow latestPopup() {
		// Returns null when no popup has been shown, which the sort test relies on.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** 在列表顶部往下拉再松手 */
	private static void pullDown(View list) {
		// Event times start now and grow with each step, so the list sees a real drag.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The finger goes down at y 10, moves in seven steps of 60 from y 40 to y 400, and lifts
		// at y 400.
		for (int y = 40; y <= 400; y += 60) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	private static void idle() {
		// Advances the main looper's clock by 50 ms and runs every task that becomes due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}
}
