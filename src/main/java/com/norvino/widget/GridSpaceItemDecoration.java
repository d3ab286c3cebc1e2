/*
 * Spaces GridLayoutManager cells so each column keeps the same visible width. Every cell takes a
 * computed share of the column gap on its left and right, and every cell that does not span the
 * full row gets rowSpacing below it.
 */
package com.norvino.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 网格间距：列间距均分到每一列，行间距加在每行下方
 */
public class GridSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spanCount;
    private final int columnSpacing;
    private final int rowSpacing;

    public GridSpaceItemDecoration(int spanCount, int columnSpacing, int rowSpacing) {
        this.spanCount = spanCount;
        this.columnSpacing = columnSpacing;
        this.rowSpacing = rowSpacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Items spanning every column keep zero offsets, with no bottom spacing either.
        if (params.getSpanSize() == spanCount) {
            return;
        }
        int column = params.getSpanIndex();
        // For 3 columns and 30 px, column 0 gets 0 left and 20 right, column 1 gets 10 and 10, and
        // column 2 gets 20 and 0. Each cell loses 20 px, and every gap between neighbours adds up
        // to 30.
        outRect.left = column * columnSpacing / spanCount;
        outRect.right = columnSpacing - (column + 1) * columnSpacing / spanCount;
        outRect.bottom = rowSpacing;
    }
}
