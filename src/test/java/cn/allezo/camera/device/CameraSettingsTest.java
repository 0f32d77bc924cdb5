package cn.allezo.camera.device;

import static cn.allezo.camera.TestUtil.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.device.adapter.CameraSetAdapter;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;

/** 记录仪设置：设置列表、选项、开关、格式化、同步时间、紧急录像空间、WiFi 名称和密码 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

	private AVAPIs mAvapIs;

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
	}

	/** 从实时画面的设置按钮打开设置 */
	private CameraSetActivity openSettings() {
		LiveCameraActivity live = Robolectric.buildActivity(LiveCameraActivity.class).setup().get();
		live.findViewById(R.id.iv_set).performClick();
		return Robolectric.buildActivity(CameraSetActivity.class, shadowOf(live).getNextStartedActivity()).setup().get();
	}

	private static View row(ListView list, int position) {
		StandIn.idle();
		// Turns an adapter position into a child index. Only laid-out rows give a view; others
		// give null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void clickRow(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	@Test
	public void settingsListRowsInOrderWithRecorderValues() {
		CameraSetActivity set = openSettings();
		ListView list = (ListView) set.findViewById(R.id.lv_camera_set);
		// 2000 px is tall enough to lay out all 14 rows at once, so each position has a child.
		list.layout(0, 0, 480, 2000);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((CameraSetAdapter.ViewHolder) list.getChildAt(i).getTag()).tv_name.getText().toString());
		}
		assertEquals(Arrays.asList("视频和音频", "录像分辨率", "录像分段", "时间水印", "录音", "设备设置", "WiFi密码", "电源频率", "CVBS输出",
				"存储容量设置", "碰撞感应", "格式化TF卡", "同步手机时间", "记录仪版本"), names);
		// 替身的分辨率 1080P、分段 1 分钟、50Hz、G-sensor 中、版本
		String[] values = new String[14];
		// Only rows with values are read; the other entries stay null.
		for (int position : new int[] { 1, 2, 7, 10, 13 }) {
			values[position] = ((CameraSetAdapter.ViewHolder) list.getChildAt(position).getTag()).tv_value.getText().toString();
		}
		assertEquals("1080P 1分钟 50Hz 中 V1.0-SIM", values[1] + " " + values[2] + " " + values[7] + " " + values[10] + " " + values[13]);

		clickRow(list, 10);
		Intent common = shadowOf(set).getNextStartedActivity();
		assertEquals(SetCommonActivity.class.getName(), common.getComponent().getClassName());
		assertEquals("碰撞感应", common.getStringExtra("title"));
		// The option page receives item 9 for row 10, not the row position.
		assertEquals(9, common.getIntExtra("item", 0));
		assertArrayEquals(new String[] { "关闭", "高", "中", "低" }, common.getStringArrayExtra("data"));
		clickRow(list, 6);
		assertEquals(WiFiManageActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
		clickRow(list, 9);
		assertEquals(SpaceDistributionActivity.class.getName(), shadowOf(set).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void choosingAnOptionSetsTheRecorder() throws Exception {
		CameraSetActivity set = openSettings();
		ListView rows = (ListView) set.findViewById(R.id.lv_camera_set);
		clickRow(rows, 1);
		final SetCommonActivity common = Robolectric.buildActivity(SetCommonActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		assertEquals("录像分辨率", ((TextView) common.findViewById(R.id.titile)).getText().toString());
		ListView list = (ListView) common.findViewById(R.id.lv_set_conmon);
		// The current resolution, the first option, is marked selected.
		assertEquals(R.drawable.icon_selected, shadowOf(row(list, 0).findViewById(R.id.iv_select).getBackground()).getCreatedFromResId());

		clickRow(list, 1);
		waitFor(() -> new DVConfig(common).getVideoResolution() == 1);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("1", StandIn.status(mAvapIs)[0]);
		assertEquals(R.drawable.icon_selected, shadowOf(row(list, 1).findViewById(R.id.iv_select).getBackground()).getCreatedFromResId());

		common.findViewById(R.id.back).performClick();
		// Back starts the settings activity again.
		assertEquals(CameraSetActivity.class.getName(), shadowOf(common).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void togglesFormatAndSyncTimeGoToTheRecorder() throws Exception {
		final CameraSetActivity set = openSettings();
		ListView list = (ListView) set.findViewById(R.id.lv_camera_set);
		list.layout(0, 0, 480, 2000);
		// Row 3 is the watermark, which starts on.
		ToggleButton osd = (ToggleButton) row(list, 3).findViewById(R.id.mTogBtn);
		assertTrue(osd.isChecked());
		osd.performClick();
		waitFor(() -> new DVConfig(set).getOSDState() == 0);
		assertEquals("0", StandIn.status(mAvapIs)[3]);
		((ToggleButton) row(list, 8).findViewById(R.id.mTogBtn)).performClick();
		waitFor(() -> new DVConfig(set).getCVBSState() == 1);
		assertEquals("1", StandIn.status(mAvapIs)[13]);

		// Sets the recorder clock to 2020 first, so the sync shows as the year changing.
		assertEquals("1", StandIn.ask(mAvapIs, AVAPIs.DATE_TIME_SET, "20200101000000"));
		clickRow(list, 12);
		// The sync sends the phone's time, so the stamp at status index 8 no longer starts with
		// 2020.
		waitFor(() -> !StandIn.status(mAvapIs)[8].startsWith("2020"));

		clickRow(list, 11);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("格式化会删除TF卡上的全部文件，确定吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Formatting empties both the loop list and the emergency list.
		waitFor(() -> StandIn.total(mAvapIs, AVAPIs.FILE_LIST) == 0);
		assertEquals(0, StandIn.total(mAvapIs, AVAPIs.GSENSOR_VIDEO_FILE));
	}

	@Test
	public void emergencyShareMustBe30To50() throws Exception {
		SpaceDistributionActivity space = Robolectric.buildActivity(SpaceDistributionActivity.class).setup().get();
		EditText edit = (EditText) space.findViewById(R.id.et_space);
		View save = space.findViewById(R.id.tv_select);
		assertEquals("保存", ((TextView) save).getText().toString());
		// Empty, below range and non-numeric input all give the same toast and send nothing.
		for (String wrong : new String[] { "", "29", "4x" }) {
			edit.setText(wrong);
			save.performClick();
			assertEquals("请输入30到50之间的整数", ShadowToast.getTextOfLatestToast());
		}
		// The share is still 30 after the rejected inputs.
		assertEquals("30", StandIn.status(mAvapIs)[12]);
		edit.setText("45");
		save.performClick();
		waitFor(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("45", StandIn.status(mAvapIs)[12]);
	}

	@Test
	public void wifiNameAndPasswordAreCheckedThenSent() throws Exception {
		// The static name fills the name field when the activity opens.
		BaseApplication.WIFISSID = "DVR_SIM";
		WiFiManageActivity wifi = Robolectric.buildActivity(WiFiManageActivity.class).setup().get();
		EditText ssid = (EditText) wifi.findViewById(R.id.wifi_ssid);
		EditText pwd = (EditText) wifi.findViewById(R.id.wifi_pwd);
		EditText pwdOk = (EditText) wifi.findViewById(R.id.wifi_pwd_ok);
		View save = wifi.findViewById(R.id.tv_select);
		assertEquals("DVR_SIM", ssid.getText().toString());
		// Each row holds a name, a password, its repeat and the expected toast. The checks cover:
		// no password, mismatch, 6 characters (under 8), a space in the password, a 25-character
		// name (over 24) and a space in the name.
		String[][] wrong = { { "DVR_SIM", "", "", "请输入密码" }, { "DVR_SIM", "abcd1234", "abcd1235", "两次输入的密码不一样" },
				{ "DVR_SIM", "abc123", "abc123", "密码长度为8到20位" }, { "DVR_SIM", "abcd 1234", "abcd 1234", "密码只能是字母、数字或下划线" },
				{ "DVR_SIM_0123456789_ABCDEF", "abcd1234", "abcd1234", "WiFi名称不能超过24个字符" },
				{ "DVR SIM", "abcd1234", "abcd1234", "WiFi名称只能是字母、数字、下划线或减号" } };
		for (String[] input : wrong) {
			ssid.setText(input[0]);
			pwd.setText(input[1]);
			pwdOk.setText(input[2]);
			save.performClick();
			assertEquals(input[3], ShadowToast.getTextOfLatestToast());
		}
		ssid.setText("My-Car_1");
		pwd.setText("new_pass99");
		pwdOk.setText("new_pass99");
		save.performClick();
		// The restart prompt appears only after a successful send; the static name is then
		// updated.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals("My-Car_1", BaseApplication.WIFISSID);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("记录仪重启后新的WiFi名称和密码生效", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.idle();
		// Confirming the prompt returns to the settings list.
		assertEquals(CameraSetActivity.class.getName(), shadowOf(wifi).getNextStartedActivity().getComponent().getClassName());
	}
}
