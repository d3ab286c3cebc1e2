/*
 * Binds a list of StoryTag entries to text rows and highlights the one row whose id equals the
 * selectedId given at construction. It uses red text and a selected background for that row and
 * grey text on a transparent background for the others. Each row carries its position as a tag,
 * and the adapter's own click handler forwards that position to an optional OnItemClickListener.
 */
package com.norvino.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.json.StoryTag;

import java.util.List;

public class AllClassAdapter extends RecyclerView.Adapter<AllClassAdapter.ViewHolder> implements View.OnClickListener {
    private List<StoryTag> tags;
    /**
     * Compared with StoryTag.getId, not with a list position; it is set only in the constructor,
     * so clicks alone never move the highlight.
     */
    private int selectedId;
    private Context context;

    public AllClassAdapter(Context context, List<StoryTag> tags, int selectedId) {
        this.tags = tags;
        this.selectedId = selectedId;
        this.context = context;
    }


    private OnItemClickListener listener = null;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StoryTag musicTypeInfo = tags.get(position);

        holder.titleView.setText(musicTypeInfo.getName());
        // Re-tagged on every bind because holders are recycled; onClick reads this Integer to
        // report which row was tapped.
        holder.itemView.setTag(position);
        if (musicTypeInfo.getId() == selectedId) {
            holder.titleView.setTextColor(Color.RED);

            // Both branches set text color and background, so a recycled row never keeps the
            // previous row's highlight.
            holder.titleView.setBackgroundResource(R.drawable.story_class_selected);
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(context, R.color.material_grey_850));
            holder.titleView.setBackgroundResource(R.color.transparent);

        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.all_class_item, parent, false);
        // One adapter instance serves as the click handler for every row, and the tag tells the
        // rows apart.
        v.setOnClickListener(this);

        ViewHolder item = new ViewHolder(v);
        return item;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return tags.size();
    }

    @Override
    public void onClick(View view) {


        // The tag is the Integer stored during binding. All rows are rebound before the listener
        // runs, so a listener that changes data sees a fresh redraw request.
        int position = (Integer) view.getTag();
        notifyDataSetChanged();

        if (listener != null) {
            listener.onItemClick(view, position);
        }

    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;


        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.class_title);

        }

    }
}
