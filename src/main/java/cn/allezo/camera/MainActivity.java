/*
 * Hosts the four bottom tabs. Each tab's fragment is created on its first selection and afterwards
 * only hidden and shown, so every tab keeps its state. Fragments are found again by a tag made
 * from the checked button id. On create the activity checks the first tab, asks for storage
 * permission and starts a background version check. When the server offers a newer version the
 * user has not skipped, the check opens UpdateActivity on the UI thread.
 */
package cn.allezo.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.gson.Gson;

import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.fragment.CarShareFragment;
import cn.allezo.camera.fragment.DeviceFragment;
import cn.allezo.camera.fragment.MediaFragment;
import cn.allezo.camera.activity.UpdateActivity;
import cn.allezo.camera.common.VersionInfo;
import cn.allezo.camera.fragment.MineFragment;
import cn.allezo.camera.update.RequestPermission;
import cn.allezo.camera.webservice.WebwerviceClient;

/**
 * 主界面：底部四个标签，记录仪、相册、分享、我的。
 */
public class MainActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	/** 正在运行的主界面，分享的fragment用它作为Context */
	public static Activity activity;
	private FragmentManager mFragmentManager;
	private Fragment mCurrentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		activity = this;
		mFragmentManager = getSupportFragmentManager();
		RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tabs);
		tabs.setOnCheckedChangeListener(this);
		((RadioButton) tabs.getChildAt(0)).setChecked(true);
		RequestPermission.requestReadAndWrite(this);
		checkVersion();
	}

	/** 向服务器要最新版本；比本机的新、又不是用户选了不再提醒的版本时，打开升级界面 */
	private void checkVersion() {
		new Thread() {
			@Override
			public void run() {
				try {
					// Any exception, including a malformed reply, is caught below and only logged,
					// so no update screen appears.
					final VersionInfo info = new Gson().fromJson(new WebwerviceClient().getNewestVersion(), VersionInfo.class);
					BaseApplication app = BaseApplication.getInstance();
					// Opens the update screen only if a reply was parsed, its version is higher
					// than the installed one, and it is not the version saved by
					// saveUnUpdatVersion.
					if (info != null && isNewer(info.getVersion(), app.getVersion()) && !info.getVersion().equals(app.getUnUpdatVersion())) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(MainActivity.this, UpdateActivity.class).putExtra("versionInfo", info));
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/** 按点分的数字比较版本号，例如 1.10 比 1.9 新 */
	private static boolean isNewer(String newest, String current) {
		// Each part is stripped of non-digits, and missing or empty parts count as 0. Example:
		// "1.10" vs "1.9" → 10−9 > 0 → true; "2.0" vs "2" → every part equal → false, so equal
		// versions are not newer.
		String[] a = newest.split("\\."), b = current.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			String x = i < a.length ? a[i].replaceAll("\\D", "") : "", y = i < b.length ? b[i].replaceAll("\\D", "") : "";
			int diff = (x.equals("") ? 0 : Integer.parseInt(x)) - (y.equals("") ? 0 : Integer.parseInt(y));
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The tag is the button id as text, so each tab id maps to at most one fragment.
		String tag = String.valueOf(checkedId);
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		// RadioGroup.check 会回调两次，同一个标签只处理一次
		if (fragment != null && fragment == mCurrentFragment) {
			return;
		}
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		if (mCurrentFragment != null) {
			transaction.hide(mCurrentFragment);
		}
		if (fragment == null) {
			fragment = newFragment(checkedId);
			transaction.add(R.id.main_container, fragment, tag);
		} else {
			transaction.show(fragment);
		}
		transaction.commit();
		// Runs the commit at once, so findFragmentByTag already sees the new fragment if the
		// listener fires again straight away.
		mFragmentManager.executePendingTransactions();
		mCurrentFragment = fragment;
	}

	private Fragment newFragment(int checkedId) {
		switch (checkedId) {
		case R.id.tab_device:
			return new DeviceFragment();
		case R.id.tab_media:
			return new MediaFragment();
		case R.id.tab_share:
			return new CarShareFragment();
		// Any other id, including the last tab's, gets a MineFragment.
		default:
			return new MineFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if it still points to this instance, so an older activity being destroyed
		// does not clear a newer one.
		if (activity == this) {
			activity = null;
		}
	}
}
