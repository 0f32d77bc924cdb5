/*
 * Builds the personal screen with the app version, the recorder version, a user row and an about
 * link. onActivityCreated fetches BaseApplication and wires the views once; onResume then
 * refreshes the user row text and the recorder version each time the screen returns, so a login or
 * a newly saved version shows without rebuilding the view.
 */
package cn.allezo.camera.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.activity.AboutActivity;
import cn.allezo.camera.activity.LoginActivity;
import cn.allezo.camera.activity.UserInfoActivity;
import cn.allezo.camera.utils.Logger;

/**
 * 我的界面的fragment，显示app版本和记录仪版本。
 */
public class MineFragment extends BaseFragment {

	private final String TAG = MineFragment.class.getSimpleName();
	private View view;
	private TextView dvrVersion;
	private TextView userRow;
	private BaseApplication mApplication;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_mine, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApplication = BaseApplication.getInstance();
		initView();
	}

	/**
	 * 初始化布局
	 */
	private void initView() {
		TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		// The label, then a literal V, then the version string from the application.
		appVersion.setText(getResources().getString(R.string.current_version) + "V" + mApplication.getVersion());// app版本
		dvrVersion = (TextView) view.findViewById(R.id.dvr_version);
		// 个人信息一行：未登录时去登录，已登录时看资料
		userRow = (TextView) view.findViewById(R.id.user_layout);
		userRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isLogin is read at tap time, so the target activity follows the current login
				// state.
				startActivity(new Intent(getActivity(), mApplication.isLogin ? UserInfoActivity.class : LoginActivity.class));
			}
		});
		view.findViewById(R.id.about_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), AboutActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
		// When logged in the row shows the phone number from BaseApplication, otherwise the login
		// prompt.
		userRow.setText(mApplication.isLogin ? mApplication.getPhoneNum() : getString(R.string.login));
		String dv_version ="";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Read from the default shared preferences, and empty if no value was ever stored.
		dv_version=preferences.getString("DV_VERSION", "");
		String versionNumber = "";
		// When the string contains v or V its first character is dropped, e.g. V1.2 gives 1.2;
		// otherwise, including the empty default, the placeholder x.x is shown.
		if(dv_version.contains("v")||dv_version.contains("V")){
			versionNumber = dv_version.substring(1);
		}else{
			versionNumber = "x.x";
		}
		// The label is followed by a full-width colon and V, e.g. V1.2.
		dvrVersion.setText(getResources().getString(R.string.version_number) + "：V" + versionNumber);// 硬件版本
	}
}
