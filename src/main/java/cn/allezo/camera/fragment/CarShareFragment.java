/*
 * Hosts the share screen, where a radio group swaps a video list and a picture list inside one
 * container. onActivityCreated first stores the default sort order and index 1 in BaseApplication,
 * then checks the video button, which fires onCheckedChanged and adds the video fragment. Later
 * switches hide one child and either add the other by tag or show it again and ask it to reload
 * with the application's current index and sort order. The fragment also registers as the
 * application's network listener and forwards each connection event to whichever children the
 * fragment manager can find.
 */
package cn.allezo.camera.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.fragment.PictureFragment;
import cn.allezo.camera.carshare.fragment.VideoFragment;
import cn.allezo.camera.utils.Logger;

/**
 * 分享界面，在视频与图片两个fragment之间切换。
 */
public class CarShareFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, BaseApplication.OnNetWorkConnectionListener {

	private final String TAG = CarShareFragment.class.getSimpleName();
	private BaseApplication mApplication;
	private View view;
	private RadioGroup radioGroup;
	private FragmentManager fragmentManager;
	
	/**视频与图片的fragment*/
	private VideoFragment videoFragment;
	private PictureFragment pictureFragment;
	private final String TAG_VIDEOFRAGMENT = "VideoFragment";
	private final String TAG_PICFRAGMENT = "PictureFragment";
	/**
	 * Holds the localized newest-first sort label, which initDate stores as the application-wide
	 * sort order.
	 */
	private String NETEST = "";				// 新->旧
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.d(TAG,"<<<==onCreateView==>>>");
		view = inflater.inflate(R.layout.fragment_carshare, container, false);
		return view;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApplication = BaseApplication.getInstance();
		// initDate must run before initView, because checking the video button there triggers
		// onCheckedChanged, which needs fragmentManager already set.
		initDate();
		initView();
	}

	private void initDate() {
		// The activity's fragment manager, not a child one, so both lists are tagged in and looked
		// up from the activity's manager.
		fragmentManager = getActivity().getSupportFragmentManager();
		
		NETEST = getResources().getString(R.string.newest_share);
		mApplication.setSortOrder(NETEST);
		
		// Stored as the starting index; the children read it back through getCurrentIndex when
		// they are shown again.
		mApplication.setCurrentIndex(1);
	}

	private void initView() {
		radioGroup = (RadioGroup) view.findViewById(R.id.rg);
		radioGroup.setOnCheckedChangeListener(this);
		((RadioButton) view.findViewById(R.id.videoRb)).setChecked(true);
		// From here on the application calls isNetWorkConnected on this fragment.
		mApplication.setNetWorkConnectionListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 销毁后应用不再留着这个界面，也不再给它网络回调
		if (mApplication != null && mApplication.getNetWorkConnectionListener() == this) {
			// Comparing with this first leaves alone a listener that another screen registered
			// later.
			mApplication.setNetWorkConnectionListener(null);
		}
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch(checkedId){
		case R.id.picRb:
			Logger.d(TAG,"<<<==click picRb==>>>");
			// A lookup by tag reuses an instance the manager already holds; a new one is made only
			// when none is found.
			pictureFragment = (PictureFragment) fragmentManager.findFragmentByTag(TAG_PICFRAGMENT);
			if(pictureFragment==null){
				pictureFragment = new PictureFragment();
			}
			// The transaction below hides videoFragment, so it must be non-null even if the video
			// tab was never used.
			if(videoFragment==null){
				videoFragment = new VideoFragment();
			}
			// On the first visit the fragment is added under its tag so later lookups find it;
			// every switch goes on the back stack, so Back undoes the last switch.
			if(!pictureFragment.isAdded()){
				fragmentManager.beginTransaction().hide(videoFragment)
				.add(R.id.container_carshare, pictureFragment, TAG_PICFRAGMENT)
				.addToBackStack(null)
				.commit();
			}else{
				fragmentManager.beginTransaction().hide(videoFragment).show(pictureFragment).addToBackStack(null).commit();
				// An already added list is shown again and told to reload with the index and sort
				// order held in BaseApplication, so it reflects the current values.
				pictureFragment.onIndexOrSortChang(mApplication.getCurrentIndex(), mApplication.getSortOrder());//刷新整个页面
			}
			break;
		case R.id.videoRb:
			Logger.d(TAG,"<<<==click videoRb==>>>");
			videoFragment = (VideoFragment) fragmentManager.findFragmentByTag(TAG_VIDEOFRAGMENT);
			if(videoFragment==null){
				videoFragment = new VideoFragment();
			}
			if(pictureFragment==null){
				pictureFragment = new PictureFragment();
			}
			if(!videoFragment.isAdded()){
				fragmentManager.beginTransaction().hide(pictureFragment)
				.add(R.id.container_carshare, videoFragment, TAG_VIDEOFRAGMENT)
				.addToBackStack(null)
				.commit();
			}else{
				fragmentManager.beginTransaction().hide(pictureFragment).show(videoFragment).addToBackStack(null).commit();
				// Same reload as for the picture list, using the application's current index and
				// sort order.
				videoFragment.onIndexOrSortChang(mApplication.getCurrentIndex(), mApplication.getSortOrder());//刷新整个页面
			}
			break;
		}
	}

	@Override
	public void isNetWorkConnected() {
		Logger.d(TAG, "<<<==网络已连接回调==>>>");
		// Guards against a call before initDate has set fragmentManager; nothing is forwarded
		// then.
		if(fragmentManager==null){
			Logger.d(TAG, "<<<==fragmentManager==null==>>>");
			return;
		}
			
		// Only children that were added are found by tag, so a list that was never shown gets no
		// isConnected call.
		videoFragment = (VideoFragment) fragmentManager.findFragmentByTag(TAG_VIDEOFRAGMENT);
		pictureFragment = (PictureFragment) fragmentManager.findFragmentByTag(TAG_PICFRAGMENT);
		if(pictureFragment!=null){
			pictureFragment.isConnected();
		}
		if(videoFragment!=null){
			videoFragment.isConnected();
		}
		
	}
}
