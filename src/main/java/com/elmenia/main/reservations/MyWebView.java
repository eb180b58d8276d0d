package com.elmenia.main.reservations;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView for pages shown inside a dialog (resy_login_dialog): it reports itself as a text
 * editor, so the soft keyboard opens for the page's input fields.
 */
public class MyWebView extends WebView {

    public MyWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }
}
