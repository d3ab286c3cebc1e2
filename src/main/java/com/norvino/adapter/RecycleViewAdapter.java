/*
 * Shows one page of a string list, with page numbered from 1 and pageSize rows per page. Both the
 * item count and the bound index come from the same page offset of (page - 1) * pageSize into the
 * full list.
 */
package com.norvino.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;

import java.util.List;

public class RecycleViewAdapter extends RecyclerView.Adapter {

    private List<String> items;

    private int page;
    private int pageSize;

    public RecycleViewAdapter(List<String> items, int page, int pageSize) {
        this.items = items;
        this.page = page;
        this.pageSize = pageSize;
    }


    /**
     * A full page is shown while more items lie beyond it; otherwise only the remainder. With 25
     * items and pageSize 10, page 2 gives 10 (25 > 20), and page 3 gives 25 - 20 = 5 (25 > 30 is
     * false). With exactly 20 items, page 2 gives 20 - 10 = 10.
     */
    @Override
    public int getItemCount() {
        int size;
        if (items.size() > (pageSize * 1 * (page)))
            size = pageSize * 1;
        else size = items.size() - (pageSize * 1 * (page - 1));

        return size;
    }

    /**
     * Adds the page offset, so on page 3 with pageSize 10 position 0 shows items.get(20).
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((PageViewHolder) holder).titleView.setText(items.get(position + (page - 1) * pageSize));

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_class_item, parent, false);
        PageViewHolder pvh = new PageViewHolder(rootView);
        return pvh;

    }

    class PageViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;


        public PageViewHolder(View rootView) {
            super(rootView);
            titleView = (TextView) rootView.findViewById(R.id.class_title);
        }


    }
}
