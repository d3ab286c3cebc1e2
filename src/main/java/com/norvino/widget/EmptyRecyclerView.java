/*
 * Switches visibility between the list and a separate empty view whenever the adapter's item count
 * may have changed. setAdapter moves one shared observer from the old adapter to the new one, and
 * each full change, insertion or removal reruns checkIfEmpty. Nothing is toggled until both an
 * adapter and an empty view are set, and each of those two setters runs an immediate check.
 */
package com.norvino.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 列表为空时显示emptyView；有表头时只剩表头也算空
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;
    private boolean hasHeader;

    /**
     * Reacts to full refreshes, insertions and removals; the other observer callbacks keep their
     * default no-op.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void checkIfEmpty() {
        if (emptyView != null && getAdapter() != null) {
            // With a header, the header row alone counts as empty. A count of 1 with hasHeader
            // shows the empty view, while the same count without a header shows the list.
            boolean empty = getAdapter().getItemCount() <= (hasHeader ? 1 : 0);
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        checkIfEmpty();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        checkIfEmpty();
    }

    public void setHasHeader(boolean hasHeader) {
        // Does not recheck, so call it before setAdapter or setEmptyView for the first check to
        // see it.
        this.hasHeader = hasHeader;
    }
}
