/*
 * A placeholder screen on BaseFragment: its view factory returns null and its data load does
 * nothing, so it shows no content of its own.
 */
package com.elmenia.main.globals.restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.util.base.BaseFragment;

public class FriendsFragment extends BaseFragment {

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }


    @Override
    protected void loadData() {

    }
}
