/*
 * Holds app-wide state as a process singleton: onCreate records the instance and derives the
 * storage root, so getInstance, getAppContext and every directory getter rely on onCreate having
 * run. Account data lives in the private "USER" preferences and survives restarts. The album file
 * list, recorder grid items, pending avatar bitmap, share counters and like cache live only in
 * memory and are handed between screens through setters and getters. A single reused Toast, the
 * dialogs, and the like/unlike request complete the shared services; updateAppreciate makes its
 * server calls on a new thread and posts the result to the main looper.
 */
package cn.allezo.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import cn.allezo.camera.album.entity.FileEntity;
import cn.allezo.camera.carshare.loader.ImageLoader;
import cn.allezo.camera.device.entity.GridItem;
import cn.allezo.camera.device.tool.AVAPIs;
import cn.allezo.camera.utils.NetworkUtil;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 * 全局的Application：保存应用的公共状态，提供Toast、对话框和应用目录。
 */
public class BaseApplication extends Application {

	/**
	 * Set in onCreate and null before then, so the static accessors must not be called earlier.
	 */
	private static BaseApplication mInstance;
	/** 应用在SD卡上的根目录 */
	public static String SDCARDPATH = "";
	/** 头像等图片的目录，以分隔符结尾 */
	public String IMAGE_PATH = "";

	/**
	 * Created on the first showToast and then reused, so a new message replaces the text of the
	 * visible toast instead of queueing another one.
	 */
	private Toast mToast;
	private AVAPIs mAvapIs;
	private OnNetWorkConnectionListener mNetWorkConnectionListener;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		// Root for every app directory; the directory getters append to it without a trailing
		// separator.
		SDCARDPATH = Environment.getExternalStorageDirectory().getPath() + "/samdv";
		IMAGE_PATH = SDCARDPATH + "/image/";
		// Login state is restored from the saved password: any non-empty stored password counts as
		// logged in at startup. LoginActivity saves the password only after a successful server
		// reply.
		isLogin = !getPassword().equals("");
	}

	public static BaseApplication getInstance() {
		return mInstance;
	}

	public static Context getAppContext() {
		// Throws NullPointerException if called before onCreate has set mInstance.
		return mInstance.getApplicationContext();
	}

	/** 对话框按钮的回调 */
	public interface MessageCallBack {
		void onMessageCallBackOK();

		void onMessageCallBackNO();
	}

	/** 网络恢复连接的回调 */
	public interface OnNetWorkConnectionListener {
		void isNetWorkConnected();
	}

	public void setNetWorkConnectionListener(OnNetWorkConnectionListener listener) {
		mNetWorkConnectionListener = listener;
	}

	public OnNetWorkConnectionListener getNetWorkConnectionListener() {
		return mNetWorkConnectionListener;
	}

	public void setAvApIs(AVAPIs avapIs) {
		mAvapIs = avapIs;
	}

	public AVAPIs getAvapIs() {
		return mAvapIs;
	}

	/** 吐出一个Toast */
	public void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}

	/** 取消Toast */
	public void cancleToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

	/** 确认和取消的对话框 */
	public void ShowMessageDialog(Context context, String title, String message, String okText, String cancelText, final MessageCallBack callBack) {
		// setCancelable(false) means the dialog closes only through its buttons, so one of the two
		// callbacks runs. A null callBack just closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
				.setPositiveButton(okText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) callBack.onMessageCallBackOK();
					}
				}).setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) callBack.onMessageCallBackNO();
					}
				}).show();
	}

	/** 只有一个按钮的提示框 */
	public void ShowPromptDialog(Context context, String message, String buttonText, final MessageCallBack callBack) {
		// Also not cancelable, so only the single button closes it, and only onMessageCallBackOK
		// can be called.
		new AlertDialog.Builder(context).setMessage(message).setCancelable(false)
				.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callBack != null) callBack.onMessageCallBackOK();
					}
				}).show();
	}

	/** 卡片信息的提示框 */
	public void ShowCardInfoDialog(Context context, String title, String info, String content, String money) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(info + "\n" + content + "\n" + money)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/** app的版本名 */
	public String getVersion() {
		try {
			// Falls back to "" when the package lookup fails; MainActivity.isNewer reads "" as
			// version 0.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** 创建应用的目录 */
	public void CreateDevFilePath() {
		// mkdirs returns false for a directory that already exists, so repeated calls are
		// harmless; the results are not checked.
		new File(IMAGE_PATH).mkdirs();
		new File(getVidDir()).mkdirs(); new File(getLockDir()).mkdirs(); new File(getPicDir()).mkdirs();
	}

	/** 删除拍照头像时留下的临时文件 */
	public void removeCach() {
		new File(IMAGE_PATH + "icon.dat").delete();
	}

	// ---- 相册（album）：本地视频和图片的目录，以及相册交给播放和预览界面的文件列表 ----
	private List<FileEntity> mFileList;

	/** 下载的循环视频，不以分隔符结尾 */
	public String getVidDir() {
		return SDCARDPATH + "/VID";
	}

	/** 下载的紧急视频，不以分隔符结尾 */
	public String getLockDir() {
		return SDCARDPATH + "/LOCK";
	}

	/** 拍照的图片，不以分隔符结尾 */
	public String getPicDir() {
		return SDCARDPATH + "/PIC";
	}

	public void setFileList(List<FileEntity> list) {
		mFileList = list;
	}

	public List<FileEntity> getFileList() {
		return mFileList;
	}

	// ---- 云服务：登录状态、账号、昵称（存在SharedPreferences里，下次启动仍然登录）、待裁剪的头像、不再提醒的版本 ----
	/** 是否已登录 */
	public boolean isLogin;
	/** 拍照得到的头像，交给裁剪界面 */
	private Bitmap mBitmap;

	/**
	 * Every account getter and setter uses this one private file, so phone, password, nick and the
	 * skipped version share storage. apply() writes in the background.
	 */
	private SharedPreferences userPreferences() {
		return getSharedPreferences("USER", MODE_PRIVATE);
	}

	/** 登录的手机号，没有时为"" */
	public String getPhoneNum() {
		return userPreferences().getString("phone", "");
	}

	public void setPhoneNum(String phone) {
		userPreferences().edit().putString("phone", phone).apply();
	}

	public String getPassword() {
		return userPreferences().getString("password", "");
	}

	public void setPassword(String password) {
		userPreferences().edit().putString("password", password).apply();
	}

	/** 昵称，没有时为"" */
	public String getNickName() {
		return userPreferences().getString("nick", "");
	}

	public void setNickName(String nick) {
		// A null nick is stored as "", so getNickName never returns null.
		userPreferences().edit().putString("nick", nick == null ? "" : nick).apply();
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/** 用户选了不再提醒的版本 */
	public void saveUnUpdatVersion(String version) {
		// MainActivity compares the server's newest version with this value and skips the update
		// screen when they match.
		userPreferences().edit().putString("unUpdateVersion", version).apply();
	}

	public String getUnUpdatVersion() {
		return userPreferences().getString("unUpdateVersion", "");
	}

	// ---- 记录仪（recorder）：连接和录像的状态、下载、文件列表交给播放界面、直播相关界面的关闭 ----
	/** 记录仪的编号；命令通道只连一台记录仪，不用它区分 */
	public static String DEVICE_ID = "";
	/** 记录仪里有没有TF卡 */
	public static boolean CAMERA_CDCARD_STATE;
	/** 当前WiFi的名称（不带引号） */
	public static String WIFISSID = "";
	/** 为 true 时点记录仪的文件不打开播放 */
	public static boolean CLOSE_FILE;
	/** 记录仪是否在录像，跟着视频流的录像标志 */
	public boolean CAMERA_RECORD_STATE;
	/** 是否正在下载记录仪的文件 */
	public boolean isDownLoading;
	/** 文件列表当前的类型：0 循环录像，1 紧急录像，2 图片 */
	private int mVideoType;
	private List<GridItem> mGridItems;
	private final List<Activity> mDestoryActivities = new ArrayList<Activity>();

	public void setIsDownLoad(boolean downLoading) {
		isDownLoading = downLoading;
	}

	public void setVideoType(int type) {
		mVideoType = type;
	}

	public int getVideoType() {
		return mVideoType;
	}

	public void setGridItems(List<GridItem> items) {
		mGridItems = items;
	}

	public List<GridItem> getGridItems() {
		return mGridItems;
	}

	/** 记下和记录仪连着的界面，断开时一起关掉 */
	public void addDestoryActivity(Activity activity) {
		// Activities that are already finishing are removed before the new one is added, so the
		// list holds no closed screens between disconnects.
		for (Iterator<Activity> it = mDestoryActivities.iterator(); it.hasNext();) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
		mDestoryActivities.add(activity);
	}

	public void destoryActivity() {
		// Finishes every registered screen, then empties the list, so a second call does nothing.
		for (Activity activity : mDestoryActivities) {
			activity.finish();
		}
		mDestoryActivities.clear();
	}

	/** 下载中的临时目录，不在相册的目录里 */
	public String getDownLoadDir() {
		// mkdirs runs on each call so callers get an existing directory; the path is returned even
		// if mkdirs fails.
		File dir = new File(SDCARDPATH + "/DownLoad");
		dir.mkdirs();
		return dir.getPath();
	}

	/** 下载的录像的缩略图目录，不在相册的目录里 */
	public String getVidCacheDir() {
		File dir = new File(SDCARDPATH + "/VidCache");
		dir.mkdirs();
		return dir.getPath();
	}

	/** 目录里的文件，目录不存在时为空数组 */
	public File[] getFileList(String dir) {
		// listFiles returns null for a missing path or a non-directory; the empty array lets
		// callers loop without a null check.
		File[] files = new File(dir).listFiles();
		return files == null ? new File[0] : files;
	}

	// ---- 分享（carshare）：图片加载器、评论数和浏览数的本地缓存、点赞、排序方式和页面索引、移动网络的提醒 ----
	/** 不在Wi-Fi下打开视频前是否还要提醒；用户选了继续观看后不再提醒 */
	public boolean isFristNotWifiNotiy = true;
	private ImageLoader mLoader;
	private final HashMap<String, String> mPublichCach = new HashMap<String, String>();
	private final HashMap<String, String> mLookCach = new HashMap<String, String>();
	/** 点赞的缓存：文件编号 -> {validFileGood 的回复（"1" 还没点赞）, 点赞数}；只对 mAppreciatePhone 这个账号有效 */
	private final HashMap<String, String[]> mAppreciateCach = new HashMap<String, String[]>();
	private String mAppreciatePhone = "";
	/** 分享页的排序方式（newest_share 或 hottest_share 的文字） */
	private String mSortOrder = "";
	/** 分享页当前的页面：0 排行，1 全部，2 我的 */
	private int mCurrentIndex = 1;

	public ImageLoader getLoader() {
		// Created on first use, then shared by all callers.
		if (mLoader == null) {
			mLoader = new ImageLoader(this);
		}
		return mLoader;
	}

	/** 发表评论后本地记下的评论数，没有时为"" */
	public String getPublichCach(String fileId) {
		String count = mPublichCach.get(fileId);
		return count == null ? "" : count;
	}

	public void setPublichCach(String fileId, String count) {
		mPublichCach.put(fileId, count);
	}

	/** 浏览后本地记下的浏览数，没有时为"" */
	public String getLookCach(String fileId) {
		String count = mLookCach.get(fileId);
		return count == null ? "" : count;
	}

	public void setLookCach(String fileId, String count) {
		mLookCach.put(fileId, count);
	}

	/** 点赞的缓存；换了账号时先清空 */
	public HashMap<String, String[]> getAppreciateCach() {
		// Compares the cache owner with the current phone on every read. After a logout or a login
		// to another account, the first read clears all entries, so one account never sees
		// another's like states. Example: cache owned by A, phone now B → cleared, owner set to B.
		synchronized (mAppreciateCach) {
			if (!mAppreciatePhone.equals(getPhoneNum())) {
				mAppreciateCach.clear();
				mAppreciatePhone = getPhoneNum();
			}
		}
		return mAppreciateCach;
	}

	public String getSortOrder() {
		return mSortOrder;
	}

	public void setSortOrder(String sortOrder) {
		mSortOrder = sortOrder;
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void setCurrentIndex(int index) {
		mCurrentIndex = index;
	}

	/**
	 * 点赞或取消点赞（要先登录、联网）：还没点过赞（缓存的 validFileGood 回复为"1"，没有缓存时先问服务器）就点赞，
	 * 否则取消；然后按服务器回复的点赞数更新缓存和 checkBox 的数字、图标。
	 */
	public void updateAppreciate(Context context, final String fileId, final CheckBox checkBox) {
		// Both checks run on the calling thread before any network work; only connection flag 2
		// lets the request go ahead.
		if (!isLogin) {
			showToast(getString(R.string.please_login_before_the_operation));
			return;
		}
		if (NetworkUtil.getConnFlag() != 2) {
			showToast(getString(R.string.network_not_connect));
			return;
		}
		// Read once here, so the request uses the account that was active when the user tapped.
		final String phone = getPhoneNum();
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				WebwerviceClient client = new WebwerviceClient();
				String[] cached;
				synchronized (mAppreciateCach) {
					cached = getAppreciateCach().get(fileId);
				}
				// The first element of a cached entry stands in for the validFileGood answer;
				// without an entry the server is asked. A null answer skips both requests and ends
				// in the error toast.
				String state = cached != null ? cached[0] : client.validFileGood(fileId, phone);
				// Example: state "1" → like is true → addFileGood; any other non-null state →
				// deleteFileGood.
				final boolean like = "1".equals(state);
				final String count = state == null ? null : like ? client.addFileGood(fileId, phone) : client.deleteFileGood(fileId, phone);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null or "-1" count leaves both the cache and the checkbox unchanged.
						if (count == null || count.equals("-1")) {
							showToast(getString(R.string.not_connect_to_server));
							return;
						}
						synchronized (mAppreciateCach) {
							// After a like the cached state becomes "0", after an unlike "1". The
							// next tap therefore does the opposite without asking the server
							// again.
							getAppreciateCach().put(fileId, new String[] { like ? "0" : "1", count });
						}
						// The checkbox may now belong to a recycled row that shows another file.
						// It is updated only when its ImageLoader tag is absent or still equals
						// this fileId.
						Object shown = checkBox.getTag(R.id.imageloader_uri);
						if (shown == null || shown.equals(fileId)) {
							Drawable icon = getResources().getDrawable(like ? R.drawable.appreciatebyme : R.drawable.appreciate);
							// setCompoundDrawables draws nothing without explicit bounds, so they
							// are set to the drawable's minimum size.
							icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
							checkBox.setCompoundDrawables(icon, null, null, null);
							checkBox.setText(count);
						}
					}
				});
			}
		}.start();
	}
}
