/*
 * GridView that, when its layout height is wrap_content, is measured with a very large AT_MOST
 * height so all of its rows are laid out. Any other height measures normally.
 */
package com.elmenia.util.custom_views.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size Integer.MAX_VALUE >> 2 is used because MeasureSpec keeps the mode in its top 2
        // bits, so the size has to fit in the remaining 30.
        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            // Let the grid grow as tall as its content so it doesn't scroll
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
