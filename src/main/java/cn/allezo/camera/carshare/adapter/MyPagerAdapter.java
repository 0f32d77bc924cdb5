/*
 * Serves a fixed list of fragments to a ViewPager by position. The list is used as given, so the
 * page count is its size.
 */
package cn.allezo.camera.carshare.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * ViewPager 的适配器：按顺序给出固定的几页fragment。
 */
public class MyPagerAdapter extends FragmentPagerAdapter {
	private final List<Fragment> mFragments;

	public MyPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
		super(fm);
		mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}
}
