package cn.allezo.camera;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.allezo.camera.activity.BaseActivity;
import cn.allezo.camera.fragment.DeviceFragment;
import cn.allezo.camera.fragment.MediaFragment;
import cn.allezo.camera.fragment.MineFragment;
import cn.allezo.camera.update.RequestPermission;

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
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		String tag = String.valueOf(checkedId);
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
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
		mCurrentFragment = fragment;
	}

	private Fragment newFragment(int checkedId) {
		switch (checkedId) {
		case R.id.tab_device:
			return new DeviceFragment();
		case R.id.tab_media:
			return new MediaFragment();
		default:
			return new MineFragment();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (activity == this) {
			activity = null;
		}
	}
}
