/*
 * Builds one notification row saying a user reached 30th place on a city leaderboard: it loads the
 * requestor's avatar and writes a sentence whose username, leaderboard name and relative time
 * become styled links. onFirstTime finds the views, wires the avatar click and computes
 * timeOfAction before building the sentence, since the text and the time link both use it. The
 * avatar, the username and the leaderboard name all open the requestor's profile, and the time
 * link has no action.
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

public class LeaderboardTopRank30ListItemFragment extends BaseNotificationFragment {

    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Time-ago text for the action's creation date, assigned in getTimeOfAction; if parsing fails
     * it stays null and appears as the word null in the sentence.
     */
    private String timeOfAction;


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the follow-member item layout, which has to define the ivUserProfile and tvText
        // ids.
        View root = inflater.inflate(R.layout.list_item_follow_member, container, false);
        findViews(root);
        // Order matters: ivUserProfile is only non-null after findViews.
        setListeners();
        // Computed first because the sentence and timeLink are built from timeOfAction.
        getTimeOfAction();
        //Set user profile picture
        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);
        String text = "";
        // Tab 0 speaks to the reader as "You"; other tabs name the requestor, which is the only
        // case where the username text exists for usernameLink.
        if (selectedTab ==0){
            text = "You just cracked 30th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;
        }else{
            text = action.getRequstor().getUsername() + " just cracked 30th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;
        }
        // LinkBuilder styles matches in the text already set, so setText must come first.
        tvText.setText(text);
        Link usernameLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0.0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        // Matches the city name followed by " Leaderboard" in the sentence; a tap opens the
        // requestor's profile, the same screen as the avatar.
        Link lbLink = new Link(action.getLeaderboard().getCity().getName() + " Leaderboard")
                .setUnderlined(false)
                .setHighlightAlpha(0.0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });
        // Dark grey and inert, so the time reads as secondary information.
        Link timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0.0f)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                    }
                });
        LinkBuilder.on(tvText)
                .addLink(usernameLink)
                .addLink(lbLink)
                .addLink(timeLink)
                .build();
        return root;
    }


    private void findViews(View root) {
        ivUserProfile = root.findViewById(R.id.ivUserProfile);
        tvText = root.findViewById(R.id.tvText);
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
     * Writes its result into timeOfAction instead of returning it.
     */
    private void getTimeOfAction() {
        //Get date from action
        String date = action.getCreate_date();
        // Index 0 to 9 is kept as the date and 11 to 18 as the time, which skips index 10 and
        // anything after the seconds; yyyy-MM-ddTHH:mm:ss.SSS turns into yyyy-MM-dd HH:mm:ss.
        // Strings shorter than 19 characters throw StringIndexOutOfBoundsException, which is not
        // caught.
        String datePart = date.substring(0, 10);
        String timePart = date.substring(11, 19);
        // The format has no zone set, so it parses in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        datePart = datePart + " " + timePart;
        Date convertedDate = null;
        try {
            convertedDate = sdf.parse(datePart);
            timeOfAction = Methods.getTimeAgo(convertedDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
