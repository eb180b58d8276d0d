/*
 * Builds one notification row reporting the rank a user finished with last week on a city
 * leaderboard. onFirstTime binds the views and avatar click, computes timeOfAction before any text
 * is composed, and loads the requestor's avatar with Picasso. It then sets the sentence and lets
 * LinkBuilder style the username, the city and the time within it. Clicks on the avatar, the
 * username and the city all open the requestor's profile.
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

public class LeaderboardYouFinishedLastWeekListItemFragment extends BaseNotificationFragment {


    //Variables
    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Filled by getTimeAgo from the parsed creation date; appended to the sentence and reused as
     * timeLink's string.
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
        // The rank is followed by a literal "th": with rank 7, tab 0 reads "You finished 7th last
        // week in <city> <time>", and any other tab reads "<username> 7th last week in <city>
        // <time>".
        if (selectedTab == 0){


            text = "You finished "+action.getLeaderboard().getRank()+"th last week in " +action.getLeaderboard().getCity().getName()+ " " + timeOfAction;


        }
        else {



            text = action.getRequstor().getUsername()+ " " +action.getLeaderboard().getRank()+"th last week in " + action.getLeaderboard().getCity().getName()+ " " + timeOfAction;
        }

        tvText.setText(text);
        // In the tab-0 sentence the username does not appear, so this link styles nothing there.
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

        // Matches the bare city name, and clicking it opens the requestor's profile just as the
        // avatar does.
        Link restaurantLink = new Link(action.getLeaderboard().getCity().getName())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()),true,true,false);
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

        // Runs after setText, because each link is located by searching the text tvText holds at
        // that moment.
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
        // The date is the first ten characters and the time is characters 11 to 18, with index 10
        // skipped; the string must hold at least 19 characters.
        String date = creationDate.substring(0,10);
        String time = creationDate.substring(11,19);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = format.parse(date + " " + time);
            // Date.getTime gives epoch milliseconds, which is what getTimeAgo receives.
            timeOfAction = Methods.getTimeAgo(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }
}
