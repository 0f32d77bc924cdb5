/*
 * Robolectric tests for the album screens: the two folders on the media tab, the loop and
 * emergency grids of the video manager, stepping through videos during playback, selecting and
 * deleting, and the picture manager with its full-screen preview and its share, delete and rotate
 * actions. Each test creates empty files with recorder-style names in the directories from
 * CreateDevFilePath, builds the activity, and reads the GridView back through the tags on its
 * cells. A FileManageAdapter.ViewHolder tag marks a file cell, and a TextView tag marks a day
 * header. Actions behind dialogs are reached through the most recent dialog Robolectric recorded.
 */
package cn.allezo.camera.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.SplashActivity;
import cn.allezo.camera.album.adapter.FileManageAdapter;
import cn.allezo.camera.album.view.MediaController;

/** 相册：文件名用记录仪的格式，循环视频 前缀_开始_结束.mp4，紧急视频 EV_开始_结束.mp4，图片 yyyyMMddHHmmss.jpg */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

	/**
	 * LOOP1 and LOOP2 share a day, with LOOP2 later, and LOOP3 falls on the next day, so both the
	 * day grouping and the newest-first order can be checked.
	 */
	private static final String LOOP1 = "test_20141202043848_20141202043948.mp4";
	private static final String LOOP2 = "test_20141202050000_20141202050100.mp4";
	private static final String LOOP3 = "test_20141203080000_20141203080100.mp4";
	private static final String LOCK1 = "EV_20141205101500_20141205101600.mp4";
	/**
	 * The picture names reuse the start times of LOOP1 to LOOP3, so the picture grid shows the
	 * same days and times.
	 */
	private static final String PIC1 = "20141202043848.jpg";
	private static final String PIC2 = "20141202050000.jpg";
	private static final String PIC3 = "20141203080000.jpg";

	private BaseApplication mApp;

	@Before
	public void setUp() {
		mApp = (BaseApplication) RuntimeEnvironment.getApplication();
		// The album directories are created before each test, because make writes straight into
		// them.
		mApp.CreateDevFilePath();
	}

	private File make(String dir, String name) throws Exception {
		File file = new File(dir, name);
		// createNewFile returns false when the file already exists, so a duplicate name within one
		// test fails here.
		assertTrue(file.createNewFile());
		return file;
	}

	private static void idle() {
		// Runs every queued main-looper task, so adapter updates and posted work take effect
		// before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** 网格里显示这个文件名的格子 */
	private static View cell(GridView grid, String name) {
		idle();
		// Only cells currently attached as grid children are searched, so a name outside the
		// laid-out rows yields null.
		for (int i = 0; i < grid.getChildCount(); i++) {
			View child = grid.getChildAt(i);
			if (child.getTag() instanceof FileManageAdapter.ViewHolder
					&& name.equals(((FileManageAdapter.ViewHolder) child.getTag()).tv_pic_file_name.getText().toString())) {
				return child;
			}
		}
		return null;
	}

	private static void tap(GridView grid, String name) {
		View cell = cell(grid, name);
		// performItemClick goes through the grid's item click listener with the cell's adapter
		// position, passing 0 as the id.
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 网格里依次显示的分组头和文件名 */
	private static List<String> shown(GridView grid) {
		idle();
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			Object tag = grid.getChildAt(i).getTag();
			if (tag instanceof FileManageAdapter.ViewHolder) {
				FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) tag;
				// A file cell becomes its name and time; for example, LOOP1 reads as its name
				// followed by 04:38:48, its start time.
				list.add(holder.tv_pic_file_name.getText() + " " + holder.tv_pic_time.getText());
			} else if (tag instanceof TextView) {
				// Headers are wrapped in brackets, such as [2014年12月02日], to set them apart from
				// file rows.
				list.add("[" + ((TextView) tag).getText() + "]");
			}
		}
		return list;
	}

	/** 对话框里文字为 label 的View */
	private static View find(View view, String label) {
		// A depth-first search that returns the first TextView whose text equals label exactly.
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void sheet(String label) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog is the one the editor button just opened; a missing label makes find
		// return null, and performClick then throws.
		find(dialog.getWindow().getDecorView(), label).performClick();
		idle();
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is checked too, so the button pressed is the one on the delete prompt and
		// not on some other alert.
		assertEquals("确定删除吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** 等删除线程做完：底部菜单收起 */
	private static void waitMenuGone(View menu) throws Exception {
		// Up to 500 rounds of 10ms, about 5s, alternating a real sleep with looper idling so the
		// worker can post back to the UI.
		for (int i = 0; i < 500 && menu.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(View.GONE, menu.getVisibility());
	}

	@Test
	public void mediaTabOpensVideoAndPictureAlbums() {
		// 相册目录由启动时的 CreateDevFilePath 建立
		for (String dir : new String[] { mApp.getVidDir(), mApp.getLockDir(), mApp.getPicDir() }) {
			// delete() returns true only for an existing, empty directory, so this also asserts
			// that setUp created all three.
			assertTrue(new File(dir).delete());
		}
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.id_agree).performClick();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		((RadioGroup) main.findViewById(R.id.main_tabs)).check(R.id.tab_media);
		idle();
		// 记录仪标签页在前，标题栏要在相册页里找
		View media = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.id.tab_media)).getView();
		assertEquals("相册", ((TextView) media.findViewById(R.id.titile)).getText().toString());
		main.findViewById(R.id.video_folder).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoManageActivity.class.getName(), video.getComponent().getClassName());
		// The recorded intent is replayed into a new VideoManageActivity to check the title of its
		// first tab.
		assertEquals("循环视频", text(Robolectric.buildActivity(VideoManageActivity.class, video).setup().get(), R.id.titile));
		main.findViewById(R.id.pic_folder).performClick();
		Intent picture = shadowOf(main).getNextStartedActivity();
		assertEquals(PictrueManageActivity.class.getName(), picture.getComponent().getClassName());
		assertEquals("本地图片", text(Robolectric.buildActivity(PictrueManageActivity.class, picture).setup().get(), R.id.file_manage_titile));
	}

	@Test
	public void videoAlbumShowsLoopAndEmergencyByDayNewestFirst() throws Exception {
		make(mApp.getVidDir(), LOOP1);
		make(mApp.getVidDir(), LOOP3);
		make(mApp.getVidDir(), LOOP2);
		make(mApp.getLockDir(), LOCK1);
		// 名称不是记录仪格式的文件不列出
		make(mApp.getVidDir(), "notes.txt");
		make(mApp.getLockDir(), "EV_clip.mp4");
		VideoManageActivity vm = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		assertEquals("循环视频", text(vm, R.id.titile));
		GridView loop = (GridView) vm.findViewById(R.id.play_local_video_listview);
		// The order ignores creation order (1, 3, 2): days run newest first, and within a day
		// LOOP2 at 05:00:00 comes before LOOP1 at 04:38:48.
		assertEquals(Arrays.asList("[2014年12月03日]", LOOP3 + " 08:00:00",
				"[2014年12月02日]", LOOP2 + " 05:00:00", LOOP1 + " 04:38:48"), shown(loop));

		// Tab 1 is the emergency list, and switching to it changes the title as well.
		vm.getTabHost().setCurrentTab(1);
		assertEquals("紧急视频", text(vm, R.id.titile));
		assertEquals(Arrays.asList("[2014年12月05日]", LOCK1 + " 10:15:00"),
				shown((GridView) vm.findViewById(R.id.play_local_gsensor_video_listview)));
	}

	@Test
	public void emptyFoldersGiveEmptyGrids() {
		VideoManageActivity vm = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		vm.getTabHost().setCurrentTab(1);
		// Both adapters exist and report zero items when the folders are empty.
		assertEquals(0, ((GridView) vm.findViewById(R.id.play_local_video_listview)).getAdapter().getCount());
		assertEquals(0, ((GridView) vm.findViewById(R.id.play_local_gsensor_video_listview)).getAdapter().getCount());
		// 没有文件时不能进入选择
		vm.findViewById(R.id.tv_select).performClick();
		assertEquals(View.GONE, vm.findViewById(R.id.rl_bottom_menu).getVisibility());
	}

	@Test
	public void playbackStepsThroughTheListWithToastsAtTheEnds() throws Exception {
		make(mApp.getVidDir(), LOOP1);
		make(mApp.getVidDir(), LOOP2);
		VideoManageActivity vm = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		tap((GridView) vm.findViewById(R.id.play_local_video_listview), LOOP1);
		assertTrue(vm.isFinishing());
		Intent play = shadowOf(vm).getNextStartedActivity();
		// The extra counts only files, newest first: LOOP2 is 0 and LOOP1 is 1.
		assertEquals(1, play.getIntExtra("position", -1));

		VideoPlayActivity vp = Robolectric.buildActivity(VideoPlayActivity.class, play).setup().get();
		VideoView video = (VideoView) vp.findViewById(R.id.surface_view);
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/VID/" + LOOP1));
		// 真机上 VideoView 打开视频时把控制条挂上
		MediaController controller = ReflectionHelpers.getField(vp, "mediaController");
		controller.setAnchorView(video);
		Resources res = Resources.getSystem();
		// The step buttons use the framework ids android:id/next and android:id/prev, looked up by
		// name in the system resources.
		View next = controller.findViewById(res.getIdentifier("next", "id", "android"));
		View prev = controller.findViewById(res.getIdentifier("prev", "id", "android"));
		// Playback starts at LOOP1, the last position, so next only shows a toast; prev moves to
		// LOOP2, and a second prev reaches the start.
		next.performClick();
		assertEquals("已经是最后一个文件了", ShadowToast.getTextOfLatestToast());
		prev.performClick();
		assertTrue(shadowOf(video).getVideoURIString().endsWith("/VID/" + LOOP2));
		prev.performClick();
		assertEquals("已经是第一个文件了", ShadowToast.getTextOfLatestToast());

		vp.findViewById(R.id.back).performClick();
		assertTrue(vp.isFinishing());
		// Back finishes the player and opens the video list again.
		assertEquals(VideoManageActivity.class.getName(), shadowOf(vp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void selectCheckAllAndDeleteVideos() throws Exception {
		File f1 = make(mApp.getVidDir(), LOOP1);
		File f2 = make(mApp.getVidDir(), LOOP2);
		File f3 = make(mApp.getVidDir(), LOOP3);
		VideoManageActivity vm = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		GridView grid = (GridView) vm.findViewById(R.id.play_local_video_listview);
		vm.findViewById(R.id.tv_select).performClick();
		View menu = vm.findViewById(R.id.rl_bottom_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		// In select mode the select button reads 取消 and the bottom menu is shown.
		assertEquals("取消", text(vm, R.id.tv_select));

		vm.findViewById(R.id.tv_delete).performClick();
		assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
		// Deleting with nothing selected shows a toast and opens no confirmation.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		vm.findViewById(R.id.tv_check_all).performClick();
		// Check-all toggles, so two clicks leave nothing selected, and the deletion below removes
		// only the tapped files.
		assertEquals("取消全选", text(vm, R.id.tv_check_all));
		vm.findViewById(R.id.tv_check_all).performClick();
		assertEquals("全选", text(vm, R.id.tv_check_all));

		tap(grid, LOOP1);
		// In select mode a tap toggles selection instead of starting playback.
		tap(grid, LOOP3);
		FileManageAdapter.ViewHolder holder = (FileManageAdapter.ViewHolder) cell(grid, LOOP3).getTag();
		assertEquals(View.VISIBLE, holder.iv_icon_select.getVisibility());
		// A selected cell shows the icon_item_select drawable, checked through the resource id
		// Robolectric recorded when the drawable was loaded.
		assertEquals(R.drawable.icon_item_select, shadowOf(holder.iv_icon_select.getBackground()).getCreatedFromResId());
		vm.findViewById(R.id.tv_delete).performClick();
		confirm();
		waitMenuGone(menu);
		assertFalse(f1.exists());
		assertTrue(f2.exists());
		assertFalse(f3.exists());
		assertEquals(Arrays.asList("[2014年12月02日]", LOOP2 + " 05:00:00"), shown(grid));
		// After the deletion, select mode ends and the button reads 选择 again.
		assertEquals("选择", text(vm, R.id.tv_select));
	}

	@Test
	public void switchingTabLeavesSelectMode() throws Exception {
		make(mApp.getVidDir(), LOOP1);
		make(mApp.getLockDir(), LOCK1);
		VideoManageActivity vm = Robolectric.buildActivity(VideoManageActivity.class).setup().get();
		GridView grid = (GridView) vm.findViewById(R.id.play_local_video_listview);
		vm.findViewById(R.id.tv_select).performClick();
		tap(grid, LOOP1);
		vm.getTabHost().setCurrentTab(1);
		// Switching tabs hides the bottom menu.
		assertEquals(View.GONE, vm.findViewById(R.id.rl_bottom_menu).getVisibility());
		vm.getTabHost().setCurrentTab(0);
		// 选择已清除：再点一下是播放，而不是选中
		tap(grid, LOOP1);
		assertEquals(VideoPlayActivity.class.getName(), shadowOf(vm).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pictureAlbumShowsNoDataWhenEmpty() {
		PictrueManageActivity pm = Robolectric.buildActivity(PictrueManageActivity.class).setup().get();
		// With no pictures the empty hint is shown and the options button does not open the menu.
		assertEquals(View.VISIBLE, pm.findViewById(R.id.tv_none_data).getVisibility());
		pm.findViewById(R.id.tv_options).performClick();
		assertEquals(View.GONE, pm.findViewById(R.id.ll_bottom_menu).getVisibility());
	}

	@Test
	public void pictureAlbumGroupsByDaySelectsAndDeletes() throws Exception {
		File f1 = make(mApp.getPicDir(), PIC1);
		File f2 = make(mApp.getPicDir(), PIC2);
		File f3 = make(mApp.getPicDir(), PIC3);
		// This name does not match the timestamp format; the final list below shows that it is
		// never listed.
		make(mApp.getPicDir(), "IMG_1.jpg");
		PictrueManageActivity pm = Robolectric.buildActivity(PictrueManageActivity.class).setup().get();
		GridView grid = (GridView) pm.findViewById(R.id.image_manage_list);
		assertEquals(View.GONE, pm.findViewById(R.id.tv_none_data).getVisibility());
		List<String> shown = shown(grid);
		assertEquals("[2014年12月03日]", shown.get(0));
		assertEquals(PIC3 + " 08:00:00", shown.get(1));
		assertEquals("[2014年12月02日]", shown.get(2));

		pm.findViewById(R.id.tv_options).performClick();
		View menu = pm.findViewById(R.id.ll_bottom_menu);
		assertEquals(View.VISIBLE, menu.getVisibility());
		pm.findViewById(R.id.ll_delete).performClick();
		assertEquals("请先选择文件", ShadowToast.getTextOfLatestToast());
		tap(grid, PIC1);
		tap(grid, PIC2);
		tap(grid, PIC3);
		// Selecting all three listed pictures by hand turns the check-all label to 取消全选, and
		// deselecting one turns it back.
		assertEquals("取消全选", text(pm, R.id.tv_checkall));
		tap(grid, PIC1);
		assertEquals("全选", text(pm, R.id.tv_checkall));
		pm.findViewById(R.id.ll_delete).performClick();
		confirm();
		waitMenuGone(menu);
		// PIC1 was deselected, so only PIC2 and PIC3 are removed.
		assertTrue(f1.exists());
		assertFalse(f2.exists());
		assertFalse(f3.exists());
		assertEquals(Arrays.asList("[2014年12月02日]", PIC1 + " 04:38:48"), shown(grid));
	}

	private ActivityController<PreviewImageActivity> openPreview(String name) {
		PictrueManageActivity pm = Robolectric.buildActivity(PictrueManageActivity.class).setup().get();
		tap((GridView) pm.findViewById(R.id.image_manage_list), name);
		// Opening a picture finishes the list screen, and the preview is built from the recorded
		// intent.
		assertTrue(pm.isFinishing());
		Intent intent = shadowOf(pm).getNextStartedActivity();
		return Robolectric.buildActivity(PreviewImageActivity.class, intent).setup();
	}

	@Test
	public void previewPagesSharesAndDeletes() throws Exception {
		make(mApp.getPicDir(), PIC1);
		File f2 = make(mApp.getPicDir(), PIC2);
		PreviewImageActivity pv = openPreview(PIC1).get();
		ViewPager pager = (ViewPager) pv.findViewById(R.id.pictrue_preview);
		idle();
		// Pages run newest first, so PIC2 is page 0 and the tapped PIC1 is page 1.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(PIC1, text(pv, R.id.tv_file_name));
		pager.setCurrentItem(0);
		idle();
		assertEquals(PIC2, text(pv, R.id.tv_file_name));

		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("分享");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Items 2, 0 and 1 each produce their own toast, and every toast names the current
		// picture, PIC2.
		shadowOf(chooser).clickOnItem(2);
		assertEquals("已分享到微信好友：“分享” 图片" + PIC2, ShadowToast.getTextOfLatestToast());
		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("已分享到QQ：" + PIC2, ShadowToast.getTextOfLatestToast());
		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("分享");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("已分享到新浪微博：" + PIC2, ShadowToast.getTextOfLatestToast());

		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("删除");
		confirm();
		// Deleting the shown picture removes its file and moves to the remaining one; deleting the
		// last picture finishes the preview.
		assertFalse(f2.exists());
		assertEquals(PIC1, text(pv, R.id.tv_file_name));
		assertFalse(pv.isFinishing());
		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("删除");
		confirm();
		assertTrue(pv.isFinishing());
	}

	@Test
	public void previewRotatesAndKeepsTheShownPicture() throws Exception {
		make(mApp.getPicDir(), PIC1);
		make(mApp.getPicDir(), PIC2);
		make(mApp.getPicDir(), PIC3);
		ActivityController<PreviewImageActivity> controller = openPreview(PIC3);
		PreviewImageActivity pv = controller.get();
		ViewPager pager = (ViewPager) pv.findViewById(R.id.pictrue_preview);
		// PIC3 is newest at page 0, so page 2 is PIC1.
		pager.setCurrentItem(2);
		idle();
		assertEquals(PIC1, text(pv, R.id.tv_file_name));
		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("横竖屏切换");
		// The rotate action requests landscape, and the qualifier change and recreate below follow
		// that request.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, pv.getRequestedOrientation());

		// 横屏后界面重建，仍显示刚才那张，再切换回竖屏
		RuntimeEnvironment.setQualifiers("+land");
		// After recreate, the preview must still show PIC1, the page reached by paging, rather
		// than PIC3, the picture it was opened with.
		pv = controller.recreate().get();
		idle();
		assertEquals(PIC1, text(pv, R.id.tv_file_name));
		pv.findViewById(R.id.tv_file_editor).performClick();
		sheet("横竖屏切换");
		// From landscape the same action requests portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, pv.getRequestedOrientation());
	}
}
