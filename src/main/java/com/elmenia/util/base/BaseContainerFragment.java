/*
 * Hosts a list of child fragments switched by a TabLayout and shows one at a time in the frame its
 * subclass names. The first onCreateView builds the list, links each child back to this container,
 * inflates the layout and wires tab selection. Later calls reuse the cached view and show the last
 * visible child again. Subclasses fill fragments, frameLayoutId and tabLayout through the three
 * abstract setters, and the host must be MainActivity.
 */
package com.elmenia.util.base;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmenia.R;
import com.elmenia.main.MainActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseContainerFragment extends BaseFragment{
    private boolean firstTime;
    protected int frameLayoutId;
    protected TabLayout tabLayout;
    private int visibleFragmentIndex;
    protected List<BaseFragment> fragments = new ArrayList<>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This private flag hides BaseFragment's own. super.onViewCreated checks that one, which
        // this class never sets, so loadData runs once, here.
        if (firstTime) {
            loadData();
            firstTime = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            firstTime = true;
            if (getArguments() != null) {
                if (getArguments().getBoolean(CLOSE_DRAWER, false)) {
                    ((MainActivity) context).closeDrawer();
                }
            }
            setFragments();
            for (int i = 0; i < fragments.size(); i++) {
                fragments.get(i).setContainer(this);
            }
            view = onFirstTime(inflater, container, savedInstanceState);
            // The frame id and tab layout must be set before the listener is added and the first
            // child is shown, because both are read right after.
            setFrameLayoutId();
            setTabLayout(view);
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    changeInnerFragment(tab.getPosition(), true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    changeInnerFragment(tab.getPosition(), true);
                }
            });
            // visibleFragmentIndex starts at 0, so the first tab's child is shown first, without
            // animation.
            changeInnerFragment(visibleFragmentIndex, false);
        } else {
            changeInnerFragment(visibleFragmentIndex, false);
            onOtherTime(view);
            if (reopenDrawer) {
                ((MainActivity) context).openDrawer();
                reopenDrawer = false;
            }
        }

        ((MainActivity) context).changeBottomTabsVisibility(!((getArguments() != null && (getArguments() == null || !getArguments().getBoolean(DISPLAY_BOTTOM_TABS, true)))));
        return view;
    }

    protected abstract void setFragments();

    protected abstract void setFrameLayoutId();

    protected abstract void setTabLayout(View view);

    private void changeInnerFragment(int index, boolean animated) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (animated) {
            // Direction is compared against the old index before it is overwritten. Going from 0
            // to 2 slides in from the right, going from 2 to 1 slides in from the left, and
            // reselecting the same tab uses the left pair.
            fragmentTransaction.setCustomAnimations(index > visibleFragmentIndex ? R.animator.slide_in_from_right : R.animator.slide_in_from_left, index > visibleFragmentIndex ? R.animator.slide_out_to_left : R.animator.slide_out_to_right);
        }
        visibleFragmentIndex = index;
        fragmentTransaction.replace(frameLayoutId, fragments.get(index));
        fragmentTransaction.commit();
    }

    /**
     * Shows any fragment without updating visibleFragmentIndex, so a recreated view returns to the
     * indexed child.
     */
    public void changeInnerFragment(BaseFragment fragment, boolean animated) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        if (animated)
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
        fragmentTransaction.replace(frameLayoutId, fragment);
        fragmentTransaction.commit();
    }

    public List<BaseFragment> getFragments() {
        return fragments;
    }
}
