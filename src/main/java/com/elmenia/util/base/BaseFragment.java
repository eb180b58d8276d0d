/*
 * Keeps its inflated view across onCreateView calls, so a fragment that was replaced and later
 * shown again reuses its layout. onFirstTime builds the view once and loadData runs once after it;
 * later returns run onOtherTime and may reopen the drawer. Navigation and back presses go through
 * the host, which is treated as MainActivity or else as CreatePostActivity.
 */
package com.elmenia.util.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.main.MainActivity;
import com.elmenia.main.camera.CreatePostActivity;

public abstract class BaseFragment extends Fragment {
    public static final String CLOSE_DRAWER = "close_drawer";
    protected static final String DISPLAY_BOTTOM_TABS = "display_bottom_tabs";
    protected View view;
    protected Context context;
    protected boolean reopenDrawer, firstTime;
    private BaseContainerFragment container;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null cached view means first creation. If onFirstTime returns null, every later call
        // is treated as the first again.
        if (view == null) {
            firstTime = true;
            if (getArguments() != null)
                if (getArguments().getBoolean(CLOSE_DRAWER, false))
                    if (context instanceof MainActivity)
                        ((MainActivity) context).closeDrawer();
            view = onFirstTime(inflater, container, savedInstanceState);
        } else {
            onOtherTime(view);
            if (reopenDrawer) {
                if (context instanceof MainActivity)
                    ((MainActivity) context).openDrawer();
                reopenDrawer = false;
            }
        }
        // Tabs are shown unless the arguments set DISPLAY_BOTTOM_TABS to false, so a fragment
        // without arguments shows them.
        if (context instanceof MainActivity) {
            ((MainActivity) context).changeBottomTabsVisibility(
                    (getArguments() == null || (getArguments() != null && getArguments().getBoolean(DISPLAY_BOTTOM_TABS, true)))
            );
        }

        return view;
    }

    protected abstract void loadData();

    protected abstract View onFirstTime(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    protected void onOtherTime(View view) {
    }

    /**
     * Returns the context stored in onAttach, which is null before attachment and is never cleared
     * here.
     */
    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (firstTime) {
            loadData();
            firstTime = false;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Both onAttach overloads store the host, so the field is set whichever one the platform
     * calls.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    public void changeFragment(BaseFragment fragment, boolean addToBackStack, boolean displayBottomTabs, boolean closeDrawer) {
        // For MainActivity the flags are first written into the fragment's arguments; the other
        // host receives them as call parameters.
        if (context instanceof MainActivity)
            ((MainActivity) context).changeFragment(fixFragment(fragment, displayBottomTabs, closeDrawer), addToBackStack);
        else
            ((CreatePostActivity) context).changeFragment(fragment, true, addToBackStack, closeDrawer);
    }

    private BaseFragment fixFragment(BaseFragment fragment, boolean displayBottomTabs, boolean closeDrawer) {
        // Existing arguments are kept and only these two keys are overwritten, so data the caller
        // already put in the bundle survives.
        Bundle args = fragment.getArguments();
        if (args == null)
            args = new Bundle();
        args.putBoolean(DISPLAY_BOTTOM_TABS, displayBottomTabs);
        args.putBoolean(CLOSE_DRAWER, closeDrawer);
        fragment.setArguments(args);
        return fragment;
    }

    public void setReopenDrawer() {
        // Consumed by the next onCreateView that reuses the cached view, which opens the drawer
        // once and clears the flag.
        reopenDrawer = true;
    }

    public void closeFragment() {
        if (context instanceof MainActivity)
            ((MainActivity) context).onBackPressed();
        else
            ((CreatePostActivity) context).onBackPressed();
    }

    public void setContainer(BaseContainerFragment container) {
        this.container = container;
    }

    public BaseContainerFragment getContainer() {
        return container;
    }
}
