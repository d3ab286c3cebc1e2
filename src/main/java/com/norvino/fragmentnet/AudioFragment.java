/*
 * Hosts two swipeable tabs, DanquFragment at page 0 and SeriesFragment at page 1, under a search
 * bar that opens SearchActivity when the network is up. Tab taps and page swipes both call
 * resetTabColors and then highlight one tab, and the indicator follows the pager's scroll offset.
 * onCreateView must run initViews before setupTabs, because setupTabs sets the adapter on the
 * pager that initViews looks up.
 */
package com.norvino.fragmentnet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.norvino.R;
import com.norvino.activity.SearchActivity;
import com.norvino.adapter.StoryTabAdapter;
import com.norvino.fragment.AttachFragment;
import com.norvino.net.NetworkUtils;
import com.norvino.widget.SafeClickListener;
import com.norvino.widget.ViewPagerIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * 主页音频化模块 Fragment
 *
 */

public class AudioFragment extends AttachFragment implements View.OnClickListener{

    private ViewPager viewPager;
    private ViewPagerIndicator indicator;
    private StoryTabAdapter tabAdapter;
    private TextView danquTab,seriesTab;
    /**
     * Pages of the pager in index order, rebuilt by setupTabs.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private LinearLayout searchLayout;


    /**
     * 构建tabs
     */
    private void setupTabs() {

        // The order in which fragments are added sets the page indices: 0 is the danqu tab and 1
        // is the series tab. onPageSelected and onClick both depend on this order. A view built
        // again starts the list afresh, so it keeps two pages.
        fragments.clear();
        DanquFragment danquFragment = new DanquFragment();
        fragments.add(danquFragment);

        SeriesFragment seriesFragment = new SeriesFragment();
        fragments.add(seriesFragment);

        // Uses the child fragment manager, so the tab fragments are nested in this fragment.
        tabAdapter = new StoryTabAdapter(getChildFragmentManager(),fragments);
        viewPager.setAdapter(tabAdapter);

    }

    /**
     * Public no-argument constructor for framework re-creation.
     */
    public AudioFragment(){}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment system attaches the returned view.
        View pageView = View.inflate(getActivity(), R.layout.fragment_audio, null);
        initViews(pageView);
        setupTabs();

        return pageView;
    }

    private void initViews(View pageView) {

        searchLayout = (LinearLayout) pageView.findViewById(R.id.search_layout);
        searchLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Without network a toast is shown and the search screen is not opened.
                if (!NetworkUtils.isNetworkAvailable(activity)){
                    Toast.makeText(activity, "无网络，请检查手机能否上网", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(getActivity(),SearchActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_no_anim);
            }
        });

        viewPager = (ViewPager) pageView.findViewById(R.id.frag_vp);
        // A limit of 4 is more than the two pages, so both stay alive when off screen.
        viewPager.setOffscreenPageLimit(4);
        indicator = (ViewPagerIndicator) pageView.findViewById(R.id.indicator);

        danquTab = (TextView) pageView.findViewById(R.id.danqu_tv);
        seriesTab = (TextView) pageView.findViewById(R.id.series_tv);

        // Page 0 is shown first, so the danqu tab starts highlighted.
        danquTab.setTextColor(ContextCompat.getColor(activity,R.color.indicator_text_color));
        danquTab.setOnClickListener(this);
        seriesTab.setOnClickListener(this);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Passes the page and fractional offset so the indicator moves with the swipe.
                indicator.scroll(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // Both tabs turn black first, then the selected one gets the highlight color; a
                // position other than 0 or 1 would leave both black.
                resetTabColors();

                switch (position){
                    case 0:
                        danquTab.setTextColor(ContextCompat.getColor(activity,R.color.indicator_text_color));
                        break;
                    case 1:
                        seriesTab.setTextColor(ContextCompat.getColor(activity,R.color.indicator_text_color));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * 重置tabs的颜色
     */
    private void resetTabColors() {
        // Color of a tab that is not selected.
        danquTab.setTextColor(Color.parseColor("#000000"));
        seriesTab.setTextColor(Color.parseColor("#000000"));
    }

    //设置点击tab
    @Override
    public void onClick(View view) {
        // Highlights the tapped tab at once; when the page actually changes, onPageSelected then
        // sets the same colors again.
        resetTabColors();
        switch (view.getId()){
            case R.id.danqu_tv:
                danquTab.setTextColor(ContextCompat.getColor(activity,R.color.indicator_text_color));
                viewPager.setCurrentItem(0);
                break;
            case R.id.series_tv:
                seriesTab.setTextColor(ContextCompat.getColor(activity,R.color.indicator_text_color));
                       viewPager.setCurrentItem(1);
                break;
        }
    }

}
