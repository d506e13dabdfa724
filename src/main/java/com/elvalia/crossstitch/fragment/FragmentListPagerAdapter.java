/*
 * Serves a fixed list of fragments and their titles to a pager by index. The pages list sets the
 * page count, so titles needs at least as many entries as pages.
 */
package com.elvalia.crossstitch.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class FragmentListPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> pages;
    private List<String> titles;

    public FragmentListPagerAdapter(FragmentManager fm, List<Fragment> pages, List<String> titles){
        super(fm);
        // Both lists are kept by reference, so later changes to them show through this adapter.
        this.pages = pages;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return pages.get(position);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

}
