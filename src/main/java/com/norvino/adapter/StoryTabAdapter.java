package com.norvino.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Serves the given fragments to a FragmentPagerAdapter, with the page count equal to the list size
 * and each page taken from the list by position.
 */
public class StoryTabAdapter extends FragmentPagerAdapter {

    List<Fragment> fragments;


    /**
     * The list is held by reference, so its size and order decide the pages.
     */
    public StoryTabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

}
