/*
 * Shows an external restaurant profile page in a WebView for the id passed to getInstance, and
 * puts the page's address in the toolbar title. The back icon closes the fragment. loadData does
 * nothing, because the page starts loading in onFirstTime.
 */
package com.elmenia.main.reservations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;

public class OpenTableFragment extends BaseFragment {

    private static final String OPEN_TABLE_ID = "open_table_id";
    private WebView webView;
    private int openTableId;
    private TextView tvToolbarTitle;
    private ImageView ivBack;

    /**
     * The id travels in the arguments bundle under OPEN_TABLE_ID and is read back in onFirstTime.
     */
    public static BaseFragment getInstance(int open_table_id) {
        Bundle args = new Bundle();
        args.putInt(OPEN_TABLE_ID, open_table_id);
        BaseFragment fragment = new OpenTableFragment();
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_table_open, container,
                false);
        findViews(v);
        setListeners();
        openTableId = getArguments().getInt(OPEN_TABLE_ID);
        // The address is the profile path followed by the id and a fixed suffix; id 42 gives
        // ".../profile/42,16780".
        String url = "https://www.opentable.com/restaurant/profile/"+openTableId+",16780";
        tvToolbarTitle.setText(url);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        // A plain WebViewClient keeps pages that the site navigates to inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        return v;
    }

    private void findViews(View view) {
        webView = (WebView) view.findViewById(R.id.webView);
        tvToolbarTitle = (TextView) view.findViewById(R.id.tvToolbarTitle);
        ivBack = (ImageView) view.findViewById(R.id.ivBack);
    }

    private void setListeners(){
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });
    }

}
