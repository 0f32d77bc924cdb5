/*
 * Shows which network the phone is on and offers the entry point for linking to the recorder.
 * onCreateView inflates the layout and registers a connectivity receiver, which onDestroy
 * unregisters; each broadcast updates the label, the isWiFiConnection flag, mWiFiName and, on
 * Wi-Fi, the shared BaseApplication.WIFISSID. Tapping the connect area reads the flag the receiver
 * last wrote: on Wi-Fi it offers a dialog to open LinkCameraActivity, open the system Wi-Fi
 * settings or do nothing, otherwise it opens the system network picker.
 */
package cn.allezo.camera.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.device.LinkCameraActivity;
import cn.allezo.camera.utils.AlertDialog;

/**
 * 设备控制界面的fragment，显示当前网络并提供连接记录仪的入口。
 */
public class DeviceFragment extends Fragment {

	private View mView;
	private BaseApplication mApplication;
	private TextView mTvNetworkName;
	private RelativeLayout mRlConnect;
	private boolean isFirstTime = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mApplication = BaseApplication.getInstance();
		mView = inflater.inflate(R.layout.fragment_device, container, false);
		initView();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered with the hosting activity, so onDestroy has to unregister it through the same
		// activity.
		getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
		return mView;
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		mRlConnect = (RelativeLayout) mView.findViewById(R.id.rl_camera_link_bg);
		mRlConnect.setOnClickListener(new LinkCameraOnClick());
		mTvNetworkName = (TextView) mView.findViewById(R.id.tv_network_name);

		TextView titile = (TextView) mView.findViewById(R.id.titile);
		titile.setText(R.string.recoder);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			getActivity().unregisterReceiver(mBroadcastReceiver);
		}
	}

	/**
	 * 连接记录仪的点击事件：已连接wifi时弹出选择框，否则打开wifi选择界面
	 */
	class LinkCameraOnClick implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			// isWiFiConnection is written only by the receiver, so before the first broadcast it
			// is false and a tap opens the network picker.
			if (isWiFiConnection) {
				// current_wifi_name is a format pattern filled with mWiFiName, which still holds
				// the SSID exactly as getSSID returned it.
				String currentWifiName = String.format(getResources().getString(R.string.current_wifi_name), mWiFiName);
				AlertDialog alertDialog = new AlertDialog(getActivity())
						.builder()
						.setTitle(currentWifiName)
						.setPositiveButton(new View.OnClickListener() { // LinkCameraActivity
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(getActivity(),LinkCameraActivity.class);
										startActivity(intent);
									}
								})
						.setPositiveButton1(new View.OnClickListener() { // WIFISettings
									@Override
									public void onClick(View arg0) {
										Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
										startActivity(intent);
									}
								})
						.setPositiveButton2(new View.OnClickListener() { // CancelSettings
									// Does nothing beyond what the dialog itself does on a button
									// click.
									@Override
									public void onClick(View arg0) {
									}
								});
				alertDialog.show();
			} else {
				Intent intent = new Intent();
				// The system action for picking a Wi-Fi network, used when no Wi-Fi is connected.
				intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Written only by the receiver and read by the click handler to choose between the dialog and
	 * the network picker.
	 */
	private boolean isWiFiConnection;		//Wifi是否连接成功标志
	private NetworkInfo mNetWorkInfo;
	private ConnectivityManager manager;
	/**
	 * Last value the receiver wrote: the raw SSID on Wi-Fi, 2G, 3G or 4G on mobile data, or the
	 * offline text.
	 */
	private String mWiFiName;
	
	/**
	 * 检测网络状态变化的广播接收者
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only connectivity changes are handled, the single action in the filter.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				manager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				mNetWorkInfo = manager.getActiveNetworkInfo();
				// No active network, or one that is not available, goes to the offline branch.
				if (mNetWorkInfo != null && mNetWorkInfo.isAvailable()) {
					mNetWorkInfo.getTypeName();
					if (mNetWorkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						isWiFiConnection = true;
						mWiFiName = getWiFiName();
						// getSSID returns the name in quotes, e.g. "\"DVR_01\"", which the
						// substring below turns into DVR_01. A name without quotes (a hex SSID,
						// an unknown one or an empty one) is stored as it is.
						mTvNetworkName.setText(getWiFiName());
						// 去掉SSID两端的引号
						BaseApplication.WIFISSID = mWiFiName.length() > 1 && mWiFiName.startsWith("\"") && mWiFiName.endsWith("\"")
								? mWiFiName.substring(1, mWiFiName.length() - 1) : mWiFiName;
					} else if (mNetWorkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
						// Ethernet clears the flag but leaves the label and mWiFiName as they
						// were.
						isWiFiConnection = false;
					} else if (mNetWorkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						isWiFiConnection = false;
						// The subtype name is kept for the default case, which falls back to
						// matching standard names when the numeric subtype is not listed.
						String subType = mNetWorkInfo.getSubtypeName();
						// 根据移动网络子类型区分2G、3G、4G
						switch (mNetWorkInfo.getSubtype()) {
						// Grouped cases share one label and name; for example, an LTE subtype sets
						// the 4G label and the name 4G.
						case TelephonyManager.NETWORK_TYPE_EDGE: // 1
						case TelephonyManager.NETWORK_TYPE_GPRS: // 2
						case TelephonyManager.NETWORK_TYPE_1xRTT:// 7
						case TelephonyManager.NETWORK_TYPE_CDMA: // 4 
						case TelephonyManager.NETWORK_TYPE_IDEN: // 11
							mWiFiName = "2G";
							mTvNetworkName.setText(getString(R.string.network_2g));
							break;
						case TelephonyManager.NETWORK_TYPE_UMTS: // 3 
						case TelephonyManager.NETWORK_TYPE_HSDPA: // 8
						case TelephonyManager.NETWORK_TYPE_HSUPA: // 9
						case TelephonyManager.NETWORK_TYPE_HSPA: // 10 
						case TelephonyManager.NETWORK_TYPE_EVDO_0: // 5
						case TelephonyManager.NETWORK_TYPE_EVDO_A: // 6
						case TelephonyManager.NETWORK_TYPE_EHRPD: // 14
						case TelephonyManager.NETWORK_TYPE_HSPAP:  // 15
						case TelephonyManager.NETWORK_TYPE_EVDO_B: // 12
							mTvNetworkName.setText(getString(R.string.network_3g));
							mWiFiName = "3G";
							break;
						case TelephonyManager.NETWORK_TYPE_LTE:	//13
							mTvNetworkName.setText(getString(R.string.network_4g));
							mWiFiName = "4G";
							break;
						// An unlisted subtype keeps the previous label unless its name matches one
						// of three 3G standards; for example, a subtype named WCDMA shows the 3G
						// label.
						default:
							// 中国移动 联通 电信 三种3G制式
							if (subType.equalsIgnoreCase("TD-SCDMA") || subType.equalsIgnoreCase("WCDMA") || subType.equalsIgnoreCase("CDMA2000")) {
								mTvNetworkName.setText(getString(R.string.network_3g));
								mWiFiName = "3G";
							}
							break;
						}
					}
				} else {
					isWiFiConnection = false;
					// Offline shows the localized text and stores the same text in mWiFiName.
					mTvNetworkName.setText(getString(R.string.network_offline));
					mWiFiName = getString(R.string.network_offline);
				}

			}
		}
	};

	/**
	 * 获取当前连接的wifi名称
	 */
	private String getWiFiName() {
		WifiManager wifimanager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifimanager.getWifiState();
		WifiInfo wifiinfo = wifimanager.getConnectionInfo();
		// With no connection info the name is empty, and the receiver then stores an empty
		// WIFISSID.
		if (wifiinfo != null) {
			return wifiinfo.getSSID();
		}
		return "";
	}
}
