/*
 * Hosts two text pages for one artist in a ViewPager under a TabLayout: an introduction page and a
 * works page. Both are built with the artist id read from this fragment's arguments. onCreateView
 * inflates the shared tab layout, links the tabs and calls setupViewPager; onViewCreated then
 * selects currentTab, which is always 0 here. TxtTabPagerAdapter keeps the page fragments and
 * their titles in parallel lists in the order they are added.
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

public class OneArtistsTabTxtFragment extends AttachFragment {
    private ViewPager viewPager;
    private String subtitle;
    private int artistId;
    private int currentTab = 0;

    /**
     * 创建实例
     *
     * @param artistid 艺术家ID
     */
    public static OneArtistsTabTxtFragment newInstance(int artistid) {
        // The id goes in the arguments Bundle so it survives the framework recreating this
        // fragment.
        OneArtistsTabTxtFragment fragment = new OneArtistsTabTxtFragment();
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
        TxtTabPagerAdapter adapter = new TxtTabPagerAdapter(getChildFragmentManager());
        // Add order fixes the tab order: index 0 is "简介", index 1 is "作品".
        adapter.addFragment(OneArtistsIntroductionFragment.newInstance(artistId), "简介");
        adapter.addFragment(OneArtistsWorksFragment.newInstance(artistId), "作品");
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
            // A limit of 1 keeps the neighbouring page alive, so with two pages both stay created
            // while either is shown.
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
        // Selected again after the view exists; currentTab is never changed here, so the
        // introduction tab shows.
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    //TAB控件adapter
    class TxtTabPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Indexes match titles, so position n's fragment and title are added together in
         * addFragment.
         */
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TxtTabPagerAdapter(FragmentManager supportFragmentManager) {
            // The one-argument constructor keeps the behaviour that calls setUserVisibleHint on
            // the pages as they are shown.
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
