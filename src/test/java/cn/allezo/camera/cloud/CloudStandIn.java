/*
 * Starts the cloud stub as a child JVM on the port taken from the server URL, and stops it again.
 * start waits until a plain socket can connect to that port, so callers can send requests as soon
 * as it returns. The static process is shared by all callers; stop clears it so a later start
 * launches a fresh one.
 */
package cn.allezo.camera.cloud;

import static org.junit.Assert.fail;

import java.io.File;
import java.net.Socket;
import java.net.URL;

import cn.allezo.camera.TestUtil;

/**
 * 测试用：把云服务替身 stubs/cloud/CloudServer.java 作为进程启动（端口取自设置 server_url），测完停掉。
 */
public class CloudStandIn {
	private static Process process;

	/** 已经起着时什么也不做 */
	public static void start() throws Exception {
		if (process != null) {
			return;
		}
		// The log redirect below needs this directory to exist before the process starts.
		new File("target").mkdirs();
		URL url = new URL(TestUtil.server(""));
		// Runs the source file directly with the same Java installation as the tests, passing only
		// the port, with errors merged into the log.
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/cloud/CloudServer.java", String.valueOf(url.getPort()))
				.redirectErrorStream(true).redirectOutput(new File("target/cloud-server.log")).start();
		// Polls for up to 60000 ms, retrying every 100 ms while connections are refused.
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			// A child that has already exited ends the wait at once.
			if (!process.isAlive()) {
				fail("cloud stand-in exited, see target/cloud-server.log");
			}
			try (Socket socket = new Socket(url.getHost(), url.getPort())) {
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
