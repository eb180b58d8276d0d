/*
 * Displays a web page inside the app: onFirstTime reads the URL from the "web" argument, loads it
 * in a WebView with JavaScript on, and the back icon closes the fragment.
 */
package com.elmenia.main.globals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;

public class WebViewFragment extends BaseFragment {
    private ImageView iv_back;
    private WebView webView;

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, root, false);

        // Arguments with a "web" string must be set before the view is built; getArguments() is
        // not checked for null here.
        String url = getArguments().getString("web");

        webView = (WebView) view.findViewById(R.id.webView);
        webView.loadUrl(url);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps followed links inside this WebView rather than handing
        // them to an external browser.
        webView.setWebViewClient(new WebViewClient());

        iv_back = (ImageView) view.findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        return view;
    }
}
