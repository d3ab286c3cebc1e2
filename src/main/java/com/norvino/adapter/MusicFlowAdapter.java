/*
 * Binds DingshiItem entries to rows that each show an image, a title, a description and an
 * optional go-to arrow. An item's value is used as the image resource id, and its goto text fills
 * the description. Each row holds its position as a String tag, and the adapter's own click
 * handler passes it to an optional OnItemClickListener.
 */
package com.norvino.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.info.MusicInfo;
import com.norvino.util.StringUtils;

import java.util.List;

public class MusicFlowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private OnItemClickListener listener = null;
    /**
     * Public list read directly by getItemCount and onBindViewHolder, so changes must be followed
     * by a notify call.
     */
    public List<DingshiItem> items;
    private Context context;
    private MusicInfo musicInfo;

    public MusicFlowAdapter(Context context, List<DingshiItem> items, MusicInfo musicInfo) {
        this.items = items;
        this.musicInfo = musicInfo;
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

        DingshiItem numberItems = items.get(position);
        ListItemViewHolder viewHolder = (ListItemViewHolder) holder;
        // The item's value is passed to setImageResource, so here it must be a drawable resource
        // id rather than a plain number.
        viewHolder.coverImage.setImageResource(numberItems.getValue());
        viewHolder.titleView.setText(StringUtils.nullToEmpty(numberItems.getTitle()));
        // The marker text "no_goto_img" hides the arrow and clears the description, so a recycled
        // row drops its earlier one.
        if (StringUtils.nullToEmpty(numberItems.getGotoText()).equals("no_goto_img")) {
            viewHolder.goToIcon.setVisibility(View.GONE);
            viewHolder.descView.setText("");
        } else {
            // Both branches set arrow visibility and description text, so recycled rows are fully
            // reset.
            viewHolder.goToIcon.setVisibility(View.VISIBLE);
            viewHolder.descView.setText(StringUtils.nullToEmpty(numberItems.getGotoText()));
        }

        // Position is kept as text; the fourth row reports "3".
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

        ImageView coverImage;
        TextView titleView;
        TextView descView;
        ImageView goToIcon;

        ListItemViewHolder(View view) {
            super(view);

            coverImage = (ImageView) view.findViewById(R.id.pop_list_view);
            titleView = (TextView) view.findViewById(R.id.pop_list_item);
            descView = (TextView) view.findViewById(R.id.pop_list_item_desc);
            goToIcon = (ImageView) view.findViewById(R.id.go_to);

        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false; RecyclerView adds the row and the parent's layout
        // params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.music_flow_layout, parent, false);
        RecyclerView.ViewHolder vh = new ListItemViewHolder(v);
        v.setOnClickListener(this);
        return vh;
    }


}
