/*
 * Hosts four favorite pages, for single tracks, albums, artists and videos, in a ViewPager linked
 * to a TabLayout. onCreateView inflates the layout, links the tabs and fills a TabPagerAdapter,
 * whose pages belong to this fragment's child fragment manager. onViewCreated then selects the
 * page held in currentPage.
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
 * 收藏
 */
public class MyFavoriteTabFragment extends AttachFragment {
    private ViewPager viewPager;
    /**
     * Never changed in the shown code, so onViewCreated always selects the first page.
     */
    private int currentPage = 0;

    /**
     * Keeps fragments and titles in two parallel lists, so the title at index i names page i;
     * pages must all be added before the adapter is set on the pager.
     */
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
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

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new MyFavoriteUnitStoryFragment(), "单曲");
        adapter.addFragment(new MyFavoriteSeriesStoryFragment(), "专辑");
        adapter.addFragment(new MyFavoriteArtistsFragment(), "大师");
        adapter.addFragment(new MyFavoriteVideoFragment(), "视频");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs are linked before the adapter is set; TabLayout watches for the adapter change
        // and builds its tabs from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
            // With four pages, a limit of 3 on each side keeps every page alive from any selected
            // page.
            viewPager.setOffscreenPageLimit(3);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }
}
