/*
 * Hosts two pages for one artist in a ViewPager under a TabLayout: the single-track list and the
 * series list. Both pages are built with the artist id read from this fragment's arguments.
 * onCreateView inflates the layout, links the tabs and calls setupViewPager; onViewCreated then
 * selects currentTab, which is always 0 here. TabPagerAdapter keeps the page fragments and their
 * titles in parallel lists in the order they are added.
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

public class OneArtistsTabFragment extends AttachFragment {
    private ViewPager viewPager;
    private int artistId;
    private int currentTab = 0;

    /**
     * 创建实例
     *
     * @param artistid 艺术家ID
     */
    public static OneArtistsTabFragment newInstance(int artistid) {
        // The id goes in the arguments Bundle so it survives the framework recreating this
        // fragment.
        OneArtistsTabFragment fragment = new OneArtistsTabFragment();
        Bundle args = new Bundle();
        args.putInt("artistid", artistid);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 初始化viewpager
     */
    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the two pages belong to this fragment, not to the
        // hosting activity.
        TabPagerAdapter adapter = new TabPagerAdapter(getChildFragmentManager());
        // Add order fixes the tab order: index 0 is "单曲", index 1 is "专辑".
        adapter.addFragment(OneArtistsUnitStoryFragment.newInstance(artistId), "单曲");
        adapter.addFragment(OneArtistsSeriesStoryFragment.newInstance(artistId), "专辑");
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = null;
        if (getArguments() != null) {
            // Without arguments artistId stays 0 and both pages are created with 0.
            artistId = getArguments().getInt("artistid");
        }
        rootView = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Linked before the adapter exists; by default TabLayout listens for the adapter being set
        // and then builds its tabs from the page titles.
        tabLayout.setupWithViewPager(viewPager);
        if (viewPager != null) {
            setupViewPager(viewPager);
            // A limit of 1 keeps one page on each side alive, so with two pages both exist at
            // once; the series page still waits for its visibility hint before loading.
            viewPager.setOffscreenPageLimit(1);
        }
        return rootView;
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
        // Selected again after the view exists; currentTab is never changed here, so the first tab
        // shows.
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    //TAB控件adapter
    class TabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Indexes match titles, so position n's fragment and title are added together in
         * addFragment.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager supportFragmentManager) {
            // The one-argument constructor keeps the behaviour that calls setUserVisibleHint on
            // pages, which the series page relies on to start loading.
            super(supportFragmentManager);
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance built in setupViewPager rather than making a new one for each
            // request.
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
