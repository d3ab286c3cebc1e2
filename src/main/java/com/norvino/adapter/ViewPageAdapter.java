/*
 * Pages through a fixed list of already built Views, where each view is its own page key. A view
 * is detached from any earlier parent before it is added, and it is removed again when the pager
 * destroys it. Instead of notifying the pager, notifyDataSetChanged asks each page's RecyclerView
 * adapter to refresh, so every view must be a RecyclerView with an adapter set.
 */
package com.norvino.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 *用于ViewPage的适配器
*/

public class ViewPageAdapter extends PagerAdapter {
    private List<View> views;

    public ViewPageAdapter(List<View> views) {
        this.views = views;
    }

    // 销毁position位置的界面
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Positions past the list are ignored, so a shrunken list does not throw here.
        if (views!=null && position < views.size()) {

            container.removeView(views.get(position));
        }
    }

    // 获得当前界面数
    @Override
    public int getCount() {
        return views.size();
    }

    // 返回每个页面
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (views!=null && position < views.size()) {

            // A View can have only one parent, and addView throws if it already has one, so a view
            // left attached elsewhere is detached first.
            ViewGroup parent = (ViewGroup) views.get(position).getParent();
            if (parent != null) {
                parent.removeView(views.get(position));
            }
            container.addView(views.get(position));
            return views.get(position);
        }else {
        return null;
            }
    }

    // 判断是否由对象生成界面
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity is enough because instantiateItem returns the page View itself as the key.
        return (view == object);
    }

    // 更新每个View的Adapter
    @Override
    public void notifyDataSetChanged() {
        // Does not call super, so the pager is not told that its pages changed; only each page's
        // inner adapter is asked to rebind.
        for (View view : views) {
            ((RecyclerView) view).getAdapter().notifyDataSetChanged();
        }
    }
}
