package cn.allezo.camera.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.allezo.camera.tencentyun.player.up.BizService;
import cn.allezo.camera.tencentyun.player.up.UpdateSignTask;

@RunWith(RobolectricTestRunner.class)
public class UpdateHelpersTest {

	static class Listener implements DownloadListener {
		final CountDownLatch done = new CountDownLatch(1);
		String path;
		boolean failed;
		long lastProgress, lastTotal;

		public void onFailed() {
			failed = true;
			done.countDown();
		}

		public void onSuccess(String filePath) {
			path = filePath;
			done.countDown();
		}

		public void onProgress(long progress, long total) {
			lastProgress = progress;
			lastTotal = total;
		}
	}

	@Test
	public void downloadSavesTheFileAndReportsProgress() throws Exception {
		final byte[] body = new byte[10000];
		for (int i = 0; i < body.length; i++) {
			body[i] = (byte) i;
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new/app.apk");
			Listener listener = new Listener();
			HttpUtils.download("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk", target.getPath(), listener);
			assertTrue(listener.done.await(10, TimeUnit.SECONDS));
			assertFalse(listener.failed);
			assertEquals(target.getAbsolutePath(), listener.path);
			assertEquals(body.length, listener.lastProgress);
			assertEquals(body.length, listener.lastTotal);
			assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void downloadFailsWhenTheServerIsDown() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Listener listener = new Listener();
		HttpUtils.download("http://127.0.0.1:" + port + "/app.apk",
				new File(RuntimeEnvironment.getApplication().getCacheDir(), "app.apk").getPath(), listener);
		assertTrue(listener.done.await(10, TimeUnit.SECONDS));
		assertTrue(listener.failed);
	}

	@Test
	public void signTaskHandsTheSignatureToBizServiceAndListener() throws Exception {
		final String[] heard = new String[1];
		UpdateSignTask task = new UpdateSignTask(RuntimeEnvironment.getApplication(), "appid", "user", "secretId", "bucket", null,
				sign -> heard[0] = sign);
		task.execute();
		String sign = task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(sign.isEmpty());
		assertEquals(sign, heard[0]);
		assertEquals(sign, BizService.getInstance().getSign());
	}
}
