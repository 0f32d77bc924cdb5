package cn.allezo.camera.device;

import static cn.allezo.camera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.album.VideoManageActivity;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.device.adapter.FileListAdapter;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.device.view.PullToRefreshView;

/** 记录仪的文件列表：循环和紧急录像、翻页、下拉刷新、下载到相册、回放 */
@RunWith(RobolectricTestRunner.class)
public class CameraFileListTest {

	private AVAPIs mAvapIs;
	private BaseApplication mApp;

	@BeforeClass
	public static void startRecorder() throws Exception {
		// Started once for the whole class and stopped after its last test.
		StandIn.start();
	}

	@AfterClass
	public static void stopRecorder() throws Exception {
		StandIn.stop();
	}

	@Before
	public void setUp() {
		mAvapIs = StandIn.link();
		mApp = BaseApplication.getInstance();
	}

	/** 从实时画面的文件按钮打开列表，等第一页 */
	private CameraFileListActivity openList() throws Exception {
		LiveCameraActivity live = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		live.findViewById(R.id.ll_camera_vid_client).performClick();
		// The intent the live view started carries its extras into the list activity built here.
		CameraFileListActivity list = Robolectric.buildActivity(CameraFileListActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
		// A non-null list means the first page has arrived.
		waitFor(() -> mApp.getGridItems() != null);
		return list;
	}

	/** 在刷新控件上拉一下：dy 大于 0 往下拉 */
	private static void pull(PullToRefreshView view, float dy) {
		// A pull down starts high (y 100) and a pull up starts low (y 700), leaving room for the
		// drag.
		long now = SystemClock.uptimeMillis();
		float y = dy > 0 ? 100 : 700;
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, y, 0));
		// Four moves of dy/4 each, 10 ms apart. For dy = -300 the finger goes 700, 625, 550, 475,
		// 400 and lifts at 400.
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, 200, y + dy * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, y + dy, 0));
	}

	private static View cell(GridView grid, String name) {
		// Only laid-out children are searched, so a cell scrolled off screen gives null.
		StandIn.idle();
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			// Children whose tag is not a FileListAdapter.ViewHolder are skipped.
			if (tag instanceof FileListAdapter.ViewHolder && name.equals(((FileListAdapter.ViewHolder) tag).tv_pic_file_name.getText().toString())) {
				return grid.getChildAt(i);
			}
		}
		return null;
	}

	/** 点这个文件；不在屏上时先往下翻（录像跨过零点分在两天时，多一个日期头，后面的格子会落到屏外） */
	private static void tap(GridView grid, String name) {
		View cell = cell(grid, name);
		// Moves the selection one position at a time and stops as soon as the cell is laid out.
		for (int i = 0; cell == null && i < grid.getCount(); i++) {
			grid.setSelection(i);
			cell = cell(grid, name);
		}
		// The position comes from the view itself, so extra rows in the adapter do not shift it.
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
	}

	@Test
	public void loopVideosInPagesAndNewerOnPullDown() throws Exception {
		CameraFileListActivity list = openList();
		final List<GridItem> items = mApp.getGridItems();
		// The first page holds 20 items, newest first.
		assertEquals(20, items.size());
		GridItem newest = items.get(0);
		assertTrue(newest.getName().matches("REC_\\d{14}_\\d{14}\\.mp4"));
		assertEquals("01:00", newest.getDuration());
		// After the 4-character "REC_" prefix, characters 4 to 11 are the first eight digits of
		// the start stamp: a year of four digits, then a month and a day of two digits each. These
		// are expected in the date with Chinese year, month and day characters.
		String day = newest.getName().substring(4, 12);
		assertEquals(day.substring(0, 4) + "年" + day.substring(4, 6) + "月" + day.substring(6) + "日", newest.getDate());
		GridView grid = (GridView) list.findViewById(R.id.loop_grid);
		assertNotNull(cell(grid, newest.getName()));

		// 上拉：第二页
		PullToRefreshView loop = (PullToRefreshView) list.findViewById(R.id.loop_pull_refresh);
		// Scrolls to the last cell first, so the pull up is taken as a request for the next page.
		grid.setSelection(grid.getCount() - 1);
		StandIn.idle();
		pull(loop, -300);
		// The second page brings the shared list to 25.
		waitFor(() -> items.size() == 25);

		// 记录仪又录了一段；下拉取到它，放在最前面
		assertEquals("1", StandIn.ask(mAvapIs, AVAPIs.RECORD_START, ""));
		// Keeps recording for just over one second between start and stop.
		Thread.sleep(1100);
		assertEquals("1", StandIn.ask(mAvapIs, AVAPIs.RECORD_STOP, ""));
		// Back at the top, so the pull down is taken as a refresh.
		grid.setSelection(0);
		StandIn.idle();
		pull(loop, 300);
		waitFor(() -> items.size() == 26);
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The new clip must carry today's date and come before the clip that was newest before.
		assertTrue(items.get(0).getName().startsWith("REC_" + today));
		assertEquals(newest.getName(), items.get(1).getName());
	}

	@Test
	public void emergencyTabListsEventVideos() throws Exception {
		CameraFileListActivity list = openList();
		list.getTabHost().setCurrentTab(1);
		waitFor(() -> mApp.getGridItems().size() == 3);
		assertEquals("紧急视频", ((TextView) list.findViewById(R.id.tv_dev_file_list_title)).getText().toString());
		assertEquals("00:20", mApp.getGridItems().get(0).getDuration());
		assertTrue(mApp.getGridItems().get(0).getVideoPath().startsWith("event_rec/EV_"));
	}

	@Test
	public void pullDownOnAnEmptyTabSaysRefreshFailed() throws Exception {
		File events = new File(StandIn.sCard, "event_rec"), held = new File(StandIn.sCard, "held");
		// Moves the card's event_rec folder aside and puts an empty one in its place; both steps
		// must succeed.
		assertTrue(events.renameTo(held) && events.mkdir());
		try {
			CameraFileListActivity list = openList();
			list.getTabHost().setCurrentTab(1);
			// The no-data view shows once the empty emergency list has loaded.
			waitFor(() -> list.findViewById(R.id.rl_camera_file_not_data).getVisibility() == View.VISIBLE);
			pull((PullToRefreshView) list.findViewById(R.id.gsensor_pull_refresh), 300);
			waitFor(() -> "刷新异常".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Removes the empty folder and puts the original back, so later tests see the same
			// files.
			assertTrue(events.delete() && held.renameTo(events));
		}
	}

	@Test
	public void downloadedVideoLandsInTheVideoAlbum() throws Exception {
		CameraFileListActivity list = openList();
		GridView grid = (GridView) list.findViewById(R.id.loop_grid);
		String name = mApp.getGridItems().get(1).getName();
		// A first click outside selection mode leaves the download button hidden.
		list.findViewById(R.id.rl_dev_video_download).performClick();
		assertEquals(View.GONE, list.findViewById(R.id.rl_dev_video_download).getVisibility());
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		assertEquals("取消", ((TextView) list.findViewById(R.id.tv_dev_video_file_select)).getText().toString());
		list.findViewById(R.id.rl_dev_video_download).performClick();
		// With nothing selected, the download only shows a warning.
		assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
		tap(grid, name);
		list.findViewById(R.id.rl_dev_video_download).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定下载选中的文件吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "下载成功".equals(ShadowToast.getTextOfLatestToast()));
		File video = new File(mApp.getVidDir(), name);
		// After success the download folder is empty and the file sits in the video folder.
		assertEquals(new File(mApp.getDownLoadDir()).list().length, 0);
		assertTrue(video.length() > 1000);

		// A freshly opened album must show the downloaded name among its visible cells.
		VideoManageActivity album = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		GridView albumGrid = (GridView) album.findViewById(R.id.play_local_video_listview);
		StandIn.idle();
		boolean shown = false;
		for (int i = 0; i < albumGrid.getChildCount(); i++) {
			Object tag = albumGrid.getChildAt(i).getTag();
			shown |= tag instanceof FileManageAdapter.ViewHolder && name.equals(((FileManageAdapter.ViewHolder) tag).tv_pic_file_name.getText().toString());
		}
		assertTrue(shown);
	}

	/**
	 * 下载时进度框显示进度；取消后手机上不留下这个文件。下载线程每写完一块，先 Message.obtain（锁
	 * sPoolSync），再把进度放进主线程的队列（锁队列）；它在每块之前把下载标志设回 true，所以只有落在
	 * 一块之中的取消才算数。测试拿住队列，线程停在开始的消息上；再拿住 sPoolSync、放开队列，它就停在
	 * 第一块写完之后，这时取消。
	 */
	@Test
	public void downloadShowsProgressAndCancelLeavesNoFile() throws Exception {
		CameraFileListActivity list = openList();
		GridItem item = mApp.getGridItems().get(3);
		list.findViewById(R.id.tv_dev_video_file_select).performClick();
		tap((GridView) list.findViewById(R.id.loop_grid), item.getName());
		list.findViewById(R.id.rl_dev_video_download).performClick();
		// The main queue and Message's static pool lock are the two monitors the download thread
		// takes in turn; the pool lock is private, hence the reflection.
		Object queue = Looper.getMainLooper().getQueue();
		Field poolSync = Message.class.getDeclaredField("sPoolSync");
		poolSync.setAccessible(true);
		Object pool = poolSync.get(null);
		File part = new File(mApp.getDownLoadDir(), item.getName());
		Dialog progress;
		long chunk;
		synchronized (queue) {
			// Starts the download while this thread holds the queue monitor. The monitor is
			// reentrant, so the main thread's own steps here still run.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			StandIn.idle();
			progress = ShadowDialog.getLatestDialog();
			assertEquals("正在下载视频到手机…", ((TextView) progress.findViewById(R.id.tv_message)).getText().toString());
			long end = System.currentTimeMillis() + 10000;
			// Polls thread dumps for up to 10 s until the downloader is blocked on the queue.
			while (!downloaderBlockedOn(queue)) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
			// The pool lock is taken before the queue is released, so the downloader can get no
			// further than its next Message.obtain.
			synchronized (pool) {
				while (!downloaderBlockedOn(pool)) {
					assertTrue(System.currentTimeMillis() < end);
					// wait releases only the queue monitor. The downloader takes the queue, posts
					// its message, writes the first chunk, then blocks on the held pool lock.
					queue.wait(10);
				}
				// While the downloader is blocked, the partial file holds exactly the first chunk.
				chunk = part.length();
				progress.findViewById(R.id.ll_cancel).performClick();
			}
		}
		waitFor(() -> "已停止下载".equals(ShadowToast.getTextOfLatestToast()));
		long total = new URL(item.getDownVideoURL()).openConnection().getContentLengthLong();
		assertTrue(chunk > 0 && chunk < total);
		// Progress is truncated to a whole percent; for example, 65536 of 1000000 bytes gives
		// 6.5536, shown as "6%".
		assertEquals((int) ((float) chunk / total * 100) + "%", ((TextView) progress.findViewById(R.id.tv_progress_num)).getText().toString());
		assertFalse(progress.isShowing());
		// Cancelling leaves no file in the download, video or lock folders.
		assertEquals(0, new File(mApp.getDownLoadDir()).list().length);
		assertFalse(new File(mApp.getVidDir(), item.getName()).exists());
		assertFalse(new File(mApp.getLockDir(), item.getName()).exists());
	}

	/** 下载线程（在 DownNetFile 里）在等 lock */
	private static boolean downloaderBlockedOn(Object lock) {
		// Only a thread in state BLOCKED whose awaited lock has the same identity hash as lock
		// counts, and only if DownNetFile is somewhere on its stack.
		for (ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			if (info.getThreadState() == Thread.State.BLOCKED && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock)) {
				for (StackTraceElement frame : info.getStackTrace()) {
					if (frame.getMethodName().equals("DownNetFile")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Test
	public void playsARecorderVideoAndComesBack() throws Exception {
		CameraFileListActivity list = openList();
		GridItem item = mApp.getGridItems().get(2);
		tap((GridView) list.findViewById(R.id.loop_grid), item.getName());
		Intent play = shadowOf(list).getNextStartedActivity();
		assertEquals(LiveBackPlayActivity.class.getName(), play.getComponent().getClassName());
		// The player gets the grid index of the tapped file.
		assertEquals(2, play.getIntExtra("position", -1));
		LiveBackPlayActivity player = Robolectric.buildActivity(LiveBackPlayActivity.class, play).setup().get();
		// Playback streams over HTTP on port 9000 of the address in the recorder_ip resource,
		// followed by the file's relative path.
		assertEquals("http://" + player.getString(R.string.recorder_ip) + ":9000/" + item.getVideoPath(), shadowOf((VideoView) player.findViewById(R.id.vv_back_play)).getVideoURIString());
		assertEquals(item.getName(), ((TextView) player.findViewById(R.id.titile)).getText().toString());
		player.findViewById(R.id.back).performClick();
		assertTrue(player.isFinishing());
	}
}
