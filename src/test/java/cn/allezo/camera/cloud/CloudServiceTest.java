package cn.allezo.camera.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static cn.allezo.camera.TestUtil.awaitStarted;
import static cn.allezo.camera.TestUtil.get;
import static cn.allezo.camera.TestUtil.server;
import static cn.allezo.camera.TestUtil.started;
import static cn.allezo.camera.TestUtil.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.activity.ModifyNickActivity;
import cn.allezo.camera.activity.UpdateActivity;
import cn.allezo.camera.activity.UserInfoActivity;
import cn.allezo.camera.uploadicon.camera.CameraActivity;
import cn.allezo.camera.uploadicon.picture.ClipView2;
import cn.allezo.camera.uploadicon.picture.PictureActivity;
import cn.allezo.camera.utils.NetworkUtil;

/** 云服务的各项功能，对着云服务替身（stubs/cloud）运行 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudServiceTest {
	private BaseApplication app;

	@AfterClass
	public static void stopServer() throws Exception {
		CloudStandIn.stop();
	}

	/** 替身在第一个测试前起来（要用设置里的地址），全部测完后停掉 */
	@Before
	public void setUp() throws Exception {
		CloudStandIn.start();
		// Registers the stub under the MediaStore authority, so media-store calls made by the app
		// reach MediaProvider below.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		app = BaseApplication.getInstance();
		app.CreateDevFilePath();
		NetworkUtil.setConnFlag(2);
	}

	@Test
	public void signInFromMineTabAndStaySignedIn() {
		MainActivity main = mineTab();
		TextView row = (TextView) main.findViewById(R.id.user_layout);
		assertEquals("登录", row.getText().toString());
		row.performClick();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, awaitStarted(main, LoginActivity.class)).setup().get();

		((EditText) login.findViewById(R.id.et_phone)).setText("13800000003");
		((EditText) login.findViewById(R.id.et_password)).setText("654321");
		login.findViewById(R.id.bt_login).performClick();
		// A wrong password keeps the login screen open and leaves the app signed out.
		waitFor(() -> "手机号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(app.isLogin);
		assertFalse(login.isFinishing());

		((EditText) login.findViewById(R.id.et_password)).setText("123456");
		login.findViewById(R.id.bt_login).performClick();
		waitFor(login::isFinishing);
		assertTrue(app.isLogin);
		assertEquals("13800000003", app.getPhoneNum());
		assertEquals("阿强", app.getNickName());

		// 下次启动仍然登录
		app.isLogin = false;
		// Running onCreate again restores the saved login, which stands in for the next app
		// launch.
		app.onCreate();
		assertTrue(app.isLogin);
		assertEquals("13800000003", app.getPhoneNum());
	}

	@Test
	public void profileShowsPhoneNickPromptAndPortrait() {
		signedIn("13800000002", "");
		MainActivity main = mineTab();
		TextView row = (TextView) main.findViewById(R.id.user_layout);
		assertEquals("13800000002", row.getText().toString());
		row.performClick();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, awaitStarted(main, UserInfoActivity.class)).setup().get();
		assertEquals("13800000002", text(info, R.id.username_tx));
		// An empty nickname shows the prompt to set one.
		assertEquals("点击设置昵称", text(info, R.id.nickName));
		assertNotNull(((ImageView) info.findViewById(R.id.portrait_userinfo)).getDrawable());

		NetworkUtil.setConnFlag(1);
		info.findViewById(R.id.upload_layout).performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		// Offline, the portrait row shows only a toast; the source menu never opens.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

		info.findViewById(R.id.nick_layout).performClick();
		assertNotNull(awaitStarted(info, ModifyNickActivity.class));
	}

	@Test
	public void nicknameRuleThenServerFailureThenSuccess() throws Exception {
		signedIn("13800000001", "小明");
		ModifyNickActivity nick = Robolectric.buildActivity(ModifyNickActivity.class).setup().get();
		EditText input = (EditText) nick.findViewById(R.id.inputEdi);
		assertEquals("小明", input.getHint().toString());

		input.setText("明");
		nick.findViewById(R.id.tv_options).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// One character breaks the 2-to-12 rule, so a dialog appears and nothing is sent.
		assertEquals("昵称为2到12位的中文、字母、数字或下划线", shadowOf(prompt).getMessage().toString());

		// 别人已经用了这个昵称：没有网络时不发；有网络时服务器拒绝
		input.setText("阿强");
		NetworkUtil.setConnFlag(1);
		nick.findViewById(R.id.tv_options).performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		NetworkUtil.setConnFlag(2);
		nick.findViewById(R.id.tv_options).performClick();
		waitFor(() -> "昵称修改失败".equals(ShadowToast.getTextOfLatestToast()));
		// After a failure the save button is clickable again and the local nickname is unchanged.
		assertTrue(nick.findViewById(R.id.tv_options).isClickable());
		assertEquals("小明", app.getNickName());

		input.setText("明明_2");
		nick.findViewById(R.id.tv_options).performClick();
		waitFor(nick::isFinishing);
		assertEquals("昵称修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals("明明_2", app.getNickName());
		// The new nickname is stored on the server, and the login answer now carries it.
		assertTrue(get("user/login?phone=13800000001&password=123456").contains("明明_2"));
	}

	@Test
	public void portraitFromGalleryIsCroppedUploadedAndShown() throws Exception {
		signedIn("13800000003", "阿强");
		ActivityController<UserInfoActivity> controller = Robolectric.buildActivity(UserInfoActivity.class).setup();
		UserInfoActivity info = controller.get();
		popupItem(info, R.id.gallery_layout);
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// 相册返回一张图片的 content:// 地址（Robolectric 的媒体库给出一张空白图）
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));

		PictureActivity crop = Robolectric.buildActivity(PictureActivity.class, awaitStarted(info, PictureActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// 图片缩放成屏幕宽的正方形；上传的是框里的一块
		int screen = crop.getResources().getDisplayMetrics().widthPixels;
		assertEquals(screen, ((ImageView) crop.findViewById(R.id.src_pic)).getDrawable().getIntrinsicWidth());
		NetworkUtil.setConnFlag(1);
		crop.findViewById(R.id.tv_options).performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		NetworkUtil.setConnFlag(2);
		crop.findViewById(R.id.tv_options).performClick();
		waitFor(crop::isFinishing);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		assertEquals("image/jpeg", contentType("image/user/13800000003"));

		// Resuming the profile screen reloads the portrait that was just uploaded.
		controller.pause().resume();
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.portrait_userinfo)).getDrawable()).getBitmap();
		// The portrait shown is the crop box, inset by BORDERDISTANCE on both sides of the screen
		// width.
		assertEquals(screen - 2 * ClipView2.BORDERDISTANCE, shown.getWidth());
	}

	@Test
	public void portraitFromCameraIsCroppedUploadedAndCached() throws Exception {
		signedIn("13800000001", "小明");
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		popupItem(info, R.id.takephoto_layout);
		Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// 相机把照片写到给定的文件
		File photo = solidImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);

		CameraActivity crop = Robolectric.buildActivity(CameraActivity.class, awaitStarted(info, CameraActivity.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		crop.findViewById(R.id.tv_options).performClick();
		waitFor(crop::isFinishing);
		assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast());
		// The raw photo is deleted after the upload.
		assertFalse(photo.exists());
		Bitmap saved = BitmapFactory.decodeFile(app.IMAGE_PATH + "13800000001.dat");
		// The cropped portrait is also cached as <phone>.dat under IMAGE_PATH; its centre pixel
		// stays blue.
		assertEquals(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
		assertEquals("image/jpeg", contentType("image/user/13800000001"));
	}

	@Test
	public void portraitUploadRetriedWithoutNetworkOrServerLeavesNoDialogUp() throws Exception {
		signedIn("13800000002", "");
		// CameraActivity crops this bitmap from the application, while PictureActivity gets its
		// image from the originalUri extra.
		app.setBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		Activity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		Activity gallery = Robolectric.buildActivity(PictureActivity.class,
				new Intent().putExtra("originalUri", Uri.parse("content://media/external/images/media/7"))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		CloudStandIn.stop();
		for (Activity crop : new Activity[] {camera, gallery}) {
			// 连不上服务器，重试前网络断了：对话框关掉，还能再点
			crop.findViewById(R.id.tv_options).performClick();
			NetworkUtil.setConnFlag(1);
			waitFor(() -> "网络未连接".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// 再点，还是连不上：重试到第三次放弃
			NetworkUtil.setConnFlag(2);
			crop.findViewById(R.id.tv_options).performClick();
			waitFor(crop::isFinishing);
			assertEquals("连接服务器失败，请稍后再试", ShadowToast.getTextOfLatestToast());
		}
		// No dialog from either cropping screen is still showing at the end.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void logoutAsksThenSignsOut() {
		signedIn("13800000004", "老王");
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		NetworkUtil.setConnFlag(1);
		info.findViewById(R.id.logout).performClick();
		assertEquals("网络未连接", ShadowToast.getTextOfLatestToast());
		// An offline logout click only shows a toast; the user stays signed in.
		assertTrue(app.isLogin);

		NetworkUtil.setConnFlag(2);
		info.findViewById(R.id.logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出登录吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(info::isFinishing);
		assertFalse(app.isLogin);
		// Logout clears the nickname as well as the sign-in, and the cleared state survives
		// another onCreate.
		assertEquals("", app.getNickName());
		app.onCreate();
		assertFalse(app.isLogin);
		assertEquals("登录", ((TextView) mineTab().findViewById(R.id.user_layout)).getText().toString());
	}

	@Test
	public void newerVersionOpensUpdateWhichDownloadsAndCanBeSkipped() throws Exception {
		// The download needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent open = awaitStarted(main, UpdateActivity.class);
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
		assertEquals("1.1", text(update, R.id.version));
		assertEquals("0.16KB", text(update, R.id.size));
		// The release-notes list shows two entries.
		assertEquals(2, ((ListView) update.findViewById(R.id.listview)).getAdapter().getCount());

		NetworkUtil.setConnFlag(1);
		update.findViewById(R.id.update).performClick();
		assertEquals("网络未连接，无法下载", ShadowToast.getTextOfLatestToast());
		// 下载完成；文件没有本应用的签名，不安装，删掉
		NetworkUtil.setConnFlag(2);
		update.findViewById(R.id.update).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("正在下载新版本…", text(progress, R.id.tv_message));
		waitFor(update::isFinishing);
		assertEquals("100%", text(progress, R.id.tv_progress_num));
		assertFalse(progress.isShowing());
		// The downloaded file is not kept, and no installer is opened for it.
		assertFalse(new File(BaseApplication.SDCARDPATH, "CarKit.apk").exists());
		assertFalse(installerOpened(update));

		// 不再提醒：下次启动不再打开升级界面
		UpdateActivity again = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
		((CheckBox) again.findViewById(R.id.check)).setChecked(true);
		again.findViewById(R.id.cancle).performClick();
		assertTrue(again.isFinishing());
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The update check runs asynchronously, so for 1.5 s the test keeps running the main
		// looper and asserts each time that the update screen is not started.
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(started(next, UpdateActivity.class));
		}
	}

	@Test
	public void updateDownloadCancelledBeforeTheFirstChunkKeepsNothing() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, awaitStarted(main, UpdateActivity.class)).setup().get();
		// 下载任务排在 AsyncTask 的串行执行器里：先占住它，取消后再放开
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		update.findViewById(R.id.update).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Cancelling closes the dialog and finishes the update screen at once.
		progress.findViewById(R.id.ll_cancel).performClick();
		assertFalse(progress.isShowing());
		assertTrue(update.isFinishing());
		hold.countDown();
		CountDownLatch after = new CountDownLatch(1);
		// The serial executor runs tasks in order, so this marker runs only after the download
		// task has finished; the test waits up to 15 s for it.
		AsyncTask.SERIAL_EXECUTOR.execute(after::countDown);
		assertTrue(after.await(15, TimeUnit.SECONDS));
		// Runs any progress or completion callbacks the task posted back to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
		// 读到的第一块没有写下，也没有报进度；文件删掉，没有安装
		assertEquals(View.GONE, progress.findViewById(R.id.tv_progress_num).getVisibility());
		assertFalse(new File(BaseApplication.SDCARDPATH, "CarKit.apk").exists());
		assertFalse(installerOpened(update));
	}

	/** Robolectric 没有媒体库：系统把给相机的 file:// 地址交给它登记时，原样返回 */
	public static class MediaProvider extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * Unlike signIn in the share tests, this also sets the nickname.
	 */
	private void signedIn(String phone, String nick) {
		app.setPhoneNum(phone);
		app.setPassword("123456");
		app.setNickName(nick);
		app.isLogin = true;
	}

	private MainActivity mineTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((RadioGroup) main.findViewById(R.id.main_tabs)).check(R.id.tab_mine);
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	/** 点头像一行，再点弹出菜单里的一项 */
	private static void popupItem(UserInfoActivity info, int item) {
		info.findViewById(R.id.upload_layout).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(item).performClick();
		// Clicking a menu item must also close the popup.
		assertFalse(popup.isShowing());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** 这个界面打开过安装器 */
	private static boolean installerOpened(Activity activity) {
		// Drains the queue of started activities, so a second call sees only activities started
		// after the first; it returns true at the first ACTION_VIEW Intent.
		for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static File solidImage(File file, int color) throws Exception {
		file.getParentFile().mkdirs();
		// A 400×300 image; PNG is lossless, so the quality value of 100 has no effect.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static String contentType(String path) throws Exception {
		return new URL(server(path)).openConnection().getContentType();
	}
}
