/*
 * Builds the feed screen: it inflates the feed layout, hooks the search field and the search,
 * notifications and reservation icons to open other screens through changeFragment, and supplies
 * the base container with a tab layout, a frame id and two child pages. The child pages are a
 * FollowFragment at index 0 and a NearbyFragment at index 1, and getFollowFragment depends on that
 * order. The same tab layout view is looked up twice: once into the inherited tabLayout field and
 * once into feedTabLayout, which is used only for restyling the tab labels.
 */
package com.elmenia.main.feed;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.notifications.new_notifications.NewNotificationsFragment;
import com.elmenia.main.reservations.NewReservationFragment;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;

public class FeedFragment extends BaseContainerFragment {

    /**
     * Broadcast action that FollowFragment registers for; senders put "post_id" and
     * "post_position" int extras so that one row can be refetched.
     */
    public static final String UPDATE_POST = "update_post";

    private ImageView ivSearch;
    private ImageView ivNotifictaions;
    private ImageView ivR;
    private EditText etSearch;

    private TabLayout feedTabLayout;

    @Override
    protected void onOtherTime(View view) {
        Log.d("TAG", "FeedFragment onOtherTime");
    }

    /**
     * Loads nothing itself; the child pages fetch their own data.
     */
    @Override
    protected void loadData() {

    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        findViews(view);
        addListeners();
        // Runs after findViews because it reads feedTabLayout; only tabs that exist at this point
        // get the custom font.
        setTabsFont();
        return view;
    }

    /**
     * Relies on setFragments having added FollowFragment first; callers get it typed as
     * BaseFragment and must cast it to use FollowFragment methods.
     */
    public BaseFragment getFollowFragment()
    {
        return fragments.get(0);
    }

    @Override
    protected void setFragments() {
        fragments.add(new FollowFragment());
        fragments.add(new NearbyFragment());
    }

    private void findViews(View view) {
        feedTabLayout = (TabLayout) view.findViewById(R.id.fragment_feed_tab_layout);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        ivNotifictaions = (ImageView) view.findViewById(R.id.ivNotifictaions);
        ivR = (ImageView) view.findViewById(R.id.ivR);
        ivSearch = (ImageView) view.findViewById(R.id.ivSearch);
    }

    private void setTabsFont() {
        for(int i=0; i < feedTabLayout.getTabCount(); i++) {
            // Each tab gets a centred TextView that copies the tab's existing text and uses the
            // bundled bold font in place of the default label.
            TextView view = new TextView(context);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(Typeface.createFromAsset(context.getAssets(),  "fonts/apercu_bold.ttf"));
            view.setText(feedTabLayout.getTabAt(i).getText());
            feedTabLayout.getTabAt(i).setCustomView(view);
        }
    }

    private void addListeners() {
        View.OnClickListener searchOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchFragment searchFragment = new SearchFragment();
                changeFragment(searchFragment, true, true, false);
            }
        };

        // The text field shares the icon's listener, so tapping the field opens SearchFragment
        // instead of editing in place.
        etSearch.setOnClickListener(searchOnClickListener);

        ivSearch.setOnClickListener(searchOnClickListener);

        ivNotifictaions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewNotificationsFragment fragment = new NewNotificationsFragment();
                changeFragment(fragment, true, true, false);
            }
        });

        ivR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The screen starts on the member's city, when one is known.
               NewReservationFragment fragment = new NewReservationFragment();
               City city = Member.getMemberCity();
               if (city != null) {
                   Bundle args = new Bundle();
                   // Both values are stored as strings, so the reservation screen must read
                   // "city_id" with getString, not getInt.
                   args.putString("city_id", String.valueOf(city.getId()));
                   args.putString("city_name", city.getName());
                   fragment.setArguments(args);
               }
               changeFragment(fragment, true, true, false);
            }
        });
    }

    @Override
    protected void setTabLayout(View view) {
        // Points at the same view as feedTabLayout, which lets the base class and setTabsFont work
        // on one tab strip.
        tabLayout = (TabLayout) view.findViewById(R.id.fragment_feed_tab_layout);
    }

    @Override
    protected void setFrameLayoutId() {
        // Child pages are swapped inside this frame.
        frameLayoutId = R.id.fragment_feed_frame_layout;
    }

}
