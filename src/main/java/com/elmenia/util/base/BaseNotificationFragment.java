/*
 * Carries an Action and a selected tab index set by its creator, and has no layout of its own
 * since onFirstTime returns null.
 */
package com.elmenia.util.base;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.util.models.Action;

public class BaseNotificationFragment extends BaseFragment {
    protected Action action;
    protected int selectedTab;

    public void setAction(Action action) {
        this.action = action;
    }

    public String validateUrl(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url;
    }

    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return null;
    }
}
