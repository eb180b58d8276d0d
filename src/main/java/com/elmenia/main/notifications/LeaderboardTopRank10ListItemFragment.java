/*
 * Builds one notification row announcing a 10th place on a city leaderboard. onFirstTime looks up
 * the views, wires the avatar tap and computes timeOfAction from the create date. It then loads
 * the requestor's picture with Picasso, sets the sentence and applies styled links. On tab 0 the
 * sentence is addressed to "You"; on other tabs it starts with the requestor's username.
 */
package com.elmenia.main.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseNotificationFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LeaderboardTopRank10ListItemFragment extends BaseNotificationFragment {
    private CircleImageView ivUserProfile;
    private TextView tvText;
    private String timeOfAction;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        // Reuses the follow-member row layout, using only its image and text views.
        view = inflater.inflate(R.layout.list_item_follow_member, container, false);

        findViews(view);
        setListeners();
        // Runs before the sentence is built, because timeOfAction is appended to it and becomes
        // the text of the time link.
        getTimeOfAction();

        Picasso.with(context)
                .load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder)
                .into(ivUserProfile);

        String text;
        // Other tabs read "<requestor> just cracked 10th place on the <city> Leaderboard <time>".
        // The city name comes from the action's leaderboard.
        if (selectedTab == 0)
            text = "You just cracked 10th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;
        else
            text = action.getRequstor().getUsername() + " just cracked 10th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;

        tvText.setText(text);

        // LinkBuilder styles only text that appears in tvText, and the tab 0 sentence has no
        // username. This link therefore takes effect on the other tabs.
        Link userLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        // Styles "<city> Leaderboard", and a tap opens the requestor's profile.
        Link postLink = new Link(action.getLeaderboard().getCity().getName() + " Leaderboard")
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        Link timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                    }
                });

        // The links are applied to the text already set on tvText, so setText must come first.
        LinkBuilder.on(tvText)
                .addLink(userLink)
                .addLink(postLink)
                .addLink(timeLink)
                .build();

        return view;
    }

    private void findViews(View view) {
        ivUserProfile = (CircleImageView) view.findViewById(R.id.ivUserProfile);
        tvText = (TextView) view.findViewById(R.id.tvText);
    }

    private void setListeners() {
        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
            }
        });
    }

    /**
     * Joins characters 0 to 9 and 11 to 18 of create_date and parses them as yyyy-MM-dd HH:mm:ss
     * in the device's default time zone. Anything past position 18 is ignored, and a string under
     * 19 characters makes substring throw. The epoch milliseconds go to Methods.getTimeAgo, and a
     * parse failure leaves timeOfAction unassigned.
     */
    private void getTimeOfAction() {
        String dateString = action.getCreate_date();
        String date = dateString.substring(0, 10);
        String time = dateString.substring(11, 19);

        String dateAndTime = date + " " + time;

        Date date1 = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date1 = simpleDateFormat.parse(dateAndTime);
            timeOfAction = Methods.getTimeAgo(date1.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }


    }
}
