/*
 * Shows the play history as two tabbed pages, audio history and video history, in a ViewPager
 * linked to a TabLayout. onCreateView fills a TabPagerAdapter with both page fragments, and
 * onViewCreated then selects currentPage, which stays 0.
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

public class MyPlayHistoryTabFragment extends AttachFragment {
    private ViewPager viewPager;
    private int currentPage = 0;


    private void setupPages(ViewPager paramViewPager) {
        // The child fragment manager makes the page fragments children of this fragment.
        TabPagerAdapter localTabPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
		localTabPagerAdapter.addFragment(new MyPlayHistoryUnitStoryFragment(), "听戏");
		localTabPagerAdapter.addFragment(new MyPlayHistoryVideoFragment(), "看戏");
        paramViewPager.setAdapter(localTabPagerAdapter);
        paramViewPager.setCurrentItem(0);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_net_tab, container, false);
        viewPager = ((ViewPager) rootView.findViewById(R.id.viewpager));
		((TabLayout) rootView.findViewById(R.id.tabs)).setupWithViewPager(viewPager);

        if (viewPager != null) {
            setupPages(viewPager);
            // With only two pages, a limit of 1 keeps both pages alive.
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
		viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * fragments and titles are parallel lists, so the item at position i uses title i. addFragment
	 * must be called before the adapter is set on the pager.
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
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}
	}

}
