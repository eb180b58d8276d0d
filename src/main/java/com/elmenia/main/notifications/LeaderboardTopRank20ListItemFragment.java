/*
 * Builds one notification row saying a user reached 20th place on a city leaderboard, with the
 * requestor's avatar and a sentence in which the username, leaderboard name and relative time are
 * styled links. onFirstTime looks up the views, wires the avatar tap, works out timeOfAction and
 * only then writes and styles the sentence, because the text and the time link both depend on it.
 * Tapping the avatar or the username opens the requestor's profile, while tapping the leaderboard
 * name or the time does nothing.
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

public class LeaderboardTopRank20ListItemFragment extends BaseNotificationFragment {

    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Relative time from Methods.getTimeAgo, written by getTimeOfAction; it remains null after a
     * parse failure, which leaves the text ending in null.
     */
    private String timeOfAction;


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The follow-member item layout is reused, so it must provide the ivUserProfile and tvText
        // ids.
        View root = inflater.inflate(R.layout.list_item_follow_member, container, false);
        findViews(root);
        // Depends on findViews having run first, since it attaches its listener to ivUserProfile.
        setListeners();
        // Has to precede the text, which concatenates timeOfAction and also uses it as the time
        // link's text.
        getTimeOfAction();
        //Set user profile picture
        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);
        String text = "";
        // With selectedTab 0 the sentence begins with "You"; otherwise it begins with the
        // requestor's username, which is the only case where usernameLink finds a match.
        if (selectedTab ==0){
            text = "You just cracked 20th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;
        }else{
            text = action.getRequstor().getUsername() + " just cracked 20th place on the " + action.getLeaderboard().getCity().getName() + " Leaderboard " + timeOfAction;
        }
        // Set before LinkBuilder, which styles matches in the text that tvText holds at build
        // time.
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

        // Coloured like the username link, but its listener is empty, so tapping the leaderboard
        // name does nothing.
        Link lbLink = new Link(action.getLeaderboard().getCity().getName() + " Leaderboard")
                .setUnderlined(false)
                .setHighlightAlpha(0.0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                    }
                });
        // The time is shown in dark grey and its empty listener makes it inert.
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
     * Leaves its output in timeOfAction instead of returning it.
     */
    private void getTimeOfAction() {
        //Get date from action
        String date = action.getCreate_date();
        // Slices the date as indexes 0 to 9 and the time as 11 to 18, so a separator at index 10
        // and any fraction or zone after the seconds are dropped; yyyy-MM-ddTHH:mm:ss.SSS becomes
        // yyyy-MM-dd HH:mm:ss. Input under 19 characters throws an uncaught
        // StringIndexOutOfBoundsException.
        String datePart = date.substring(0, 10);
        String timePart = date.substring(11, 19);
        // Without an explicit zone the parsed time is taken as device-local.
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
