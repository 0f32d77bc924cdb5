/*
 * Blocking HTTP client for the cloud service. Every public call ends in request, which POSTs a
 * body to the server_url string resource plus a path. It returns the trimmed UTF-8 reply, or null
 * on a status other than 200 or on any exception. Most calls go through post, which form-encodes
 * name/value pairs; uploadImage instead sends JPEG bytes with the phone number and file name in
 * the query string.
 */
package cn.allezo.camera.webservice;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.common.FileRecord;
import cn.allezo.camera.common.FileReview;
import cn.allezo.camera.utils.Logger;

/**
 * 云服务的客户端。每个调用都会阻塞，要在工作线程里调用；返回服务器的回复，服务器没有应答时返回null。
 * 服务器地址来自设置 server_url。
 */
public class WebwerviceClient {
	private static final String TAG = "WebwerviceClient";
	private static final String FORM = "application/x-www-form-urlencoded";

	/** 登录：{"code":1,"nick_name":"..."}，密码不对时 {"code":0} */
	public String login(String phone, String password) {
		return post("user/login", "phone", phone, "password", password);
	}

	/** 退出登录，回复 1 成功 */
	public String loginOut(String phone, String token) {
		return post("user/logout", "phone", phone, "token", token);
	}

	/** 修改昵称：1 成功，0 失败 */
	public String updateUserName(String phone, String nick) {
		return post("user/nick", "phone", phone, "nick", nick);
	}

	/** 上传头像（JPEG）：1 成功，0 失败 */
	public String uploadImage(String fileName, String phone, Bitmap image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The form goes in the query after "?" so that the body can carry the raw JPEG bytes,
		// compressed at quality 90.
		return request("user/image?" + form("phone", phone, "file_name", fileName), "image/jpeg", out.toByteArray());
	}

	/** 最新版本：VersionInfo 的JSON */
	public String getNewestVersion() {
		return post("version");
	}

	/** 所有人分享的视频或图片：{"total":n,"videos":[FileRecord...]} */
	public String findAllFileNew(String fileType, String orderBy, int page, int count, String sysTime) {
		// Numbers are turned into text by String.valueOf in form; page 2 becomes "page=2".
		return post("file/all", "file_type", fileType, "order_by", orderBy, "page", page, "count", count, "sys_time", sysTime);
	}

	/** 我分享的视频或图片，回复同 findAllFileNew */
	public String findMyFile(String fileType, String orderBy, String phone, int page, int count) {
		return post("file/my", "file_type", fileType, "order_by", orderBy, "phone", phone, "page", page, "count", count);
	}

	/** 排行榜：{"total":n,"files":[FileRanking...]} */
	public String findFileRanking(int page, int count) {
		return post("rank/list", "page", page, "count", count);
	}

	/** 我的排名：一个 FileRanking，没有排名时 -1 */
	public String findMyFileRanking(String phone) {
		return post("rank/my", "phone", phone);
	}

	/** 评论：{"total":n,"comments":[FileReview...]} */
	public String findFileReview(String fileId, int page, int count) {
		return post("review/list", "file_id", fileId, "page", page, "count", count);
	}

	/** 发表评论：1 成功，0 失败，2 禁止发言，3 内容违规 */
	public String insertFileReview(FileReview review) {
		// Any null field of the review is left out of the form rather than sent as the text
		// "null".
		return post("review/add", "file_id", review.getFile_id(), "content", review.getContent(), "user_name", review.getUser_name(), "user_id", review.getUser_id());
	}

	/** 播放数加一，回复新的播放数 */
	public String addPlayNum(String fileId) {
		return post("file/play", "file_id", fileId);
	}

	/** 删除分享：1 成功，0 没有这条 */
	public String deleteFileRecord(String fileId) {
		return post("file/delete", "file_id", fileId);
	}

	/** 更新分享的状态和缩略图：1 成功，0 没有这条 */
	public String updateFileRecord(FileRecord record) {
		return post("file/update", "file_id", record.getFile_id(), "state", record.getState(), "thumjbnail", record.getThumjbnail());
	}

	/** 是否点过赞：1 还没点，0 已点 */
	public String validFileGood(String fileId, String userId) {
		return post("good/valid", "file_id", fileId, "user_id", userId);
	}

	/** 点赞，回复新的点赞数，-1 失败 */
	public String addFileGood(String fileId, String userId) {
		return post("good/add", "file_id", fileId, "user_id", userId);
	}

	/** 取消点赞，回复新的点赞数，-1 失败 */
	public String deleteFileGood(String fileId, String userId) {
		return post("good/delete", "file_id", fileId, "user_id", userId);
	}

	/**
	 * params alternate name, value; a trailing name with no value is dropped by form.
	 */
	private String post(String path, Object... params) {
		// The encoded form is ASCII here, so using the default charset does not change the bytes.
		return request(path, FORM, form(params).getBytes());
	}

	private String request(String path, String type, byte[] body) {
		HttpURLConnection conn = null;
		try {
			// path is appended directly, so the base string must already end with the separator.
			conn = (HttpURLConnection) new URL(BaseApplication.getAppContext().getString(R.string.server_url) + path).openConnection();
			// 5 seconds to connect and 10 seconds per read, so an unresponsive server yields null
			// after those waits.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			// doOutput must be set before getOutputStream for a request body to be sent.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", type);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any status other than 200, including other 2xx codes, is logged and treated as no
			// reply.
			if (conn.getResponseCode() != 200) {
				Logger.e(TAG, path + " -> " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			in.close();
			// trim removes surrounding whitespace, so a reply such as "1" compares exactly.
			return reply.toString("UTF-8").trim();
		} catch (Exception e) {
			Logger.e(TAG, path + ": " + e);
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** 名值对拼成表单，值为null的略去 */
	private static String form(Object... params) {
		StringBuilder b = new StringBuilder();
		try {
			// Walks the pairs two at a time. For example, ("phone", "138", "token", null) gives
			// only "phone=138".
			for (int i = 0; i + 1 < params.length; i += 2) {
				if (params[i + 1] != null) {
					// Only values are URL-encoded; names are written as given. The first pair gets
					// no leading "&".
					b.append(b.length() == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this only turns a checked exception into an
			// unchecked one.
			throw new IllegalStateException(e);
		}
		return b.toString();
	}
}
