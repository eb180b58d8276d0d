/*
 * Builds one notification row saying a user reached fifth place on a city leaderboard. onFirstTime
 * binds the views and the avatar click, then computes the relative time before any text, because
 * both sentences and timeLink read timeOfAction. It loads the requestor's avatar, sets the
 * sentence on tvText, and lets LinkBuilder style the username, the leaderboard phrase and the time
 * inside it. action, selectedTab and context come from BaseNotificationFragment.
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

public class LeaderboardTopRank5ListItemFragment extends BaseNotificationFragment {


    //Variables
    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Relative-time label from Methods.getTimeAgo; null until getTimeOfAction parses the creation
     * date.
     */
    private String timeOfAction;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.list_item_follow_member, container, false);
        findViews(v);
        setListeners();
        getTimeOfAction();

        Picasso.with(context)
                .load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(ivUserProfile);


        String text;
        // Tab 0 uses second-person wording and leaves the username out, so requestorLink has
        // nothing to match there; any other tab starts with the requestor's username.
        if (selectedTab == 0){


            text = "You just cracked 5th place on the "+action.getLeaderboard().getCity().getName()+ " Leaderboard " + timeOfAction;


        }
        else {



            text = action.getRequstor().getUsername()+ " just cracked 5th place on the "+action.getLeaderboard().getCity().getName()+ " Leaderboard " + timeOfAction;
        }

        // Set before LinkBuilder.on(tvText), which styles matches in whatever text the view
        // already holds.
        tvText.setText(text);
        Link requestorLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()),true,true,false);
                    }
                });

        // Its string equals the "<city> Leaderboard" phrase written into both sentences; the click
        // handler is empty, so it only recolours that phrase.
        Link restaurantLink = new Link(action.getLeaderboard().getCity().getName() + " Leaderboard")
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {
                    }
                });

        Link timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {

                    }
                });

        LinkBuilder.on(tvText)
                .addLink(requestorLink)
                .addLink(restaurantLink)
                .addLink(timeLink)
                .build();



        return v;
    }

    private void findViews(View v){

        ivUserProfile = (CircleImageView) v.findViewById(R.id.ivUserProfile);
        tvText = (TextView) v.findViewById(R.id.tvText);
    }

    private void setListeners(){

        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()),true,true,false);
            }
        });
    }

    private void getTimeOfAction(){

        String creationDate = action.getCreate_date();
        // Reads fixed positions: 0-9 as the date and 11-18 as the time, skipping whatever sits at
        // index 10; fewer than 19 characters throws StringIndexOutOfBoundsException.
        String date = creationDate.substring(0,10);
        String time = creationDate.substring(11,19);

        // No zone is set, so the text is read in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = format.parse(date + " " + time);
            timeOfAction = Methods.getTimeAgo(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
