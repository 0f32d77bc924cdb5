/*
 * Holds at most one command socket. Add_Device opens it and starts a daemon ReplyThread that files
 * each reply frame by command code. avSendIOCtrl writes one frame on a helper thread and waits for
 * it, and avRecvIOCtrl takes a filed reply without waiting. Any read or write error closes the
 * socket; GetDeviceState then reports 0 and the next Add_Device connects again.
 */
package cn.allezo.camera.device.tool;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;

/**
 * 记录仪命令通道的客户端。
 * <p>
 * 通道：TCP，连到 res/values/settings.xml 的 recorder_ip:recorder_cmd_port。双方发同样的帧：
 * 4 字节命令码（大端 int），再是 DataOutputStream.writeUTF 写的内容（2 字节长度 + UTF-8）。
 * 手机发命令码和参数，记录仪对每条命令回一帧，命令码相同，内容是结果。
 * 回复按命令码存放，avRecvIOCtrl 取走最新的一条；发命令时先清掉这条命令没读的旧回复。
 */
public class AVAPIs {

	/** 设置时间，参数 yyyyMMddHHmmss，回 "1" */
	public static final int DATE_TIME_SET = 1;
	/** 读状态行（19 项，逗号分隔） */
	public static final int DEVICE_STATUS_GET = 2;
	/** 打开视频流 */
	public static final int STREAMOUT_ENABEL = 3;
	/** 关闭视频流 */
	public static final int CLOSEAMOUT_ENABEL = 4;
	/** 拍照，回图片的路径 */
	public static final int SNAPSHOT = 5;
	/** 开始、停止录像：1 成功，2 失败，3 没有TF卡 */
	public static final int RECORD_START = 6;
	public static final int RECORD_STOP = 7;
	/** 录音开关 "1"/"0" */
	public static final int NET_RECODE_VOLUE = 8;
	/** 循环录像、紧急录像的一页，参数页码 */
	public static final int FILE_LIST = 9;
	public static final int GSENSOR_VIDEO_FILE = 10;
	/** 比参数（结束时间）新的循环录像、紧急录像 */
	public static final int NET_FILE_LIST_REFRESH = 11;
	public static final int NET_LOCK_FIST_REFRESH = 12;
	/** 下载时保持连接 */
	public static final int NET_CLOSE_DEVICE_SERVICE = 13;
	/** 分辨率 0/1/2，录像分段 1/3/5 分钟，电源频率 50/60，G-sensor 0~3，紧急录像占卡 30~50 */
	public static final int SET_VIDEO_RESOLUTION = 14;
	public static final int NET_SET_DEV_VIDEO_TIME = 15;
	public static final int NET_POWER_FREQUENCY = 16;
	public static final int NET_SET_DEV_G_SENSOR = 17;
	public static final int NET_LOCK_FILE_SIZE = 18;
	/** WiFi 名称和密码 "ssid;pwd"，成功回 "115" */
	public static final int NET_SET_CAMERA_WIFI_PWD = 19;
	/** 时间水印、CVBS 输出的开关 "1"/"0" */
	public static final int NET_SET_OSD = 20;
	public static final int NET_SET_CVBS = 21;
	/** 格式化TF卡 */
	public static final int NET_FORMAT_TF_CARD = 22;

	private Socket mSocket;
	private DataOutputStream mOut;
	private final Map<Integer, String> mReplies = new ConcurrentHashMap<Integer, String>();

	/**
	 * Each call builds a fresh, unconnected instance; connections are not shared between
	 * instances.
	 */
	public static AVAPIs IOCTL_Initialize() {
		return new AVAPIs();
	}

	/** 记录仪的地址 */
	public String IOCTL_GET_DeviceIp() {
		return BaseApplication.getInstance().getString(R.string.recorder_ip);
	}

	/** 没连上时连接记录仪：0 已连上，-1 连不上 */
	public synchronized int Add_Device(String deviceId) {
		// When already connected, no second socket is opened.
		if (GetDeviceState(deviceId) == 1) {
			return 0;
		}
		Socket socket = new Socket();
		try {
			int port = Integer.parseInt(BaseApplication.getInstance().getString(R.string.recorder_cmd_port));
			// Gives up after 1000 ms.
			socket.connect(new InetSocketAddress(IOCTL_GET_DeviceIp(), port), 1000);
			// The stream is buffered, so each frame reaches the recorder only at the flush in
			// avSendIOCtrl.
			mOut = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// The socket is published only after its output stream exists.
			mSocket = socket;
			new ReplyThread(socket).start();
			return 0;
		} catch (IOException e) {
			// A failed connect leaves mSocket unchanged and returns -1.
			close(socket);
			return -1;
		}
	}

	/** 1 表示已连上 */
	public int GetDeviceState(String deviceId) {
		Socket socket = mSocket;
		// Reads the field once, so the null check and the isClosed test see the same socket.
		return socket != null && !socket.isClosed() ? 1 : 0;
	}

	/** 发一条命令：0 成功，-1 没连上或发送失败。在自己的线程里写（手机上 UI 线程不许用网络），等它写完 */
	public synchronized int avSendIOCtrl(int channel, final int cmd, final String data, int size) {
		final Socket socket = mSocket;
		if (socket == null || socket.isClosed()) {
			return -1;
		}
		// Drops any unread older reply for this code, so a reply read after this call answers this
		// send or a later one.
		mReplies.remove(cmd);
		// A one-element array lets the writer thread hand its result back, and join makes that
		// write visible here.
		final int[] result = { -1 };
		Thread writer = new Thread() {
			@Override
			public void run() {
				try {
					mOut.writeInt(cmd);
					mOut.writeUTF(data == null ? "" : data);
					mOut.flush();
					result[0] = 0;
				} catch (IOException e) {
					// A write failure closes the connection, which also ends the blocked read in
					// ReplyThread.
					close(socket);
				}
			}
		};
		writer.start();
		// 被中断也等它写完，不让两条命令同时写
		boolean interrupted = false;
		while (writer.isAlive()) {
			try {
				writer.join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
		return result[0];
	}

	/** 这条命令最新的、还没读过的回复，没有时为 null */
	public String avRecvIOCtrl(int channel, int cmd) {
		// remove hands each reply out once; a second call for the same code returns null until a
		// new reply arrives.
		return mReplies.remove(cmd);
	}

	private static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// 已经关了
		}
	}

	/** 收回复，断开时关掉连接 */
	private class ReplyThread extends Thread {
		private final Socket mReplySocket;

		ReplyThread(Socket socket) {
			mReplySocket = socket;
			// A daemon thread does not keep the process alive on its own.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(mReplySocket.getInputStream());
				while (true) {
					int cmd = in.readInt();
					// A newer reply for the same code replaces an unread older one.
					mReplies.put(cmd, in.readUTF());
				}
			} catch (IOException e) {
				close(mReplySocket);
			}
		}
	}
}
