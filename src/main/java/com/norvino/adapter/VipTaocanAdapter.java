/*
 * RecyclerView adapter over a fixed array of VIP plans. Each row shows a title and a whole-yuan
 * price. A row is marked selected when its amount equals selectedAmount exactly. Clicks report
 * only the adapter position, so the listener has to update the selection and refresh the list.
 */
package com.norvino.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvino.R;
import com.norvino.info.VipTaocanEnum;

/**
 * VIP套餐列表，选中金额相同的一项高亮
 */
public class VipTaocanAdapter extends RecyclerView.Adapter<VipTaocanAdapter.TaocanViewHolder> {

    private final Activity activity;
    private final VipTaocanEnum[] taocans;
    /**
     * Compared with == against each plan's amount, so it should come from a plan's own getAmount
     * value for a row to match.
     */
    private double selectedAmount;
    private OnItemClickListener listener;

    public VipTaocanAdapter(Activity activity, VipTaocanEnum[] taocans, double selectedAmount) {
        this.activity = activity;
        this.taocans = taocans;
        this.selectedAmount = selectedAmount;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only stores the amount. Rows change their highlight only after the caller notifies the
     * adapter, for example with notifyDataSetChanged.
     */
    public void setSelectedAmount(double selectedAmount) {
        this.selectedAmount = selectedAmount;
    }

    @Override
    public int getItemCount() {
        return taocans.length;
    }

    @Override
    public TaocanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(R.layout.vip_taocan_item, parent, false);
        return new TaocanViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TaocanViewHolder holder, int position) {
        VipTaocanEnum taocan = taocans[position];
        holder.titleView.setText(taocan.getTitle());
        // The int cast drops the fraction, so 19.9 shows as "¥ 19".
        holder.amountView.setText("¥ " + (int) taocan.getAmount());
        // Exact double comparison: 30.0 matches a 30.0 plan but not one at 29.99.
        holder.itemView.setSelected(taocan.getAmount() == selectedAmount);
    }

    class TaocanViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView amountView;

        TaocanViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.taocan_title);
            amountView = (TextView) view.findViewById(R.id.taocan_amount);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time rather than captured at bind time, so the position stays
                    // correct after items move.
                    int position = getAdapterPosition();
                    // getAdapterPosition returns -1 (NO_POSITION) while the holder is detached or
                    // its data is pending, so such clicks are dropped.
                    if (listener != null && position > -1) {
                        listener.onItemClick(position);
                    }
                }
            });
        }
    }
}
