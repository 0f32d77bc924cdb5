/*
 * Shows three share-list pages in a ViewPager under a RadioGroup tab bar and a sort button, and
 * keeps tab, page and sort order in step with BaseApplication. Radio button ids are treated as
 * consecutive from R.id.rb_rank, so a page index and a checked id convert by adding or subtracting
 * that id. onActivityCreated must bind the views before initData uses them, and initData must fill
 * the sort labels before initPopMenu builds the menu from them. Sort changes, whether picked from
 * the pop menu or passed in through onIndexOrSortChang, and reconnection notices go only to child
 * pages that are visible.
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

public class PictureFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    private final String TAG = PictureFragment.class.getSimpleName();
    private View view;
    private RadioGroup radioGroup;
    private ViewPager viewPager;
    private android.support.v4.app.FragmentPagerAdapter adapter;
    /**
     * Every entry is cast to BaseFragment when it is notified, so each page added here must extend
     * it or the loops below throw ClassCastException.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private Button sortBt;
    private PopMenu popMenu;
    private BaseApplication mApplication;
    private int screenWidth;

    /**
     * Both labels stay empty until initData reads them from string resources; pop menu item 0 is
     * NETEST and item 1 is HOTTEST, the order update relies on.
     */
    public String NETEST = "";
    public String HOTTEST = "";
    /**
     * Compared by value with each newly chosen label, so picking the sort already in use does
     * nothing.
     */
    private String currentSort = "";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "<<<==onCreateView==>>>");
        view = inflater.inflate(R.layout.fragment_picshare, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mApplication = BaseApplication.getInstance();
        // initView must run first because initData and the listeners use the views it binds.
        initView();
        initData();
        initPopMenu();
    }

    private void initPopMenu() {
        // The pop menu items are drawn with this font, loaded from the app's assets.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fangzhengheiti.TTF");
        popMenu = new PopMenu(getActivity(),typeFace);
        popMenu.addItems(new String[]{NETEST, HOTTEST});
        popMenu.setOnItemClickListener(onPopMenuClickListener);
    }

    private void initData() {
        NETEST = getResources().getString(R.string.newest_share);
        HOTTEST = getResources().getString(R.string.hottest_share);
        currentSort = mApplication.getSortOrder();
        sortBt.setText(currentSort);
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        // A recreated view keeps the pages it has: the child fragment manager still holds them.
        if (fragments.isEmpty()) {
            fragments.add(0, new RankingFragment());
            fragments.add(1, new AllPicShareFragment());
            fragments.add(2, new MyPicShareFragment());
        }
        adapter = new MyPagerAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);

        int index =  mApplication.getCurrentIndex();
        // Restores the last page: with a stored index of 2 the button rb_rank + 2 is checked, and
        // onCheckedChanged turns that back into page 2.
        radioGroup.check(index + R.id.rb_rank);
        sortBt.setText(mApplication.getSortOrder());
        // With three pages, a limit of 2 keeps every page alive, so a page keeps its loaded list
        // when the user swipes away from it.
        viewPager.setOffscreenPageLimit(2);
    }

    public void onResume() {
        super.onResume();
        Logger.d(TAG, "<<<==onResume==>>>");
    }

    private void initView() {
        radioGroup= (RadioGroup)view.findViewById(R.id.rg_pic);
        viewPager=(ViewPager)view.findViewById(R.id.viewpager);
        sortBt = (Button) view.findViewById(R.id.sortBt);

        radioGroup.setOnCheckedChangeListener(this);
        sortBt.setOnClickListener(onSortClickListener);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        viewPager.setCurrentItem(checkedId - R.id.rb_rank);
    }

    private void update(int position) {
        // Position 0 of the pop menu selects NETEST; any other position selects HOTTEST.
        String sortOrder = position == 0 ? NETEST : HOTTEST;
        if(currentSort.equals(sortOrder))return;

        // The choice is written to BaseApplication before the pages are told, so a page that reads
        // the stored order sees the new value.
        mApplication.setSortOrder(sortOrder);
        sortBt.setText(sortOrder);
        currentSort = sortOrder;

        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment f = (BaseFragment) fragments.get(i);
            if (f != null && f.isVisible()) {
                f.OnSortOrderChang(sortOrder);
                Logger.d(TAG, "<<<=OnSortOrderChang=>>>");
            }
        }
    }

    final AdapterView.OnItemClickListener onPopMenuClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            update(position);
            popMenu.dismiss();
        }
    };

    final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int page) {
            // Keeps the tab bar and the stored index in step when the user swipes instead of
            // tapping a tab.
            radioGroup.check(R.id.rb_rank + page);
            mApplication.setCurrentIndex(page);
        }

        @Override
        public void onPageScrolled(
                int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    final View.OnClickListener onSortClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(viewPager.getCurrentItem() == 1){//排序菜单只在第二页显示
                popMenu.showAsDropDown(sortBt);
            }
        }
    };

    @Override
    public void onIndexOrSortChang(int currentIndex, String orderSort) {
        super.onIndexOrSortChang(currentIndex, orderSort);
        Logger.d(TAG, "<<<=onIndexOrSortChang=>>>");
        // The views are bound only in onActivityCreated; before that this call is dropped,
        // including its sort change.
        if(viewPager == null){
            Logger.e(TAG, "<<<==viewPager is null==>>>");
            return;
        }
        viewPager.setCurrentItem(currentIndex);
        // Unlike update, this path does not write the sort order back to BaseApplication.
        if(currentSort.equals(orderSort)) return;

        sortBt.setText(orderSort);
        currentSort = orderSort;
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment f = (BaseFragment) fragments.get(i);
            if (f != null && f.isVisible()) {
                f.OnSortOrderChang(orderSort);
                Logger.d(TAG, "<<<=OnSortOrderChang1=>>>");
            }
        }
    }

    @Override
    public void isConnected() {
        super.isConnected();
        if(fragments == null){
            Logger.d(TAG, "<<<==isConnected==>>>");
            return;
        }
        for (int i = 0; i < fragments.size(); i++) {
            BaseFragment f = (BaseFragment) fragments.get(i);
            if (f != null && f.isVisible()) {
                // Each visible page decides for itself whether to reload;
                // RankingFragment.refreshData, for one, returns early once it already has data.
                f.refreshData();
            }
        }
    }
}
