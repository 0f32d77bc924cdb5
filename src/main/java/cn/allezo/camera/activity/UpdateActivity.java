/*
 * Shows an available update, then downloads and installs it. onCreate reads a VersionInfo from the
 * intent extras, formats its byte size and lists its description lines. The update button runs
 * DownloadFileAsync, which shows a progress dialog and streams the file to CarKit.apk under
 * BaseApplication.SDCARDPATH on a worker thread. In onPostExecute it installs the file only when
 * its package name and signatures match the running app, and otherwise deletes it. The cancel view
 * and the download loop share flag_cancle_download, and the task's end always finishes the
 * activity.
 */
package cn.allezo.camera.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.common.VersionInfo;
import cn.allezo.camera.utils.DialogStyle;
import cn.allezo.camera.utils.Logger;
import cn.allezo.camera.utils.NetworkUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * apk下载升级
 * 
 *
 */
public class UpdateActivity extends BaseActivity {
	
	
	private TextView versionTx,sizeTx;
	private ListView listView;
	private CheckBox checkBox;
	private Button updateBtn;
	private ImageView cancleImg;
	private LinearLayout ll_cancel;
	
	private String description = "";
	private String version,size,url;
	
    

	private final String TAG = "UpdateActivity";

	/** 外部存储目录 */
	private final File mFile = Environment.getExternalStorageDirectory();
	/** 下载的文件名 */
	private final String mFileName = "CarKit.apk";
	private boolean flag_download_complete;
	/**
	 * 取消下载 标识
	 */
	private boolean flag_cancle_download;
	private List<String> list = new ArrayList<String>();
	
	private VersionInfo versionInfo;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.d(TAG, "<<<==onCreate==>>>");
		// Without extras there is no VersionInfo to show, so the screen closes before inflating
		// its layout.
		Bundle savedData = getIntent().getExtras();
		if (savedData == null) {
			finish();
			Logger.d(TAG, "<<<bundle==null==>>>");
			return;
		}
		setContentView(R.layout.activity_update);
		initView();
        versionInfo = (VersionInfo) savedData.getSerializable(
                "versionInfo");
        version = versionInfo.getVersion();
        Logger.d(TAG, "version:" + version);
        url = versionInfo.getVersion_url();
        size = versionInfo.getVersion_size();
        // size must be a decimal byte count; it is replaced by its formatted text, so 3145728
        // becomes "3.0MB".
        size = bytes2kb(Long.parseLong(size));
        description = versionInfo.getDescription();
        
        initData();
		
		// The check comes after initData, so any connection flag other than 2 closes the screen
		// after it has been filled in.
		if(NetworkUtil.getConnFlag() != 2){
			finish();
			return;
		}
	
	}
    private void initData(){
		versionTx.setText(version);
		sizeTx.setText(size);
		
		// Each piece between literal "/r/n" sequences becomes one list row, and text without that
		// sequence yields a single row.
		list = Arrays.asList(description.split("/r/n"));
		UpgradeContentAdapter upgradeContentAdapter = new UpgradeContentAdapter(list, UpdateActivity.this);
		listView.setAdapter(upgradeContentAdapter);
    }
	private void initView(){
		versionTx = (TextView) this.findViewById(R.id.version);
		sizeTx = (TextView) this.findViewById(R.id.size);
		listView = (ListView) this.findViewById(R.id.listview);
		checkBox = (CheckBox) this.findViewById(R.id.check);
		updateBtn = (Button) this.findViewById(R.id.update);
		cancleImg = (ImageView) this.findViewById(R.id.cancle);
		
		cancleImg.setOnClickListener(OnCancleListener);
		updateBtn.setOnClickListener(OnOkListener);
	}

	final View.OnClickListener OnCancleListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Ticking the check box passes this version to saveUnUpdatVersion before closing; if
			// it is unticked, the screen just closes.
			if(checkBox.isChecked()){
				mappApplication.saveUnUpdatVersion(version);
			}
			finish();
		}
	};

	final View.OnClickListener OnOkListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing is downloaded unless the flag is 2; the task then starts with the URL read
			// in onCreate.
			if (NetworkUtil.getConnFlag() == 2) {// 已连接网络
				DownloadFileAsync down = new DownloadFileAsync();
				down.execute(url);
			} else {
				showToast(getResources().getString(R.string.network_not_connected));
			}
		}
	};
	DialogStyle mDialogStyle = null;
	ProgressBar mProgressBar;
	private TextView tv_progress_num;
	/**
	 * Built in onPreExecute on the main thread before the download starts. The dialog cannot be
	 * cancelled by back or outside touches, so leaving it goes through the ll_cancel view.
	 */
	private void initDownLoadProgressDialog() {
		View view = getLayoutInflater().inflate(R.layout.progress_dialog_confirm, null);
		mDialogStyle = new DialogStyle(this, 0, 0, view, R.style.downloadDialog);
		mDialogStyle.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return false;
			}
		});
		mDialogStyle.setCancelable(false);
		mProgressBar = (ProgressBar) mDialogStyle.findViewById(R.id.mProgressBar);
		mProgressBar.setMax(100);
		ll_cancel = (LinearLayout) mDialogStyle.findViewById(R.id.ll_cancel);
		ll_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 选择取消按钮
				mDialogStyle.dismiss();
				// Setting the flag lets the worker loop stop at its next chunk and delete the
				// partial file, and onPostExecute then skips the failure toast.
				flag_cancle_download = true;
				finish();
			}
		});
		TextView tv_message = ((TextView) mDialogStyle.findViewById(R.id.tv_message));
		tv_message.setText(R.string.update_message);
		tv_progress_num = ((TextView) mDialogStyle.findViewById(R.id.tv_progress_num));
		tv_progress_num.setVisibility(View.GONE);
		mDialogStyle.show();
	}
	class DownloadFileAsync extends AsyncTask<String, String, File> {
		File resultFile = null;
		@Override
		protected void onPreExecute() {// 任务启动，可以在这里显示一个对话框，这里简单处理,当任务执行之前开始调用此方法，可以在这里显示进度对话框。
			super.onPreExecute();
			Logger.d(TAG, "onPreExecute");
			initDownLoadProgressDialog();
		}
		@Override
		protected File doInBackground(String... aurl) {// 这里的String参数对应AsyncTask<String, String, String>中的第一个参数
			// 在doInBackground 方法中进行 异步任务的处理
			try {
				// Any exception leaves resultFile null, so onPostExecute reports the failure.
				resultFile = downloadFile(aurl[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return resultFile;
		}
		@Override
		/*
		 * 更新进度，该方法在主线程中运行，显示进度
		 */
		protected void onProgressUpdate(String... progress) {// 这里的String参数对应AsyncTask<String, String, String>中的第二个参数
			super.onProgressUpdate(progress);
			Logger.d(TAG, "当前下载进度：" + progress[0]);
			// Runs on the main thread; each value is the integer percent string built in
			// downloadFile.
			mProgressBar.setProgress(Integer.parseInt(progress[0]));
			tv_progress_num.setText(progress[0] + "%");
			tv_progress_num.setVisibility(View.VISIBLE);
		}

		/*
		 * 接收线程任务执行结果，将执行结果显示到UI组件
		 */
		@Override
		protected void onPostExecute(File result) {// 当后台任务结束时此方法将会被调用，计算结果将做为参数传递到此方法中，直接将结果显示到对话框组件中。
			super.onPostExecute(result);
			if (mDialogStyle != null && mDialogStyle.isShowing()) {
				mDialogStyle.dismiss();
			}
			flag_download_complete = false;
			if (result != null) {
				if (isSignedAsThisApp(result)) {
					installApk(result);
				} else {
					result.delete();
				}
			} else if (!flag_cancle_download) {
				showToast(getResources().getString(R.string.download_failure));
			}
			finish();
		}
		/**
		 * @param url
		 * 文件地址
		 * @return 下载成功后的文件
		 * @throws Exception
		 */
		public File downloadFile(String url) throws Exception {
			File tmpFile;
			String sdcardState = Environment.getExternalStorageState();
			// Without mounted external storage nothing is fetched, and the task reports a failure.
			if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
				return null;
			}
			URL myURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
			conn.setConnectTimeout(5000);
			int fileState = conn.getResponseCode();
			// Only HTTP 200 is saved; any other code disconnects below and returns null.
			if (fileState == 200) {
				long total = 0;
				long lenghtOfFile = conn.getContentLength();
				Logger.d(TAG, "lenghtOfFile is:" + lenghtOfFile);
				InputStream is = conn.getInputStream();
				tmpFile = new File(BaseApplication.SDCARDPATH, mFileName);
				// An existing CarKit.apk is reused. FileOutputStream opened without append
				// truncates it, so old bytes do not mix with the new download.
				if (!tmpFile.exists()) {
					tmpFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(tmpFile);
				BufferedInputStream bis = new BufferedInputStream(is);
				byte[] buf = new byte[1024];
				int len;
				// 读写出错时也关掉文件、流和连接
				try {
					while ((len = bis.read(buf)) != -1) {
						// The flag is checked after each read, so the chunk just read is discarded
						// when a cancel arrives.
						if (flag_cancle_download) {// 取消下载文件
							break;
						} else {
							fos.write(buf, 0, len);
							total += len;
							Logger.d(TAG, "total is:" + total);
							// Percent is bytes so far times 100 divided by the content length, in
							// long arithmetic; for example, 512000 of 2048000 bytes gives "25".
							publishProgress("" + (total * 100 / lenghtOfFile));
						}
					}
					if (len == -1) {
						flag_download_complete = true;
					}
				} finally {
					fos.close();
					bis.close();
					is.close();
					conn.disconnect();
				}
				if (!flag_cancle_download) {
					return tmpFile;
				} else {
					if (tmpFile != null) {
						tmpFile.delete();
					}
					return null;
				}

			}
			conn.disconnect();
			return null;
		}};
	/**
	 * Reads the archive's package info with signatures. A missing archive, an unsigned one or
	 * another package name fails at once. Arrays.equals then requires the installed signature
	 * array to match element by element, in the same order.
	 */
	private boolean isSignedAsThisApp(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	protected void installApk(File apkFile) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        // The installer opens in a new task with the file Uri of the downloaded archive and the
        // package-archive MIME type.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.fromFile(apkFile),
                "application/vnd.android.package-archive");
        startActivity(intent);
	}
    
    

    /**
     * Formats a byte count to two decimals rounded up, giving MB when the value is above 1 MB and
     * KB otherwise. Exactly 1048576 bytes gives 1.00 MB, which is not greater than 1, so it prints
     * "1024.0KB". 1500 bytes gives 1.4648, which rounds up to "1.47KB".
     */
    public static String bytes2kb(long bytes) {
        BigDecimal filesize = new BigDecimal(bytes);
        BigDecimal megabyte = new BigDecimal(1024 * 1024);
        float returnValue = filesize.divide(megabyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        if (returnValue > 1)
            return (returnValue + "MB");
        BigDecimal kilobyte = new BigDecimal(1024);
        returnValue = filesize.divide(kilobyte, 2, BigDecimal.ROUND_UP)
                .floatValue();
        return (returnValue + "KB");
    }

	@Override
	protected void onStop() {
		super.onStop();
        Logger.d(TAG, "<<<==onStop==>>>");
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps the dialog's window from outliving the destroyed activity.
		if (mDialogStyle != null) {
			mDialogStyle.dismiss();
			mDialogStyle = null;
		}
        Logger.d(TAG, "<<<==onDestroy==>>>");
	}
	
    
    /**
     * 升级列表adapter
     * 
     *
     */
    class UpgradeContentAdapter extends BaseAdapter {

        private List<String> list;
        private Context context;

        public UpgradeContentAdapter(List<String> list, Context context) {
            this.list = list;
            this.context = context;
        }
        @Override
        public int getCount() {
            return list.size();
        }
        @Override
        public Object getItem(int position) {
            return list.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Each call builds a new black TextView for one description line.
        	TextView textView = new TextView(UpdateActivity.this);
        	textView.setText(list.get(position));
        	textView.setTextColor(getResources().getColor(R.color.black));
            return textView;
        }
    }
    
}
