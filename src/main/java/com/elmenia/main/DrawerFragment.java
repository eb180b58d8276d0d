/*
 * Fills the drawer header from the current member and turns each row tap into a fragment handed to
 * MainActivity.changeFragment. showMember is the one place the header is drawn: it runs when the
 * view is made and each time the receiver fires, and it does nothing until both a member and the
 * views exist. The receiver lives from onCreate to onDestroy, longer than the view, which is why
 * showMember checks the views. Each tap builds a fresh arguments bundle from the member as it is
 * at that moment.
 */
package com.elmenia.main;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.drawer.GetFreeSwagFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.my_profile.lists.MyListsFragment;
import com.elmenia.main.my_profile.places.PlacesFragment;
import com.elmenia.main.my_profile.settings.SettingsFragment;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Member;

/**
 * The side drawer of MainActivity: the current member and the rows that open the member's own
 * screens. It redraws on every "update_member" broadcast. None of its screens asks for a
 * permission, so the request code 3 result that MainActivity forwards is left to Fragment's
 * empty default.
 */
public class DrawerFragment extends Fragment {

    private ImageView drawerProfileImage;
    private TextView tvDrawerFullName, tvDrawerUsername;

    /**
     * Registered on the activity in onCreate and removed in onDestroy. The two calls must stay
     * paired, since unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMember();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(receiver, new IntentFilter("update_member"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        drawerProfileImage = (ImageView) view.findViewById(R.id.drawerProfileImage);
        tvDrawerFullName = (TextView) view.findViewById(R.id.tvDrawerFullName);
        tvDrawerUsername = (TextView) view.findViewById(R.id.tvDrawerUsername);
        view.findViewById(R.id.drawerProfileBtn).setOnClickListener(listener);
        view.findViewById(R.id.drawerMyListsBtn).setOnClickListener(listener);
        view.findViewById(R.id.drawerPlacesBtn).setOnClickListener(listener);
        view.findViewById(R.id.drawerWannaTryBtn).setOnClickListener(listener);
        view.findViewById(R.id.drawerSettingsBtn).setOnClickListener(listener);
        view.findViewById(R.id.drawerFreeSwagBtn).setOnClickListener(listener);
        // Draws the header at once from whatever member is already loaded, without waiting for a
        // broadcast.
        showMember();
        return view;
    }

    private void showMember() {
        Member member = Member.getCurrentMember();
        // A broadcast can arrive after onCreate but before onCreateView has found the views, and
        // there may be no member yet; in either case nothing is drawn.
        if (member == null || drawerProfileImage == null)
            return;
        // First and last name are joined by one space, the same form the Settings screen receives
        // as fullName.
        tvDrawerFullName.setText(member.getFirst_name() + " " + member.getLast_name());
        tvDrawerUsername.setText(member.getUsername());
        String imageUrl = member.getImage_url();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            if (!imageUrl.startsWith("http"))
                imageUrl = "http://" + imageUrl;
            GlideApp.with(getActivity()).load(imageUrl).into(drawerProfileImage);
        }
    }

    /**
     * Field initialisers run at construction, so this listener already exists when onCreateView
     * sets it, even though it is declared later.
     */
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Member member = Member.getCurrentMember();
            BaseFragment fragment;
            Bundle args = new Bundle();
            switch (v.getId()) {
                case R.id.drawerProfileBtn:
                    fragment = ProfileFragment.getInstance(member.getId());
                    // Keeps the bundle getInstance built, which holds the member id, so the drawer
                    // flag below is added to it instead of replacing it.
                    args = fragment.getArguments();
                    break;
                case R.id.drawerMyListsBtn:
                    fragment = new MyListsFragment();
                    break;
                case R.id.drawerPlacesBtn:
                    fragment = new PlacesFragment();
                    // The member's restaurant count, passed to the Places screen as "count".
                    args.putInt("count", member.getNum_restaurants());
                    break;
                case R.id.drawerWannaTryBtn:
                    fragment = new WannaTryFragment();
                    break;
                case R.id.drawerSettingsBtn:
                    fragment = new SettingsFragment();
                    args.putString("userName", member.getUsername());
                    args.putString("fullName", member.getFirst_name() + " " + member.getLast_name());
                    args.putString("email", member.getEmail());
                    args.putString("bio", member.getBio());
                    args.putString("phone", member.getPhone());
                    args.putString("phoneCC", member.getPhone_cc());
                    break;
                // Covers drawerFreeSwagBtn and any other id this listener is set on.
                default:
                    fragment = new GetFreeSwagFragment();
                    args.putInt("user_id", member.getId());
                    args.putString("ref_code", member.getReferral_code());
                    break;
            }
            // The screen closes the drawer as it opens; Back from it opens the drawer again.
            args.putBoolean(BaseFragment.CLOSE_DRAWER, true);
            // setArguments replaces any bundle the fragment had; for Profile it is the same bundle
            // it already held.
            fragment.setArguments(args);
            ((MainActivity) getActivity()).changeFragment(fragment, true);
        }
    };
}
