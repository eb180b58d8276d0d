package com.elmenia.util.custom_views.lists;

import android.support.v7.widget.RecyclerView;

import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;

/**
 * A sticky-header grid that tells its listener when a scroll brings the last item into view
 * (BOTTOM) or the first one (TOP). Each edge is reported once per arrival, so a page loaded on
 * BOTTOM is asked for once.
 */
public class EdgeDetectionStickyHeadeGridLayoutManager extends StickyHeaderGridLayoutManager {

    private final EdgeDetectionListener listener;
    private boolean atTop, atBottom;

    public EdgeDetectionStickyHeadeGridLayoutManager(int spanCount, EdgeDetectionListener listener) {
        super(spanCount);
        this.listener = listener;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        boolean top = findFirstVisibleItemPosition() == 0;
        boolean bottom = findLastVisibleItemPosition() == getItemCount() - 1;
        if (dy > 0 && bottom && !atBottom) {
            listener.handleEdge(EdgeDetectionListener.BOTTOM);
        } else if (dy < 0 && top && !atTop) {
            listener.handleEdge(EdgeDetectionListener.TOP);
        }
        atTop = top;
        atBottom = bottom;
        return scrolled;
    }
}
