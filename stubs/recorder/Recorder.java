/*
 * 记录仪替身（stand-in for the Wi-Fi dash cam the app links to）。只用 JDK：
 *
 *     java stubs/recorder/Recorder.java [folder]
 *
 * folder 是它的“TF卡”（默认 target/recorder-sd）：DCIM/ 循环录像，event_rec/ 紧急录像，PHOTO/ 拍照。
 * 卡上没有录像时先录样本：前后两天里 25 段 1 分钟循环录像和 3 段紧急录像，都在启动时刻之前。
 * - 命令通道 TCP 9001，帧格式和 AVAPIs 一样：4 字节命令码（大端）+ writeUTF 的内容；每条命令回一帧，命令码相同。
 *   所有回答都来自它自己的状态：设置、时钟（DATE_TIME_SET）、录像开关、卡上的文件。
 *   状态行第 15 项（防伪字符）是 SIM：它不是正品记录仪，App 的检查会拒绝它。
 * - HTTP 9000：卡上的文件（路径相对于 folder）。
 * - 视频流 TCP 9002：客户端先发 "SZBZ"+4 个 0，之后每 100 ms 一帧：32 字节头（4-7 数据长度，小端；
 *   16-23 PTS 毫秒，大端；25 录像个数；27 录像状态：111 正在录像，0 没有）+ H.264 数据（Annex B：SPS、PPS、IDR）。
 * 画面和图片都是它自己生成的纯灰色：16x16 的 H.264（I_PCM 宏块），录像存成 MP4，缩略图和拍照是 JPEG。
 * 启动好后打印 "recorder ready"。
 */

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;

public class Recorder {

	static final int HTTP_PORT = 9000, CMD_PORT = 9001, STREAM_PORT = 9002;
	/** 命令码，和 App 的 AVAPIs 一致 */
	static final int DATE_TIME_SET = 1, DEVICE_STATUS_GET = 2, STREAMOUT_ENABEL = 3, CLOSEAMOUT_ENABEL = 4, SNAPSHOT = 5,
			RECORD_START = 6, RECORD_STOP = 7, NET_RECODE_VOLUE = 8, FILE_LIST = 9, GSENSOR_VIDEO_FILE = 10,
			NET_FILE_LIST_REFRESH = 11, NET_LOCK_FIST_REFRESH = 12, NET_CLOSE_DEVICE_SERVICE = 13, SET_VIDEO_RESOLUTION = 14,
			NET_SET_DEV_VIDEO_TIME = 15, NET_POWER_FREQUENCY = 16, NET_SET_DEV_G_SENSOR = 17, NET_LOCK_FILE_SIZE = 18,
			NET_SET_CAMERA_WIFI_PWD = 19, NET_SET_OSD = 20, NET_SET_CVBS = 21, NET_FORMAT_TF_CARD = 22;
	static final String LOOP = "DCIM", EVENT = "event_rec", PHOTO = "PHOTO";
	static final int PAGE = 20, FILE_FPS = 5, CARD_MB = 30436;

	final File mCard;
	// 设置
	int mResolution = 0, mSegment = 1, mOsd = 1, mMic = 1, mGsensor = 2, mVolume = 5, mFrequency = 5, mShare = 30, mCvbs = 0;
	String mSsid = "DVR_SIM", mPassword = "12345678";
	/** 时钟和电脑时间的差，DATE_TIME_SET 设置 */
	long mClockOffset;
	boolean mRecording;
	long mRecordStart;
	final List<Socket> mStreams = new CopyOnWriteArrayList<Socket>();

	Recorder(File card) {
		mCard = card;
	}

	public static void main(String[] args) throws Exception {
		Recorder recorder = new Recorder(new File(args.length > 0 ? args[0] : "target/recorder-sd"));
		recorder.start();
		System.out.println("recorder ready");
	}

	void start() throws IOException {
		for (String dir : new String[] { LOOP, EVENT, PHOTO }) {
			new File(mCard, dir).mkdirs();
		}
		if (videos(LOOP).isEmpty() && videos(EVENT).isEmpty()) {
			recordSamples();
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(HTTP_PORT), 0);
		http.createContext("/", exchange -> {
			File file = new File(mCard, exchange.getRequestURI().getPath());
			boolean inside = file.getCanonicalPath().startsWith(mCard.getCanonicalPath());
			if (!inside || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				String name = file.getName();
				exchange.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		http.start();
		ServerSocket commands = new ServerSocket(CMD_PORT);
		ServerSocket stream = new ServerSocket(STREAM_PORT);
		daemon(() -> accept(commands, this::serveCommands));
		daemon(() -> accept(stream, this::serveStream));
	}

	interface Client {
		void serve(Socket socket) throws IOException;
	}

	static void daemon(Runnable run) {
		Thread thread = new Thread(run);
		thread.setDaemon(true);
		thread.start();
	}

	static void accept(ServerSocket server, Client client) {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon(() -> {
					try {
						client.serve(socket);
					} catch (IOException e) {
						// 对方断开
					}
					try {
						socket.close();
					} catch (IOException e) {
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	// ---------------- 命令 ----------------

	void serveCommands(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		while (true) {
			int cmd = in.readInt();
			String data = in.readUTF();
			String reply;
			synchronized (this) {
				reply = answer(cmd, data, socket.getLocalAddress().getHostAddress());
			}
			out.writeInt(cmd);
			out.writeUTF(reply);
			out.flush();
		}
	}

	String answer(int cmd, String data, String ip) throws IOException {
		switch (cmd) {
		case DATE_TIME_SET:
			try {
				mClockOffset = stamp().parse(data).getTime() - System.currentTimeMillis();
				return "1";
			} catch (ParseException e) {
				return "0";
			}
		case DEVICE_STATUS_GET:
			return status(ip);
		case STREAMOUT_ENABEL:
		case NET_CLOSE_DEVICE_SERVICE:
			return "1";
		case CLOSEAMOUT_ENABEL:
			for (Socket s : mStreams) {
				s.close();
			}
			return "1";
		case SNAPSHOT:
			return snapshot();
		case RECORD_START:
			if (mRecording) {
				return "2";
			}
			mRecording = true;
			mRecordStart = now();
			return "1";
		case RECORD_STOP:
			if (!mRecording) {
				return "2";
			}
			mRecording = false;
			record(LOOP, "REC", mRecordStart, Math.max(now(), mRecordStart + 1000));
			return "1";
		case FILE_LIST:
			return page(LOOP, data);
		case GSENSOR_VIDEO_FILE:
			return page(EVENT, data);
		case NET_FILE_LIST_REFRESH:
			return newer(LOOP, data);
		case NET_LOCK_FIST_REFRESH:
			return newer(EVENT, data);
		case NET_RECODE_VOLUE:
		case NET_SET_OSD:
		case NET_SET_CVBS:
			if (!data.equals("1") && !data.equals("0")) {
				return "0";
			}
			int on = Integer.parseInt(data);
			if (cmd == NET_RECODE_VOLUE) {
				mMic = on;
			} else if (cmd == NET_SET_OSD) {
				mOsd = on;
			} else {
				mCvbs = on;
			}
			return "1";
		case SET_VIDEO_RESOLUTION:
			if (!Arrays.asList("0", "1", "2").contains(data)) {
				return "0";
			}
			mResolution = Integer.parseInt(data);
			return "1";
		case NET_SET_DEV_VIDEO_TIME:
			if (!Arrays.asList("1", "3", "5").contains(data)) {
				return "0";
			}
			mSegment = Integer.parseInt(data);
			return "1";
		case NET_POWER_FREQUENCY:
			// 收到 50、60，状态行里报 5、6
			if (!Arrays.asList("50", "60").contains(data)) {
				return "0";
			}
			mFrequency = Integer.parseInt(data) / 10;
			return "1";
		case NET_SET_DEV_G_SENSOR:
			if (!Arrays.asList("0", "1", "2", "3").contains(data)) {
				return "0";
			}
			mGsensor = Integer.parseInt(data);
			return "1";
		case NET_LOCK_FILE_SIZE:
			try {
				int share = Integer.parseInt(data);
				if (share < 30 || share > 50) {
					return "0";
				}
				mShare = share;
				return "1";
			} catch (NumberFormatException e) {
				return "0";
			}
		case NET_SET_CAMERA_WIFI_PWD:
			String[] parts = data.split(";");
			if (parts.length != 2 || parts[0].isEmpty() || parts[1].length() < 8) {
				return "0";
			}
			mSsid = parts[0];
			mPassword = parts[1];
			return "115";
		case NET_FORMAT_TF_CARD:
			for (String dir : new String[] { LOOP, EVENT, PHOTO }) {
				for (File file : list(dir)) {
					file.delete();
				}
			}
			return "1";
		default:
			return "0";
		}
	}

	/** 19 项的状态行，第 10 项是自己的地址 */
	String status(String ip) {
		long used = 0;
		for (String dir : new String[] { LOOP, EVENT, PHOTO }) {
			for (File file : list(dir)) {
				used += file.length();
			}
		}
		long free = CARD_MB - used / (1024 * 1024);
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now()));
		return mResolution + ",0," + mSegment + "," + mOsd + "," + mMic + "," + mGsensor + "," + mVolume + "," + CARD_MB + ","
				+ time + ",V1.0-SIM," + ip + "," + mFrequency + "," + mShare + "," + mCvbs + ",0,SIM," + free + ",0,100";
	}

	long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	static SimpleDateFormat stamp() {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		format.setLenient(false);
		return format;
	}

	File[] list(String dir) {
		File[] files = new File(mCard, dir).listFiles();
		return files == null ? new File[0] : files;
	}

	/** 目录里的录像（相对路径），按开始时间从新到旧 */
	List<String> videos(String dir) {
		List<String> names = new ArrayList<String>();
		for (File file : list(dir)) {
			if (file.getName().endsWith(".mp4")) {
				names.add(file.getName());
			}
		}
		names.sort((a, b) -> start(b).compareTo(start(a)));
		List<String> paths = new ArrayList<String>();
		for (String name : names) {
			paths.add(dir + "/" + name);
		}
		return paths;
	}

	/** 文件名 前缀_开始_结束.mp4 的开始和结束时间 */
	static String start(String name) {
		return name.substring(name.indexOf('_') + 1, name.lastIndexOf('_'));
	}

	static String end(String path) {
		return path.substring(path.lastIndexOf('_') + 1, path.lastIndexOf('.'));
	}

	/** 一页文件：路径;路径;...;list:本页个数:总数 */
	String page(String dir, String data) {
		List<String> all = videos(dir);
		int page;
		try {
			page = Math.max(1, Integer.parseInt(data.trim()));
		} catch (NumberFormatException e) {
			page = 1;
		}
		List<String> shown = all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE));
		return join(shown) + "list:" + shown.size() + ":" + all.size();
	}

	/** 结束时间不早于 data 的文件，从旧到新：第一个是 App 手里最新的那个 */
	String newer(String dir, String data) {
		List<String> found = new ArrayList<String>();
		for (String path : videos(dir)) {
			if (end(path).compareTo(data) >= 0) {
				found.add(path);
			}
		}
		Collections.reverse(found);
		return join(found) + "list:" + found.size() + ":" + videos(dir).size();
	}

	static String join(List<String> paths) {
		StringBuilder builder = new StringBuilder();
		for (String path : paths) {
			builder.append(path).append(';');
		}
		return builder.toString();
	}

	String snapshot() throws IOException {
		long time = now();
		File file;
		while ((file = new File(mCard, PHOTO + "/" + stamp().format(new Date(time)) + ".jpg")).exists()) {
			time += 1000;
		}
		image(file, 640, 360);
		return PHOTO + "/" + file.getName();
	}

	/** 录一段：MP4 和同名的 JPEG 缩略图 */
	void record(String dir, String prefix, long from, long to) throws IOException {
		String base = prefix + "_" + stamp().format(new Date(from)) + "_" + stamp().format(new Date(to));
		int frames = (int) Math.max(1, (to - from) * FILE_FPS / 1000);
		Files.write(new File(mCard, dir + "/" + base + ".mp4").toPath(), H264.mp4(frames, FILE_FPS));
		image(new File(mCard, dir + "/" + base + ".jpg"), 320, 180);
	}

	/** 样本：3 小时前起 13 段、再早一天起 12 段 1 分钟循环录像，3 段 20 秒紧急录像 */
	void recordSamples() throws IOException {
		long minute = 60000, first = (now() - 3 * 3600000L) / minute * minute;
		for (int i = 0; i < 13; i++) {
			record(LOOP, "REC", first + i * minute, first + (i + 1) * minute);
		}
		long dayBefore = first - 24 * 3600000L;
		for (int i = 0; i < 12; i++) {
			record(LOOP, "REC", dayBefore + i * minute, dayBefore + (i + 1) * minute);
		}
		for (int i = 0; i < 3; i++) {
			long from = first + (4 * i + 2) * minute + 30000;
			record(EVENT, "EV", from, from + 20000);
		}
	}

	/** 纯色 JPEG */
	static void image(File file, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x60, 0x70, 0x80));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ImageIO.write(image, "jpg", file);
	}

	// ---------------- 视频流 ----------------

	void serveStream(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] hello = new byte[8];
		in.readFully(hello);
		if (!new String(hello, 0, 4, "US-ASCII").equals("SZBZ")) {
			return;
		}
		mStreams.add(socket);
		try {
			OutputStream out = socket.getOutputStream();
			byte[] frame = H264.annexB(H264.sps(), H264.pps(), H264.idr(0));
			long begin = System.currentTimeMillis();
			while (!socket.isClosed()) {
				byte[] head = new byte[32];
				head[0] = 'S';
				head[1] = 'Z';
				head[2] = 'B';
				head[3] = 'Z';
				for (int i = 0; i < 4; i++) {
					head[4 + i] = (byte) (frame.length >> (8 * i));
				}
				long pts = System.currentTimeMillis() - begin;
				for (int i = 0; i < 8; i++) {
					head[16 + i] = (byte) (pts >> (8 * (7 - i)));
				}
				synchronized (this) {
					head[25] = (byte) videos(LOOP).size();
					head[27] = (byte) (mRecording ? 111 : 0);
				}
				out.write(head);
				out.write(frame);
				out.flush();
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			// 结束
		} finally {
			mStreams.remove(socket);
		}
	}

	/** 16x16 纯灰的 H.264 基本档次码流（一个 I_PCM 宏块）和装它的 MP4 */
	static class H264 {
		static byte[] sps() {
			Bits b = new Bits();
			b.u(8, 66).u(8, 0xC0).u(8, 10); // profile baseline, constraint_set0/1, level 1.0
			b.ue(0).ue(0).ue(2).ue(1).u(1, 0); // sps id, log2_max_frame_num-4, poc type 2, 1 ref frame, no gaps
			b.ue(0).ue(0).u(1, 1).u(1, 1).u(1, 0).u(1, 0); // 1x1 宏块, frame_mbs_only, direct_8x8, 无裁剪, 无 VUI
			return nal(0x67, b.trailing());
		}

		static byte[] pps() {
			Bits b = new Bits();
			b.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0); // ids, CAVLC, 1 slice group, refs, no weights
			b.se(0).se(0).se(0).u(1, 0).u(1, 0).u(1, 0); // qp, qs, chroma offset, flags
			return nal(0x68, b.trailing());
		}

		/** IDR 帧；相邻的两帧 idr_pic_id 不同（1、2 的编码一样长） */
		static byte[] idr(int index) {
			Bits b = new Bits();
			b.ue(0).ue(7).ue(0).u(4, 0).ue(1 + index % 2); // first_mb, I slice, pps, frame_num, idr_pic_id
			b.u(1, 0).u(1, 0).se(0); // dec_ref_pic_marking, slice_qp_delta
			b.ue(25); // mb_type I_PCM
			while (!b.aligned()) {
				b.u(1, 0);
			}
			for (int i = 0; i < 256; i++) {
				b.u(8, 0x80);
			}
			for (int i = 0; i < 128; i++) {
				b.u(8, 0x80);
			}
			return nal(0x65, b.trailing());
		}

		/** NAL 头加上防竞争字节 */
		static byte[] nal(int header, byte[] rbsp) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header);
			int zeros = 0;
			for (byte value : rbsp) {
				if (zeros == 2 && (value & 0xff) <= 3) {
					out.write(3);
					zeros = 0;
				}
				out.write(value);
				zeros = value == 0 ? zeros + 1 : 0;
			}
			return out.toByteArray();
		}

		static byte[] annexB(byte[]... nals) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (byte[] nal : nals) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(1);
				out.write(nal, 0, nal.length);
			}
			return out.toByteArray();
		}

		/** frames 个 IDR 帧的 MP4（ftyp、moov、mdat） */
		static byte[] mp4(int frames, int fps) throws IOException {
			byte[] sps = sps(), pps = pps();
			Box mdat = new Box();
			int[] sizes = new int[frames];
			for (int i = 0; i < frames; i++) {
				byte[] idr = idr(i);
				mdat.i32(idr.length).bytes(idr);
				sizes[i] = idr.length + 4;
			}
			Box ftyp = new Box().text("isom").i32(512).text("isom").text("iso2").text("avc1").text("mp41");
			byte[] head = ftyp.box("ftyp");
			byte[] moov = moov(frames, fps, sps, pps, sizes, 0);
			moov = moov(frames, fps, sps, pps, sizes, head.length + moov.length + 8);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(head);
			out.write(moov);
			out.write(mdat.box("mdat"));
			return out.toByteArray();
		}

		static byte[] moov(int frames, int fps, byte[] sps, byte[] pps, int[] sizes, int offset) throws IOException {
			int duration = frames * 1000 / fps;
			Box mvhd = new Box().i32(0).i32(0).i32(0).i32(1000).i32(duration).i32(0x10000).i16(0x100).zeros(10).matrix().zeros(24).i32(2);
			Box tkhd = new Box().i32(3).i32(0).i32(0).i32(1).i32(0).i32(duration).zeros(8).i16(0).i16(0).i16(0).i16(0).matrix()
					.i32(16 << 16).i32(16 << 16);
			Box mdhd = new Box().i32(0).i32(0).i32(0).i32(1000).i32(duration).i16(0x55c4).i16(0);
			Box hdlr = new Box().i32(0).i32(0).text("vide").zeros(12).bytes("VideoHandler\0".getBytes("US-ASCII"));
			Box avcC = new Box().u8(1).u8(66).u8(0xC0).u8(10).u8(0xFF).u8(0xE1).i16(sps.length).bytes(sps).u8(1).i16(pps.length).bytes(pps);
			Box avc1 = new Box().zeros(6).i16(1).zeros(16).i16(16).i16(16).i32(0x480000).i32(0x480000).i32(0).i16(1).zeros(32)
					.i16(0x18).i16(0xFFFF).bytes(avcC.box("avcC"));
			Box stsd = new Box().i32(0).i32(1).bytes(avc1.box("avc1"));
			Box stts = new Box().i32(0).i32(1).i32(frames).i32(1000 / fps);
			Box stsc = new Box().i32(0).i32(1).i32(1).i32(frames).i32(1);
			Box stsz = new Box().i32(0).i32(0).i32(frames);
			for (int size : sizes) {
				stsz.i32(size);
			}
			Box stco = new Box().i32(0).i32(1).i32(offset);
			byte[] stbl = new Box().bytes(stsd.box("stsd")).bytes(stts.box("stts")).bytes(stsc.box("stsc")).bytes(stsz.box("stsz"))
					.bytes(stco.box("stco")).box("stbl");
			byte[] dinf = new Box().bytes(new Box().i32(0).i32(1).bytes(new Box().i32(1).box("url ")).box("dref")).box("dinf");
			byte[] minf = new Box().bytes(new Box().i32(1).i16(0).zeros(6).box("vmhd")).bytes(dinf).bytes(stbl).box("minf");
			byte[] mdia = new Box().bytes(mdhd.box("mdhd")).bytes(hdlr.box("hdlr")).bytes(minf).box("mdia");
			byte[] trak = new Box().bytes(tkhd.box("tkhd")).bytes(mdia).box("trak");
			return new Box().bytes(mvhd.box("mvhd")).bytes(trak).box("moov");
		}
	}

	/** 一个 MP4 box 的内容 */
	static class Box {
		final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

		Box u8(int v) {
			mOut.write(v);
			return this;
		}

		Box i16(int v) {
			return u8(v >> 8).u8(v);
		}

		Box i32(int v) {
			return i16(v >> 16).i16(v);
		}

		Box zeros(int n) {
			return bytes(new byte[n]);
		}

		Box bytes(byte[] data) {
			mOut.write(data, 0, data.length);
			return this;
		}

		Box text(String s) {
			return bytes(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
		}

		Box matrix() {
			return i32(0x10000).i32(0).i32(0).i32(0).i32(0x10000).i32(0).i32(0).i32(0).i32(0x40000000);
		}

		byte[] box(String type) {
			byte[] body = mOut.toByteArray();
			return new Box().i32(body.length + 8).text(type).bytes(body).mOut.toByteArray();
		}
	}

	/** 按位写 RBSP */
	static class Bits {
		final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
		int mByte, mCount;

		Bits u(int n, int value) {
			for (int i = n - 1; i >= 0; i--) {
				mByte = (mByte << 1) | ((value >> i) & 1);
				if (++mCount == 8) {
					mOut.write(mByte);
					mByte = 0;
					mCount = 0;
				}
			}
			return this;
		}

		/** 无符号指数哥伦布码 */
		Bits ue(int value) {
			int code = value + 1, length = 32 - Integer.numberOfLeadingZeros(code);
			return u(length - 1, 0).u(length, code);
		}

		Bits se(int value) {
			return ue(value <= 0 ? -2 * value : 2 * value - 1);
		}

		boolean aligned() {
			return mCount == 0;
		}

		byte[] trailing() {
			u(1, 1);
			while (!aligned()) {
				u(1, 0);
			}
			return mOut.toByteArray();
		}
	}
}
