/*
 * Shows and edits the signed-in user's notification settings: two switches and three radio groups
 * of three buttons each. onFirstTime binds the views. loadData sets them from the cached Member
 * and then attaches the listeners. Each later change posts one field to update_member and replaces
 * the cached Member with the server's reply. Radio positions 0, 1 and 2 map to stored values 0, 1
 * and 15, and the switches send 0 when off and 15 when on. The lastChecked indices record which
 * button in each group is bold, so the next selection can un-bold it.
 */
package com.elmenia.main.my_profile.settings.inner;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONObject;

public class NotificationsFragment extends BaseFragment {

    private Toolbar toolbar;
    private Switch newFollowerSwitch, nearbyWantTrySwitch;
    private RadioGroup likesRadioGroup, commentsRadioGroup, wantTryRadioGroup;
    private TextView tvToolbarTitle;
    private Member member;
    private int userId;
    private Handler handler;
    /**
     * Child index of the bold button in each group, or -1 when none is bold. getUserPrefs seeds
     * them and each group listener updates its own.
     */
    private int lastCheckedLike = -1, lastCheckedComment = -1, lastCheckedWantTry = -1;


    @Override
    protected void loadData() {
        // Runs before the switch and radio-group listeners are attached, so the setChecked() and
        // check() calls in getUserPrefs send no requests.
        getUserPrefs();
        setListeners();
        likesRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Bolds the newly checked button and resets the previous one by its stored index,
                // then records the new index. Position maps to value, so picking the third button
                // sends enable_like_notif=15.
                RadioButton radioButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
                if (lastCheckedLike != -1)
                    ((RadioButton) group.getChildAt(lastCheckedLike)).setTypeface(Typeface.DEFAULT);
                lastCheckedLike = group.indexOfChild(radioButton);

                switch (group.indexOfChild(radioButton)) {
                    case 0:
                        changeNotificationsParam("enable_like_notif", 0);
                        break;
                    case 1:
                        changeNotificationsParam("enable_like_notif", 1);
                        break;
                    case 2:
                        changeNotificationsParam("enable_like_notif", 15);
                        break;
                }

            }
        });

        wantTryRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same bold and un-bold bookkeeping as the likes group, tracked in
                // lastCheckedWantTry and sent as enable_want_notif.
                int id = group.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) group.findViewById(id);
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
                if (lastCheckedWantTry != -1)
                    ((RadioButton) group.getChildAt(lastCheckedWantTry)).setTypeface(Typeface.DEFAULT);
                lastCheckedWantTry = group.indexOfChild(radioButton);
                Log.d("TAG", "id: " + id);
                Log.d("TAG", "lastWantTry: " + lastCheckedWantTry);
                switch (group.indexOfChild(radioButton)) {
                    case 0:
                        changeNotificationsParam("enable_want_notif", 0);
                        break;
                    case 1:
                        changeNotificationsParam("enable_want_notif", 1);
                        break;
                    case 2:
                        changeNotificationsParam("enable_want_notif", 15);
                        break;
                }
            }
        });

        commentsRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Same pattern again, tracked in lastCheckedComment and sent as
                // enable_comment_notif.
                RadioButton radioButton = (RadioButton) group.findViewById(group.getCheckedRadioButtonId());
                radioButton.setTypeface(Typeface.DEFAULT_BOLD);
                if (lastCheckedComment != -1)
                    ((RadioButton) group.getChildAt(lastCheckedComment)).setTypeface(Typeface.DEFAULT);
                lastCheckedComment = group.indexOfChild(radioButton);
                Log.d("TAG", "lastComment: " + lastCheckedComment);
                switch (group.indexOfChild(radioButton)) {
                    case 0:
                        changeNotificationsParam("enable_comment_notif", 0);
                        break;
                    case 1:
                        changeNotificationsParam("enable_comment_notif", 1);
                        break;
                    case 2:
                        changeNotificationsParam("enable_comment_notif", 15);
                        break;
                }
            }
        });
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications_settings, container, false);
        findViews(view);
        return view;
    }


    private void getUserPrefs() {
        // Any non-zero follower or nearby value turns its switch on, not only 15.
        member = Member.getCurrentMember();

        if (member.getEnable_follower_notif() == 0) {
            newFollowerSwitch.setChecked(false);
        } else {
            newFollowerSwitch.setChecked(true);
        }

        if (member.getEnable_nearby_notif() == 0) {

            nearbyWantTrySwitch.setChecked(false);
        } else {

            nearbyWantTrySwitch.setChecked(true);
        }

        // check() takes the child's view ID while lastCheckedLike stores the child index. A value
        // other than 0, 1 or 15 leaves the group unchecked and the index at -1, so nothing is bold
        // until the user picks a button.
        switch (member.getEnable_like_notif()) {
            case 0:
                likesRadioGroup.check(likesRadioGroup.getChildAt(0).getId());
                ((RadioButton) likesRadioGroup.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedLike = 0;
                break;
            case 1:
                likesRadioGroup.check(likesRadioGroup.getChildAt(1).getId());
                ((RadioButton) likesRadioGroup.getChildAt(1)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedLike = 1;
                break;
            case 15:
                likesRadioGroup.check(likesRadioGroup.getChildAt(2).getId());
                ((RadioButton) likesRadioGroup.getChildAt(2)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedLike = 2;

                break;
        }

        // Same mapping for the want-to-try group: 0, 1 and 15 select children 0, 1 and 2.
        switch (member.getEnable_want_notif()) {
            case 0:
                wantTryRadioGroup.check(wantTryRadioGroup.getChildAt(0).getId());
                ((RadioButton) wantTryRadioGroup.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedWantTry = 0;
                break;
            case 1:
                wantTryRadioGroup.check(wantTryRadioGroup.getChildAt(1).getId());
                ((RadioButton) wantTryRadioGroup.getChildAt(1)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedWantTry = 1;

                break;
            case 15:
                wantTryRadioGroup.check(wantTryRadioGroup.getChildAt(2).getId());
                ((RadioButton) wantTryRadioGroup.getChildAt(2)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedWantTry = 2;

                break;
        }

        // Same mapping for the comments group. Any other value again leaves it unchecked.
        switch (member.getEnable_comment_notif()) {
            case 0:
                commentsRadioGroup.check(commentsRadioGroup.getChildAt(0).getId());
                ((RadioButton) commentsRadioGroup.getChildAt(0)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedComment = 0;
                break;
            case 1:
                commentsRadioGroup.check(commentsRadioGroup.getChildAt(1).getId());
                ((RadioButton) commentsRadioGroup.getChildAt(1)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedComment = 1;
                break;
            case 15:
                commentsRadioGroup.check(commentsRadioGroup.getChildAt(2).getId());
                ((RadioButton) commentsRadioGroup.getChildAt(2)).setTypeface(Typeface.DEFAULT_BOLD);
                lastCheckedComment = 2;
                break;

        }
    }


    private void findViews(View view) {
        toolbar = view.findViewById(R.id.toolbar);
        // The title is cleared before the toolbar becomes the action bar. Its back-arrow listener
        // is attached later in setListeners.
        toolbar.setTitle("");
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        newFollowerSwitch = view.findViewById(R.id.newFollowerSwitch);
        nearbyWantTrySwitch = view.findViewById(R.id.nearbyWantTrySwitch);
        likesRadioGroup = view.findViewById(R.id.likesRadioGroup);
        commentsRadioGroup = view.findViewById(R.id.commentsRadioGroup);
        wantTryRadioGroup = view.findViewById(R.id.wantTryRadioGroup);

    }

    /**
     * Handles the toolbar and the two switches only. The radio-group listeners are attached in
     * loadData right after this call.
     */
    private void setListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        // On sends 15 and off sends 0. Unlike the radio groups, a switch never sends 1.
        newFollowerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeNotificationsParam("enable_follower_notif", 15);
                } else {
                    changeNotificationsParam("enable_follower_notif", 0);
                }
            }
        });

        nearbyWantTrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeNotificationsParam("enable_nearby_notif", 15);
                } else {
                    changeNotificationsParam("enable_nearby_notif", 0);
                }
            }
        });


    }

    /**
     * Sends one parameter per call, with the cookie. On success, Gson parses the whole response
     * into a Member and Member.updateCurrentMember stores it, so the cached settings follow the
     * server's reply. On failure only a log line is written, and the switch or radio stays as the
     * user left it.
     */
    private void changeNotificationsParam(String param, int change) {
        new WNDhttpRequest.Builder(context, "update_member", HttpMethod.POST)
                .addParams(param, change)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject responseObject, Handler serverHandler) {
                        Log.d("TAG", "notification update sent to wind n dine server!");
                        Member.updateCurrentMember(new Gson().fromJson(responseObject.toString(), Member.class));
                    }

                    @Override
                    public void onFailure(JSONObject errorObject) {
                        Log.d("TAG", "error while sending notification to wine n dine server");
                    }

                });
    }
}
