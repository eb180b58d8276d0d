package com.elmenia.util.custom_views.lists;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Tells the listener once each time a scroll brings the last item (BOTTOM) or the first item
 * (TOP) into view, in either orientation.
 */
public class EdgeDetectionLinearLayoutManager extends LinearLayoutManager {
    private EdgeDetectionListener listener;

    public EdgeDetectionLinearLayoutManager(Context context, EdgeDetectionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int first = findFirstVisibleItemPosition(), last = findLastVisibleItemPosition();
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        detectEdge(this, listener, scrolled, first, last);
        return scrolled;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int first = findFirstVisibleItemPosition(), last = findLastVisibleItemPosition();
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        detectEdge(this, listener, scrolled, first, last);
        return scrolled;
    }

    /**
     * first and last are the visible positions before the scroll; an edge counts when it was not
     * in view before and is after.
     */
    static void detectEdge(LinearLayoutManager manager, EdgeDetectionListener listener, int scrolled,
                           int first, int last) {
        int lastItem = manager.getItemCount() - 1;
        if (scrolled > 0 && last != lastItem && manager.findLastVisibleItemPosition() == lastItem)
            listener.handleEdge(EdgeDetectionListener.BOTTOM);
        else if (scrolled < 0 && first != 0 && manager.findFirstVisibleItemPosition() == 0)
            listener.handleEdge(EdgeDetectionListener.TOP);
    }
}
