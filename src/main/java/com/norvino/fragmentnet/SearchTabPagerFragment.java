/*
 * Reads the search keyword from the arguments and shows a TabLayout linked to a ViewPager with
 * three child pages, each built with that keyword. The tabs are linked to the pager first, and the
 * adapter is attached afterwards. The offscreen limit covers both neighbours of any page, so all
 * three pages stay alive.
 */
package com.norvino.fragmentnet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norvino.R;
import com.norvino.fragment.AttachFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Search results in three tabs: single tracks, videos and artists, all for the same keyword.
 * The single-track page builds itself when created visible, so it must stay page 0; the other two
 * load through setUserVisibleHint.
 */
public class SearchTabPagerFragment extends AttachFragment {
    private ViewPager viewPager;
    private String query;

    /**
     * 创建实例
     *
     * @param query 搜索关键字
     */
    public static SearchTabPagerFragment newInstance(String query) {
        // Stores the keyword under "key", the same name onCreateView reads, so the keyword is
        // found again when the fragment is recreated.
        SearchTabPagerFragment fragment = new SearchTabPagerFragment();
        Bundle args = new Bundle();
        args.putString("key", query);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 初始化viewpager
     */
    private void setupViewPager(ViewPager viewPager) {
        // Uses the child fragment manager, so the pages belong to this fragment and are removed
        // with it.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(SearchUnitStoryFragment.newInstance(query), "单曲");
        adapter.addFragment(SearchVideoFragment.newInstance(query), "视频");
        adapter.addFragment(SearchArtistsFragment.newInstance(query), "大师");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments, query stays null and is passed as null to all three child pages.
        if (getArguments() != null) {
            query = getArguments().getString("key");
        }
        View rootView = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Called before setupViewPager attaches the adapter. The TabLayout picks up the titles
        // from getPageTitle once the adapter arrives.
        tabLayout.setupWithViewPager(viewPager);
        setupViewPager(viewPager);
        // With three pages, a limit of 2 keeps every page attached, so switching tabs does not
        // destroy the other pages' views.
        viewPager.setOffscreenPageLimit(2);
        return rootView;
    }

    //TAB控件adapter
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Pages and titles are kept in two parallel lists, appended together, so index i gives
         * both the fragment and its tab label.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager supportFragmentManager) {
            // The single-argument constructor keeps the setUserVisibleHint behaviour that the
            // video and artist pages depend on for loading. Switching to
            // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT would stop those calls.
            super(supportFragmentManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same instances on every call. The adapter asks for a position only when
            // it holds no fragment for it.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
