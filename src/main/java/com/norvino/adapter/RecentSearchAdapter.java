/*
 * Lists recent search keywords read from SearchHistoryStore and reports the tapped keyword through
 * a StringCallback. The list is loaded once in the constructor and reloaded only by clearHistory,
 * which calls removeSearch with null, re-reads the store and rebinds. Each ItemHolder is its own
 * click handler and looks up its keyword by its current adapter position in the shared keywords
 * list.
 */
package com.norvino.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.fragmentnet.StringCallback;
import com.norvino.provider.SearchHistoryStore;

import java.util.ArrayList;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecentSearchAdapter.ItemHolder> {


    private Context context;

    private StringCallback listener;

    /**
     * The empty initial list is replaced by the store's list in the constructor; later store
     * changes are not seen until clearHistory reloads it.
     */
    private ArrayList<String> keywords = new ArrayList<String>();

    public RecentSearchAdapter(Activity activity) {
        context = activity;
        keywords = SearchHistoryStore.getInstance(context).getSearches();
    }

    public void clearHistory() {
        SearchHistoryStore.getInstance(context).removeSearch(null);
        // Re-reads the store after removal instead of clearing the local list, so the rows show
        // whatever the store now holds.
        keywords = SearchHistoryStore.getInstance(context).getSearches();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, final int position) {
        holder.titleView.setText(keywords.get(position));
    }

    @Override
    public ItemHolder
    onCreateViewHolder(ViewGroup viewGroup, int i) {
        // With a null root, the item's own layout_ attributes are not applied against any parent.
        View view = LayoutInflater.from(
                viewGroup.getContext()).inflate(
                R.layout.recent_search_item, null);
        return new ItemHolder(view);
    }

    @Override
    public void onViewRecycled(ItemHolder holder) {

    }

    public void setOnSearchListener(StringCallback listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return keywords.size();
    }

    public class ItemHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        TextView titleView;

        public ItemHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.title);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Uses the holder's current adapter position, so the keyword still matches after
                // the list has been reloaded.
                listener.onResult(keywords.get(getAdapterPosition()));
            }
        }
    }
}
