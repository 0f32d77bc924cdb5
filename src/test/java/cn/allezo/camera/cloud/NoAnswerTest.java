/*
 * Fakes a server that answers every request with HTTP 500, then changes the nickname through the
 * screen and checks what the client does. The fake binds the same host and port as the configured
 * server URL. It accepts connections one at a time on a background thread: it reads the headers,
 * skips the body, counts the request, and replies with an empty 500 and a closed connection. The
 * test waits for the connection-failed toast. It then expects exactly three requests, a clickable
 * button, an activity that is still open and the old nickname.
 */
package cn.allezo.camera.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.TestUtil;
import cn.allezo.camera.activity.ModifyNickActivity;
import cn.allezo.camera.utils.NetworkUtil;

/** 服务器没有可用的应答（HTTP 500）：客户端得到 null */
@RunWith(RobolectricTestRunner.class)
public class NoAnswerTest {

	@Test
	public void nicknameIsTriedThreeTimesThenGivesUp() throws Exception {
		BaseApplication app = BaseApplication.getInstance();
		// Sets a known nickname and a logged-in state, so the unchanged value can be checked at
		// the end.
		app.setPhoneNum("13800000001");
		app.setNickName("小明");
		app.isLogin = true;
		NetworkUtil.setConnFlag(2);
		AtomicInteger requests = new AtomicInteger();
		URL url = new URL(TestUtil.server(""));
		// Backlog 10 on the client's own host and port; closing the socket at the end of the try
		// makes accept throw, which ends the thread.
		try (ServerSocket server = new ServerSocket(url.getPort(), 10, InetAddress.getByName(url.getHost()))) {
			Thread hangUp = new Thread(() -> {
				while (true) {
					try (Socket socket = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
						int length = 0;
						// Reads header lines up to the blank line. If the stream ends first,
						// readLine returns null and the exception ends the thread.
						for (String line; !(line = in.readLine()).isEmpty(); ) {
							if (line.toLowerCase().startsWith("content-length:")) {
								// "content-length:" is 15 characters long, so substring(15) leaves
								// the number, for example " 42" becomes 42.
								length = Integer.parseInt(line.substring(15).trim());
							}
						}
						// Consumes the body before the request is counted and answered.
						in.skip(length);
						requests.incrementAndGet();
						socket.getOutputStream().write("HTTP/1.1 500 Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
					} catch (Exception e) {
						// Any failure, including accept on the closed server socket, ends the
						// thread.
						return;
					}
				}
			});
			hangUp.start();
			ModifyNickActivity nick = Robolectric.buildActivity(ModifyNickActivity.class).setup().get();
			((EditText) nick.findViewById(R.id.inputEdi)).setText("明明");
			nick.findViewById(R.id.tv_options).performClick();
			// The toast marks the end of the retries, so the count is final once it appears.
			TestUtil.waitFor(() -> "连接服务器失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(3, requests.get());
			assertTrue(nick.findViewById(R.id.tv_options).isClickable());
			assertFalse(nick.isFinishing());
			assertEquals("小明", app.getNickName());
		}
	}
}
