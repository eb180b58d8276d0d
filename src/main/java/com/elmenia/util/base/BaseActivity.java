/*
 * Base activity whose changeFragment overloads replace the contents of R.id.fragment_container in
 * one committed transaction. When asked, they add an unnamed back-stack entry so Back restores the
 * previous fragment.
 */
package com.elmenia.util.base;

import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.elmenia.R;

public abstract class BaseActivity extends AppCompatActivity {
    public void changeFragment(BaseFragment fragment, boolean addToBackStack, boolean displayBottomTabs, boolean closeDrawer) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, fragment).commit();
    }
    /**
     * Does nothing here; subclasses can override it, and openDrawer works the same way.
     */
    public void changeBottomTabsVisibility(boolean visible) {}

    public void changeFragment(BaseFragment fragment, boolean addToBackStack, int enterAnimation, int exitAnimation, boolean closeDrawer) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, fragment).commit();
    }
    public void openDrawer() {}
}
