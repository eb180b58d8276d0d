// Stand-in for the sticky-header-grid library's layout manager: a grid where each section header fills a row.
package com.codewaves.stickyheadergrid;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Built on GridLayoutManager, so every header scrolls away with its section, unlike the library's
 * layout manager, which keeps the current section's header pinned at the top while its items
 * scroll.
 */
public class StickyHeaderGridLayoutManager extends GridLayoutManager {

    private StickyHeaderGridAdapter adapter;
    private int headerBottomOverlapMargin;

    /** Lets the row after a header start that many pixels higher, under the header's bottom. */
    private final RecyclerView.ItemDecoration overlap = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);
            if (adapter != null && position != RecyclerView.NO_POSITION && adapter.isHeader(position)) {
                outRect.set(0, 0, 0, -headerBottomOverlapMargin);
                // Drawn above the row it overlaps.
                view.setTranslationZ(1f);
            }
        }
    };

    public StickyHeaderGridLayoutManager(int spanCount) {
        // GridLayoutManager does not use the context.
        super(null, spanCount);
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter != null && adapter.isHeader(position) ? getSpanCount() : 1;
            }
        });
    }

    public void setHeaderBottomOverlapMargin(int margin) {
        headerBottomOverlapMargin = margin;
        requestLayout();
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        setAdapter(view.getAdapter());
        view.addItemDecoration(overlap);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(overlap);
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        setAdapter(newAdapter);
    }

    private void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter instanceof StickyHeaderGridAdapter ? (StickyHeaderGridAdapter) adapter : null;
        getSpanSizeLookup().invalidateSpanIndexCache();
    }
}
