package cn.allezo.camera.device;

import static cn.allezo.camera.TestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.MainActivity;
import cn.allezo.camera.R;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;

/** 记录仪标签页和连接：连接界面等到记录仪、设置时间、读状态行，没有防伪标志的记录仪被拒绝 */
@RunWith(RobolectricTestRunner.class)
public class RecorderLinkTest {

	@BeforeClass
	public static void startRecorder() throws Exception {
		StandIn.start();
	}

	@AfterClass
	public static void stopRecorder() throws Exception {
		StandIn.stop();
	}

	private static void network(NetworkInfo info) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StandIn.idle();
	}

	@Test
	public void deviceTabShowsNetworkAndOpensLink() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// 记录仪是第一个标签，启动时就显示
		assertEquals(R.id.tab_device, ((RadioGroup) main.findViewById(R.id.main_tabs)).getCheckedRadioButtonId());
		assertEquals("记录仪", ((TextView) main.findViewById(R.id.titile)).getText().toString());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("DVR_SIM");
		shadowOf((WifiManager) main.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("\"DVR_SIM\"", ((TextView) main.findViewById(R.id.tv_network_name)).getText().toString());
		assertEquals("DVR_SIM", BaseApplication.WIFISSID);

		main.findViewById(R.id.rl_camera_link_bg).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("当前WiFi：\"DVR_SIM\"", ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
		dialog.findViewById(R.id.btn_pos).performClick();
		assertEquals(LinkCameraActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(!dialog.isShowing());
		// 也能打开系统的WiFi设置，或者取消
		main.findViewById(R.id.rl_camera_link_bg).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_pos1).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(!dialog.isShowing());
		main.findViewById(R.id.rl_camera_link_bg).performClick();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_pos2).performClick();
		assertTrue(!dialog.isShowing());

		// 没有网络时打开系统的WiFi选择
		network(null);
		assertEquals("没有网络连接", ((TextView) main.findViewById(R.id.tv_network_name)).getText().toString());
		main.findViewById(R.id.rl_camera_link_bg).performClick();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void linkSetsClockReadsStatusAndRefusesRecorderWithoutMark() throws Exception {
		AVAPIs mine = StandIn.avapis();
		// 先把记录仪的时钟拨到 2020 年，连接后应当是手机的时间
		AVAPIs other = AVAPIs.IOCTL_Initialize();
		other.Add_Device(BaseApplication.DEVICE_ID);
		assertEquals("1", StandIn.ask(other, AVAPIs.DATE_TIME_SET, "20200101000000"));

		// 显示出来之前（visible 会跑主线程的消息，连接线程的消息可能已经到了）先看提示
		ActivityController<LinkCameraActivity> controller = Robolectric.buildActivity(LinkCameraActivity.class).create().start().postCreate(null).resume();
		final LinkCameraActivity link = controller.get();
		assertEquals("正在连接记录仪…", ((TextView) link.findViewById(R.id.tv_link_state)).getText().toString());
		controller.visible();
		waitFor(link::isFinishing);

		assertEquals(1, mine.GetDeviceState(BaseApplication.DEVICE_ID));
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertTrue(StandIn.status(other)[8].startsWith(today));
		// 状态行读到了，但第 15 项不对：提示后关闭，不进实时画面，也不保存设置
		assertEquals("记录仪没有通过防伪验证，不能连接", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(link).getNextStartedActivity());
		assertEquals("", new DVConfig(link).getVersion());
	}

	@Test
	public void linkClosesWhenRecorderRefusesTheClock() {
		// 记录仪每次都不接受时间：连接界面不一直等下去
		((BaseApplication) RuntimeEnvironment.getApplication()).setAvApIs(new AVAPIs() {
			@Override
			public String avRecvIOCtrl(int channel, int cmd) {
				String reply = super.avRecvIOCtrl(channel, cmd);
				return cmd == DATE_TIME_SET && reply != null ? "0" : reply;
			}
		});
		LinkCameraActivity link = Robolectric.buildActivity(LinkCameraActivity.class).setup().get();
		waitFor(link::isFinishing);
		assertNull(shadowOf(link).getNextStartedActivity());
	}
}
