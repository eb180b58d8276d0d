/*
 * A RecyclerView that, when its layout height is wrap_content, measures itself with a very large
 * AT_MOST height so it can grow to the full height of its content.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MeasuredRecyclerView extends RecyclerView {
    public MeasuredRecyclerView(Context context) {
        super(context);
    }

    public MeasuredRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Any other height, such as match_parent or a fixed size, keeps the heightSpec given by
        // the parent.
        super.onMeasure(widthSpec,
                getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                        ? View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST)
                        : heightSpec);
    }
}
