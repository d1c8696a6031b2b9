package com.elmevia.baselib.ui;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Creates an item decoration for adding spacing to a grid layout.
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration
{
    /**
     * The spacing set for the decoration
     */
    private final int spacing;

    /**
     * Constructor.
     *
     * @param spacing The spacing for the objects.
     */
    public GridSpacingItemDecoration(int spacing)
    {
        this.spacing = spacing;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // The cast requires the RecyclerView to use a GridLayoutManager.
        GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

        int totalItemCount = layoutManager.getItemCount();
        // With 10 items and 3 spans, mod is 1 and only position 9 counts as the last row. With 9
        // items, mod is 0 and positions 6 to 8 do.
        int mod = totalItemCount % layoutManager.getSpanCount();

        int childPosition = parent.getChildAdapterPosition(view);

        // Decorates vertical grid item.
        if (layoutManager.getOrientation() == OrientationHelper.VERTICAL) {

            // Sets bottom spacing for the bottom row.
            if (mod == 0 && childPosition > totalItemCount - layoutManager.getSpanCount() - 1) {
                outRect.bottom = spacing; // item is in the bottom row
            }
            else if (mod != 0 && childPosition > totalItemCount - mod - 1) {
                outRect.bottom = spacing; // item is in the bottom row
            }

            // Sets right spacing for the last column.
            if ((childPosition + 1) % layoutManager.getSpanCount() == 0) {
                outRect.right = spacing; // item is in the last column
            }

            // Every item gets top and left spacing, and edge items also get right or bottom, so
            // outer edges match the inner gaps.
            outRect.top = spacing;
            outRect.left = spacing;
        }
        else {

            // Sets the right spacing for the last column.
            if (mod == 0 && childPosition > totalItemCount - layoutManager.getSpanCount() - 1)
                outRect.right = spacing;
            else {
                if (mod != 0 && childPosition > totalItemCount - mod - 1) {
                    outRect.right = spacing;
                }
            }

            // Sets bottom spacing for the last row.
            if ((childPosition + 1) % layoutManager.getSpanCount() == 0) {

                // Item is in the last row
                outRect.bottom = spacing;
            }

            outRect.top = spacing;
            outRect.left = spacing;
        }
    }
}
