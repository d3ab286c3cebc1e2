/*
 * Lists FontSizeItem choices and marks the one whose value equals the font size stored in
 * SettingsManager, using orange text and a visible check icon. The stored size is read on every
 * bind, so a notifyDataSetChanged after saving a new size moves the mark. Rows reuse the same item
 * layout as DingshiAdapter, and clicks pass the row position as a String tag to an optional
 * OnItemClickListener.
 */
package com.norvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvino.MainApplication;
import com.norvino.R;
import com.norvino.util.SettingsManager;

import java.util.List;

public class FontSizeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private OnItemClickListener listener = null;
    /**
     * Public, so callers can swap or edit the entries; the item count and binding always use this
     * list.
     */
    public List<FontSizeItem>   items;
    private Context             context;

    public FontSizeAdapter(Context context, List<FontSizeItem> items) {
        this.items = items;
        this.context = context;
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        FontSizeItem numberItems = items.get(position);
        ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
        viewHolder.titleView.setText(numberItems.getTitle());
        // Read through the application context, so it does not depend on the context passed to the
        // constructor.
        float mFontSize = SettingsManager.getInstance(MainApplication.appContext).getFontSize();
        // Compared with ==, so the mark appears only when an item's value exactly equals the
        // stored float, for example 1.0 against 1.0.
        if (numberItems.getValue() == mFontSize) {
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.orange_dark));
            viewHolder.checkIcon.setVisibility(View.VISIBLE);
        } else {

            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.avatar_background));
            viewHolder.checkIcon.setVisibility(View.GONE);
        }
        // Position as text, so the second row reports "1"; listeners must parse it back to an int.
        viewHolder.itemView.setTag(position + "");
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(v, (String) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String pos);

    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView  titleView;
        ImageView checkIcon;

        ListItemViewHolder(View view) {
            super(view);

            // Uses the same view ids as DingshiAdapter because both inflate
            // fragment_unit_dingshi_item.
            checkIcon = (ImageView) view.findViewById(R.id.timing_closed_selected);
            titleView = (TextView) view.findViewById(R.id.pop_list_item);

        }

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Shares the item layout with DingshiAdapter; attachToRoot is false so RecyclerView
        // attaches the row.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_unit_dingshi_item, parent, false);
        RecyclerView.ViewHolder vh = new ListItemViewHolder(v);
        v.setOnClickListener(this);
        return vh;
    }

}
