/*
 * Shared helpers for Robolectric tests: polling while simulated main-looper time advances, picking
 * one launched activity out of the recorded start queue, and plain HTTP GET and POST against the
 * server_url resource. awaitStarted combines waitFor and started, so every poll takes intents off
 * the activity's queue.
 */
package cn.allezo.camera;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/** 测试共用的帮助：边跑主线程边等、找启动的界面、向云服务替身发请求 */
public final class TestUtil {

	private TestUtil() {
	}

	/** 边跑主线程的消息（时钟每次走 50 毫秒）边等，最多 15 秒 */
	public static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Each round moves the looper clock 50ms and runs the messages that fall due, then
				// sleeps 20ms of real time so background threads can progress; the 15s limit is
				// wall-clock time.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
				if (condition.call()) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					// fail throws AssertionError, which is an Error and not an Exception, so it
					// passes through the catch below unchanged.
					fail("timed out");
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Checked exceptions from the condition or the sleep become AssertionError, so callers
			// need no throws clause.
			throw new AssertionError(e);
		}
	}

	/** 这个界面启动的给定界面（其他的，例如升级界面，略过）；没有时为 null */
	public static Intent started(Activity from, Class<?> cls) {
		Intent intent;
		// getNextStartedActivity removes each intent as it reads it, so non-matching intents are
		// dropped and later calls will not see them.
		while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
				return intent;
			}
		}
		return null;
	}

	/** 等到这个界面启动了给定的界面 */
	public static Intent awaitStarted(Activity from, Class<?> cls) {
		// The one-element array lets the lambda hand the match back, because captured locals must
		// be effectively final.
		Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = started(from, cls)) != null);
		return found[0];
	}

	/** 云服务上的地址：设置 server_url 加上 path */
	public static String server(String path) {
		return RuntimeEnvironment.getApplication().getString(R.string.server_url) + path;
	}

	public static String get(String path) throws Exception {
		// An error status makes getInputStream throw IOException rather than return the body.
		return read((HttpURLConnection) new URL(server(path)).openConnection());
	}

	/** 表单方式 POST，返回应答的正文 */
	public static String post(String path, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(server(path)).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		return read(conn);
	}

	private static String read(HttpURLConnection conn) throws Exception {
		try (Scanner s = new Scanner(conn.getInputStream(), "UTF-8")) {
			// The \A delimiter matches only at the start of input, so next() returns the whole
			// body; an empty body makes next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}
}
