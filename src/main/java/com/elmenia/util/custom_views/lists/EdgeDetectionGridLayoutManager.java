/*
 * Applies the same edge detection as EdgeDetectionLinearLayoutManager to a grid. Each scroll
 * records the first and last visible positions, lets GridLayoutManager scroll, then passes the
 * distance scrolled and those earlier positions to detectEdge.
 */
package com.elmenia.util.custom_views.lists;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * The grid form of EdgeDetectionLinearLayoutManager.
 */
public class EdgeDetectionGridLayoutManager extends GridLayoutManager {
    private EdgeDetectionListener listener;

    public EdgeDetectionGridLayoutManager(Context context, int spanCount, EdgeDetectionListener listener) {
        super(context, spanCount);
        this.listener = listener;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // These must be read before the super call: detectEdge compares them with the positions
        // after the scroll to report only a newly reached edge.
        int first = findFirstVisibleItemPosition(), last = findLastVisibleItemPosition();
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        EdgeDetectionLinearLayoutManager.detectEdge(this, listener, scrolled, first, last);
        return scrolled;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int first = findFirstVisibleItemPosition(), last = findLastVisibleItemPosition();
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        EdgeDetectionLinearLayoutManager.detectEdge(this, listener, scrolled, first, last);
        return scrolled;
    }
}
