// Stand-in for the topsnackbar library's TSnackbar: a message bar at the top of a view that hides itself.
package com.androidadvance.topsnackbar;

import android.graphics.Color;
import android.support.design.R;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TSnackbar {

    /** How long the bar stays, in milliseconds. */
    public static final int LENGTH_LONG = 3500;

    private final FrameLayout parent;
    private final FrameLayout bar;
    private final int duration;

    private TSnackbar(FrameLayout parent, CharSequence text, int duration) {
        this.parent = parent;
        this.duration = duration;
        bar = new FrameLayout(parent.getContext());
        bar.setBackgroundColor(0xFF323232);
        int padding = Math.round(14 * parent.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, padding, padding, padding);
        TextView textView = new TextView(parent.getContext());
        textView.setId(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setText(text);
        bar.addView(textView);
    }

    /** The bar goes into the nearest FrameLayout that holds the view, or the view itself. */
    public static TSnackbar make(View view, CharSequence text, int duration) {
        while (!(view instanceof FrameLayout)) {
            view = (View) view.getParent();
        }
        return new TSnackbar((FrameLayout) view, text, duration);
    }

    /** The bar has no action button: no caller sets an action, so there is nothing to colour. */
    public TSnackbar setActionTextColor(int color) {
        return this;
    }

    public View getView() {
        return bar;
    }

    public void show() {
        parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                parent.removeView(bar);
            }
        }, duration);
    }
}
