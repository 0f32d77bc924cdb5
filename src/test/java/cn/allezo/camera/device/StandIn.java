package cn.allezo.camera.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.device.data.DVConfig;
import cn.allezo.camera.device.tool.AVAPIs;

/** 测试用：起停 stubs/recorder 的记录仪替身，连上 AVAPIs，像连接界面那样填好 DVConfig */
final class StandIn {
	private static Process sProcess;
	/** 替身的 TF 卡 */
	static File sCard;

	static void start() throws Exception {
		File card = sCard = Files.createTempDirectory("recorder-sd").toFile();
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"stubs/recorder/Recorder.java", card.getPath());
		builder.redirectErrorStream(true);
		sProcess = builder.start();
		BufferedReader out = new BufferedReader(new InputStreamReader(sProcess.getInputStream()));
		String line;
		while ((line = out.readLine()) != null && !line.equals("recorder ready")) {
			System.out.println(line);
		}
		if (line == null) {
			fail("recorder stand-in did not start");
		}
		Thread drain = new Thread(() -> out.lines().forEach(System.out::println));
		drain.setDaemon(true);
		drain.start();
	}

	static void stop() throws Exception {
		sProcess.destroy();
		sProcess.waitFor();
	}

	/** 新的 AVAPIs，没连上 */
	static AVAPIs avapis() {
		AVAPIs avapis = AVAPIs.IOCTL_Initialize();
		BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
		app.setAvApIs(avapis);
		app.CreateDevFilePath();
		return avapis;
	}

	/** 连上替身，把状态行像 LinkCameraActivity.SetCamParameters 那样存进 DVConfig（连接界面的防伪检查不让替身通过） */
	static AVAPIs link() {
		AVAPIs avapis = avapis();
		assertEquals(0, avapis.Add_Device(BaseApplication.DEVICE_ID));
		String[] f = status(avapis);
		DVConfig config = new DVConfig(RuntimeEnvironment.getApplication());
		config.setVideoResolution(Integer.parseInt(f[0]));
		config.setVideoTime(f[2].equals("1") ? 0 : f[2].equals("3") ? 1 : 2);
		config.setOSDState(f[3].equals("0") ? 0 : 1);
		config.setRecordState(f[4].equals("0") ? 0 : 1);
		config.setG_sensorState(Integer.parseInt(f[5]));
		config.setCVBSState(f[13].equals("0") ? 0 : 1);
		config.setSDCardDistribution(f[12]);
		config.setVersion(f[9]);
		config.setDevIp(f[10]);
		config.setDevFrequency(Integer.parseInt(f[11]));
		BaseApplication.CAMERA_CDCARD_STATE = !f[7].equals("0");
		return avapis;
	}

	/** 发命令，等回复 */
	static String ask(AVAPIs avapis, int cmd, String data) throws Exception {
		avapis.avSendIOCtrl(0, cmd, data, 0);
		for (int i = 0; i < 300; i++) {
			String reply = avapis.avRecvIOCtrl(0, cmd);
			if (reply != null) {
				return reply;
			}
			Thread.sleep(10);
		}
		fail("no reply to " + cmd);
		return null;
	}

	static String[] status(AVAPIs avapis) {
		try {
			return ask(avapis, AVAPIs.DEVICE_STATUS_GET, " ").split(",");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** 记录仪上的文件数：回复的最后一项 */
	static int total(AVAPIs avapis, int cmd) throws Exception {
		String reply = ask(avapis, cmd, "1");
		return Integer.parseInt(reply.substring(reply.lastIndexOf(':') + 1));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
