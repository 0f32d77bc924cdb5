/*
 * Keeps a shared connectivity flag up to date. A receiver for connectivity broadcasts and each
 * start command both run checkNetwork. It writes 2 (connected) or 1 (not connected) into
 * NetworkUtil and calls the application's listener only when the flag moves into 2. The receiver
 * is registered in onCreate and unregistered in onDestroy, so it lives as long as the service
 * instance.
 */
package cn.allezo.camera.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.utils.NetworkUtil;

/**
 * 监听系统的网络连接，更新NetworkUtil的标志；网络恢复时通知BaseApplication的监听者。
 */
public class NetworkCheckService extends Service {

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkNetwork();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkNetwork();
		// START_STICKY asks the system to recreate the service after it is killed, and recreation
		// runs onCreate again, which re-registers the receiver.
		return START_STICKY;
	}

	private void checkNetwork() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A null active network counts as disconnected and gives 1.
		int flag = (info != null && info.isConnected()) ? 2 : 1;
		int old = NetworkUtil.getConnFlag();
		NetworkUtil.setConnFlag(flag);
		BaseApplication.OnNetWorkConnectionListener listener = BaseApplication.getInstance().getNetWorkConnectionListener();
		// The old-flag check stops repeated broadcasts from re-notifying while already connected.
		// The start-up value 0 going to 2 does notify.
		if (flag == 2 && old != 2 && listener != null) {
			listener.isNetWorkConnected();
		}
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
