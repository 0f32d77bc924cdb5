package cn.allezo.camera.cloud;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;

/**
 * 测试用：把云服务替身 stubs/cloud/CloudServer.java 作为进程启动（端口 8090，与设置 server_url 一致），测完停掉。
 */
public class CloudStandIn {
	private static Process process;

	public static void start() throws Exception {
		new File("target").mkdirs();
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudServer.java")
				.redirectErrorStream(true).redirectOutput(new File("target/cloud-server.log")).start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			if (!process.isAlive()) {
				fail("cloud stand-in exited, see target/cloud-server.log");
			}
			try (Socket socket = new Socket("127.0.0.1", 8090)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		fail("cloud stand-in did not start");
	}

	public static void stop() throws Exception {
		if (process != null) {
			process.destroy();
			process.waitFor();
			process = null;
		}
	}
}
