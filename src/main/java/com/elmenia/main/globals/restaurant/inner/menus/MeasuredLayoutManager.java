/*
 * Lets a RecyclerView whose height is wrap_content be measured against a very large AT_MOST height
 * instead of the given spec, so it grows to fit its content. The view needed for that check is
 * captured when the manager is attached to a window.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;

public class MeasuredLayoutManager extends StickyHeaderGridLayoutManager {
    private RecyclerView recyclerView;

    public MeasuredLayoutManager(int spanCount) {
        super(spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Integer.MAX_VALUE >> 2 is 536870911, which fits in a MeasureSpec's size bits; before
        // attachment recyclerView is null and heightSpec passes through unchanged.
        super.onMeasure(recycler, state, widthSpec,
                recyclerView != null && recyclerView.getLayoutParams() != null
                        && recyclerView.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST)
                        : heightSpec);
    }
}
