/*
 * Supplies a fixed list of fragments to a ViewPager, with one title per page. The fragment and
 * title at the same position belong together.
 */
package com.velbetro.langren.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/*
 * 带标题的fragment分页适配器
 */
public class TabPagerAdapter extends FragmentPagerAdapter {


    private String[] titles;
    private List<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, List<Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles=titles;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override

    public CharSequence getPageTitle(int position) {

       // Titles are indexed like fragments, so the array needs at least as many entries as the
       // fragment list.
       return titles[position];
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
}
