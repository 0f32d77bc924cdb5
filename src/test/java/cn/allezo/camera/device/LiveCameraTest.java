package cn.allezo.camera.device;

import static cn.allezo.camera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;

/** 实时画面：视频流、录像标志、拍照、录音开关、全屏，打开文件列表和设置，断开 */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraTest {

	private AVAPIs mAvapIs;
	private LiveCameraActivity mLive;
	private ShadowSurfaceView.FakeSurfaceHolder mHolder;

	@BeforeClass
	public static void startRecorder() throws Exception {
		StandIn.start();
	}

	@AfterClass
	public static void stopRecorder() throws Exception {
		StandIn.stop();
	}

	@Before
	public void setUp() {
		mAvapIs = StandIn.link();
		mLive = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		mHolder = shadowOf((SurfaceView) mLive.findViewById(R.id.sv_preview)).getFakeSurfaceHolder();
	}

	@After
	public void tearDown() {
		for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
			callback.surfaceDestroyed(mHolder);
		}
	}

	/** 系统建好画面：开始收视频流 */
	private void surfaceCreated() {
		for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
			callback.surfaceCreated(mHolder);
		}
	}

	private String text(int id) {
		return ((TextView) mLive.findViewById(id)).getText().toString();
	}

	@Test
	public void streamShowsAndRecordingMarkFollowsIt() throws Exception {
		final View wait = mLive.findViewById(R.id.iv_camera_wait);
		surfaceCreated();
		// 只跑第一条消息（开始等待动画）；第一帧可能已经到了，它的消息排在后面
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(View.VISIBLE, wait.getVisibility());
		// 有了画面，等待动画收起
		waitFor(() -> wait.getVisibility() == View.GONE);
		assertEquals("开始录像", text(R.id.tv_camera_record));
		int files = StandIn.total(mAvapIs, AVAPIs.FILE_LIST);

		mLive.findViewById(R.id.ll_camera_record).performClick();
		waitFor(() -> "已开始录像".equals(ShadowToast.getTextOfLatestToast()));
		// 录像标志来自视频流的头
		waitFor(() -> "停止录像".equals(text(R.id.tv_camera_record)));
		assertTrue(BaseApplication.getInstance().CAMERA_RECORD_STATE);

		mLive.findViewById(R.id.ll_camera_record).performClick();
		waitFor(() -> "已停止录像".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "开始录像".equals(text(R.id.tv_camera_record)));
		assertFalse(BaseApplication.getInstance().CAMERA_RECORD_STATE);
		assertEquals(View.GONE, mLive.findViewById(R.id.camera_recording_label).getVisibility());
		assertEquals(files + 1, StandIn.total(mAvapIs, AVAPIs.FILE_LIST));

		// 画面没了：视频流的连接关掉
		tearDown();
		Field socket = LiveCameraActivity.class.getDeclaredField("mSocket");
		socket.setAccessible(true);
		assertTrue(((Socket) socket.get(mLive)).isClosed());
	}

	@Test
	public void snapshotIsSavedToPictureAlbumAndShown() throws Exception {
		mLive.findViewById(R.id.ll_camera_snap_client).performClick();
		waitFor(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, mLive.findViewById(R.id.iv_snap_pictrue_client).getVisibility());
		// 相册按文件名的前 14 位读日期
		File[] pictures = new File(BaseApplication.getInstance().getPicDir()).listFiles();
		assertEquals(1, pictures.length);
		assertTrue(pictures[0].getName().matches("\\d{14}\\.jpg"));
		assertTrue(pictures[0].length() > 0);
	}

	@Test
	public void micSwitchTurnsRecorderSoundOff() throws Exception {
		final DVConfig config = new DVConfig(mLive);
		assertEquals(1, config.getRecordState());
		View mic = mLive.findViewById(R.id.img_camera_live_record_switch);
		assertEquals(R.drawable.camera_mic_on, shadowOf(mic.getBackground()).getCreatedFromResId());
		mic.performClick();
		waitFor(() -> config.getRecordState() == 0);
		assertEquals(R.drawable.camera_mic_off, shadowOf(mic.getBackground()).getCreatedFromResId());
		assertEquals("0", StandIn.status(mAvapIs)[4]);
	}

	@Test
	public void fullScreenAndBack() {
		mLive.findViewById(R.id.screen_switch).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mLive.getRequestedOrientation());
		assertEquals(View.GONE, mLive.findViewById(R.id.rl_live_title).getVisibility());
		assertEquals(View.VISIBLE, mLive.findViewById(R.id.full_screen_snap_client).getVisibility());
		mLive.findViewById(R.id.rl_camera_live_back_bg).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, mLive.getRequestedOrientation());
		assertEquals(View.VISIBLE, mLive.findViewById(R.id.rl_live_title).getVisibility());
		assertEquals(View.GONE, mLive.findViewById(R.id.rl_camera_live_back_bg).getVisibility());
	}

	@Test
	public void opensFileListAndSettingsAndDisconnects() {
		mLive.findViewById(R.id.ll_camera_vid_client).performClick();
		assertEquals(CameraFileListActivity.class.getName(), shadowOf(mLive).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mLive.isFinishing());

		LiveCameraActivity live = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		live.findViewById(R.id.iv_set).performClick();
		assertEquals(CameraSetActivity.class.getName(), shadowOf(live).getNextStartedActivity().getComponent().getClassName());

		live = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		live.findViewById(R.id.tv_disconnect).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定断开和记录仪的连接吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		assertTrue(live.isFinishing());
	}
}
