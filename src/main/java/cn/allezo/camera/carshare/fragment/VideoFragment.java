/*
 * Shows three pages in a ViewPager kept in step with a RadioGroup, plus a sort button whose pop-up
 * menu switches the all-videos page between two sort labels. onCreateView inflates the layout,
 * then onActivityCreated runs initView, initData and initPopMenu in that order: initData needs the
 * views, and the menu needs the labels initData loads. The page index and sort label are also kept
 * in the BaseApplication instance, and initData ends by reapplying them through
 * onIndexOrSortChang. Sort changes and reconnect notices go only to child pages that are visible.
 */
package cn.allezo.camera.carshare.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioGroup;

import cn.allezo.camera.BaseApplication;
import cn.allezo.camera.R;
import cn.allezo.camera.carshare.adapter.MyPagerAdapter;
import cn.allezo.camera.carshare.view.PopMenu;
import cn.allezo.camera.fragment.BaseFragment;
import cn.allezo.camera.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class VideoFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener{
	 private final String TAG = VideoFragment.class.getSimpleName();
     private View view;  
     private ViewPager viewPager;  
     private RadioGroup radioGroup; 
     private List<Fragment> fragments=new ArrayList<Fragment>();   
     private FragmentPagerAdapter adapter;
    
     private BaseApplication mApplication;
     private int screenWidth;  
     private TranslateAnimation animation;  
     private Button sortBt;
     private PopMenu popMenu;
     /**
      * Sort labels read from string resources in initData; the same strings are shown on the
      * button, stored in the application and compared to detect a change.
      */
     public String NETEST = "";
     public String HOTTEST = "";
	 /**
	  * Label last applied here; update and onIndexOrSortChang compare against it so that picking
	  * the current sort again does nothing.
	  */
	 private String currentSort = "";
     private int preOffset=0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d(TAG, "<<<==onCreateView==>>>");
		view=inflater.inflate(R.layout.fragment_videoshare, container,false);
        return view;  
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
		initView();
		initData();
		initPopMenu();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.d(TAG, "<<<==onResume==>>>");
	}
	
	private void initData() {
		NETEST = getResources().getString(R.string.newest_share);
		HOTTEST = getResources().getString(R.string.hottest_share);
		// Stores the default label in the application before the page list exists, so the stored
		// sort starts as the first label.
		mApplication.setSortOrder(NETEST);
		currentSort = NETEST;
		sortBt.setText(NETEST);
		
		DisplayMetrics dm = new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm); 
		screenWidth = dm.widthPixels;		
    
        // Positions are fixed: 0 ranking, 1 all videos, 2 my videos. The radio buttons must be in
        // the same order, and the sort button acts only on page 1. A recreated view keeps the
        // pages it has: the child fragment manager still holds them.
        if (fragments.isEmpty()) {
            fragments.add(0, new RankingFragment());
            fragments.add(1, new AllVideoShareFragment());
            fragments.add(2, new MyVideoShareFragment());
        }

        adapter=new MyPagerAdapter(getChildFragmentManager(),fragments);

        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Checking this button fires onCheckedChanged, which moves the pager to the matching page
        // before the stored index is applied at the end of this method.
        radioGroup.check(R.id.allVideoRb);
		// With three pages, a limit of 2 keeps every page's fragment alive next to whichever page
		// is shown.
		viewPager.setOffscreenPageLimit(2);
		
		onIndexOrSortChang(mApplication.getCurrentIndex(), mApplication.getSortOrder());
	}  
	
	private void initView() {
		radioGroup = (RadioGroup) view.findViewById(R.id.rg_video);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		sortBt = (Button) view.findViewById(R.id.sortBt);
		
		radioGroup.setOnCheckedChangeListener(this);
		sortBt.setOnClickListener(onSortClickListener);
	}
	
	private void initPopMenu() {
		String ttfPath = "fonts/fangzhengheiti.TTF";
		Typeface tp = Typeface.createFromAsset(getActivity().getAssets(), ttfPath);
	
		popMenu = new PopMenu(getActivity(), tp);
		popMenu.addItems(new String[] { NETEST, HOTTEST });
		popMenu.setOnItemClickListener(onPopMenuClickListener);
	}

	
    /**
     * Keeps the radio buttons and the stored index following swipes; the check call re-enters
     * onCheckedChanged, which asks for the page already shown.
     */
    final ViewPager.OnPageChangeListener pageChangeListener=new ViewPager.OnPageChangeListener() {  
  
        @Override  
        public void onPageSelected(int position) {  
        	// radio button ids are consecutive, starting at the first page's button
        	radioGroup.check(R.id.rb_video_rank+position);
			mApplication.setCurrentIndex(position);
			Logger.d(TAG, "position is:" + position);
        }  
  
        @Override  
        public void onPageScrolled(int position, float positionOffset,
						           int positionOffsetPixels) {
        }  
  
        @Override  
        public void onPageScrollStateChanged(int arg0) {  
        }  
        
    };  

	final View.OnClickListener onSortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The menu opens only on page 1, the all-videos page; taps on other pages are ignored.
			if (viewPager.getCurrentItem() == 1)
				popMenu.showAsDropDown(sortBt);
		}
	};
	
	final AdapterView.OnItemClickListener onPopMenuClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Item position follows the order given to addItems, so 0 is the newest label and 1
			// the hottest.
			update(position);
			popMenu.dismiss();
		}
	};
	
	 @Override  
	 public void onCheckedChanged(RadioGroup group, int checkedId) { 
			// Reverses the id arithmetic in onPageSelected: the button with id rb_video_rank+2
			// selects page 2.
			viewPager.setCurrentItem(checkedId-R.id.rb_video_rank);
	   	
	    }

	   /**
	    * Any position other than 0 maps to the hottest label. If the label is new, it is stored in
	    * the application, shown on the button and pushed to every visible page.
	    */
	   private void update(int position) {  
		String sortBuffer;
		if (position == 0){
			sortBuffer = NETEST;
		}
		else{
			sortBuffer = HOTTEST;
		}
		if (currentSort.equals(sortBuffer))
			return;
	
		mApplication.setSortOrder(sortBuffer);
	
		sortBt.setText(sortBuffer);
		currentSort = sortBuffer;
		for (int i = 0; i < fragments.size(); i++) {
			BaseFragment baseFragment = (BaseFragment) fragments.get(i);
			if (baseFragment != null && baseFragment.isVisible()) {
				baseFragment.OnSortOrderChang(sortBuffer);
				Logger.d(TAG, "<<<=OnSortOrderChang=>>>");
			}
	        }
	    }

		/**
		 * Applies the stored index and sort label from outside. A null viewPager means initView
		 * has not run yet, so nothing is done. The page is always moved, but the sort is pushed to
		 * pages only when it differs from currentSort, and unlike update it is not written back to
		 * the application.
		 */
		@Override
		public void onIndexOrSortChang(int current_index, String sort_order) {
			super.onIndexOrSortChang(current_index, sort_order);
			Logger.d(TAG, "<<<=onIndexOrSortChang=>>>");
			if (viewPager == null) {
				Logger.e(TAG, "<<<==viewPager is null==>>>");
				return;
			}
			viewPager.setCurrentItem(current_index);
			if (currentSort.equals(sort_order))
				return;
			sortBt.setText(sort_order);
			currentSort = sort_order;
			for (int i = 0; i < fragments.size(); i++) {
				BaseFragment baseFragment = (BaseFragment) fragments.get(i);
				if (baseFragment != null && baseFragment.isVisible()) {
					baseFragment.OnSortOrderChang(sort_order);
					Logger.d(TAG, "<<<=OnSortOrderChang1=>>>");
				}
			}
	    }
					
		@Override
		public void isConnected() {
			super.isConnected();
			if (fragments == null){
				Logger.d(TAG, "<<<==isConnected==>>>");
				return;
			}
			for (int i = 0; i < fragments.size(); i++) {
				BaseFragment baseFragment = (BaseFragment) fragments.get(i);
				if (baseFragment != null && baseFragment.isVisible())
					baseFragment.refreshData();
			}
		}
}
