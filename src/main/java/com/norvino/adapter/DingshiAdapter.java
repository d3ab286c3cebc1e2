/*
 * Shows DingshiItem entries as rows and marks the entry whose value matches
 * MusicPlayerService.getStopPlayMode() with orange text and a visible close icon. The mode is read
 * again on every bind, so calling notifyDataSetChanged after changing it moves the mark. Each row
 * stores its position as a String tag, and the adapter itself handles row clicks and passes that
 * String to an optional OnItemClickListener.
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

import com.norvino.R;
import com.norvino.service.MusicPlayerService;

import java.util.List;

public class DingshiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private OnItemClickListener listener = null;
    /**
     * Public, so callers can read or replace the entries directly; getItemCount and binding always
     * use whatever list is here.
     */
    public List<DingshiItem>     items;
    private Context              context;
    private long                 startTime;
    private long                 endTime;

    /**
     * Only the list and context are kept from the arguments.
     */
    public DingshiAdapter(Context context, List<DingshiItem> musicList, long songDurationMillis, long millisUntilFinished) {
        this.items = musicList;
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
        viewHolder.titleView.setText(numberItems.getTitle());
        // Compared with each item's getValue, so item values must use the same numbering as the
        // stop-play mode.
        int timingId = MusicPlayerService.getStopPlayMode();
        if (numberItems.getValue() == timingId) {
            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.orange_dark));
            // Both branches set color and icon visibility, so a recycled row sheds an earlier
            // mark.
            viewHolder.closeIcon.setVisibility(View.VISIBLE);
        } else {

            viewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.avatar_background));
            viewHolder.closeIcon.setVisibility(View.GONE);
        }
        // Position is stored as text; for the third row the listener receives "2" and must parse
        // it to index items.
        viewHolder.itemView.setTag(position + "");
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The cast matches the String tag set in onBindViewHolder.
            listener.onItemClick(v, (String) v.getTag());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, String pos);

    }

    public class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView  titleView;
        ImageView closeIcon;

        ListItemViewHolder(View view) {
            super(view);

            closeIcon = (ImageView) view.findViewById(R.id.timing_closed_selected);
            titleView = (TextView) view.findViewById(R.id.pop_list_item);

        }


    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false so RecyclerView attaches the row itself while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_unit_dingshi_item, parent, false);
        RecyclerView.ViewHolder vh = new ListItemViewHolder(v);
        v.setOnClickListener(this);
        return vh;
    }


}
