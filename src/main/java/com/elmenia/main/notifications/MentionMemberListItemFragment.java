/*
 * Builds one notification row for a mention, listing who mentioned whom with links to their
 * profiles. onFirstTime binds views, computes timeOfAction and loads the requestor's avatar. It
 * then stores the start of the sentence in text and the requestor and time links in fields, so
 * addFollowees can extend them. Tab 0 finishes the sentence with "you in a comment"; any other tab
 * hands off to addFollowees, which appends the mentioned members and rebuilds the links.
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

public class MentionMemberListItemFragment extends BaseNotificationFragment {

    /**
     * Relative label from getTimeOfAction; it ends each finished sentence and is the string
     * timeLink styles.
     */
    private String timeOfAction;

    //Views
    private CircleImageView ivUserProfile;
    private TextView tvText;

    /**
     * Kept as fields, not locals, because addFollowees adds both to its own LinkBuilder call.
     */
    private Link timeLink, requestorLink;
    /**
     * Grows in two steps: onFirstTime sets "<requestor> mentioned" and the chosen branch appends
     * the rest.
     */
    private String text;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View v = inflater.inflate(R.layout.list_item_follow_member, container, false);
        findViews(v);
        setListeners();
        // Must run before timeLink is built, since the link's string is timeOfAction at
        // construction time.
        getTimeOfAction();

        Picasso.with(context)
                .load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(ivUserProfile);

         text = action.getRequstor().getUsername()+" mentioned";

        // This interim text stays on screen when addFollowees matches no case, that is with zero
        // members. The row then shows "<requestor> mentioned" with no time and
        // no links.
        tvText.setText(text);
         // Clicking the username opens the requestor's profile; the same link is reused by every
         // branch that rebuilds the links.
         requestorLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {

                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()),true,true,false);

                    }
                });


         // Its click handler is empty, so it only colours the time grey.
         timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String s) {

                    }
                });
        // Tab 0 example: "<requestor> mentioned you in a comment <time>", linked on the username
        // and the time.
        if (selectedTab == 0){

            text = text + " you in a comment " + timeOfAction;
            tvText.setText(text);
            LinkBuilder.on(tvText)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();
        }
        else {

            // Other tabs replace the interim text only when addFollowees finds one or more
            // members.
            addFollowees();
        }
        return v;
    }

    /**
     * Appends the mentioned members to text and links each one that is named. One member gives "A
     * mentioned B <time>". Two give "A mentioned B and C <time>". Three or more give "A mentioned B, C
     * and N more users <time>", N being total - 2. Zero leaves text and tvText as onFirstTime set them.
     */
    private void addFollowees(){

        // Member count selects the branch, and member 0 and member 1 are read only after their
        // count is checked, so a short list never reaches get with a missing index.
        int total = action.getMembers().size();
        if (total == 1){

            text = text + " " + action.getMembers().get(0).getUsername() +" "+ timeOfAction;

            // Each member link opens the profile of the member at that fixed index, looked up
            // again when clicked.
            final Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String s) {

                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                        }
                    });

            tvText.setText(text);
            // setText comes first because LinkBuilder searches the text the view currently holds
            // for each link's string.
            LinkBuilder.on(tvText)
                    .addLink(user1Link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();
        }
        else if(total == 2){

            text = text + " " + action.getMembers().get(0).getUsername()+ " and " + action.getMembers().get(1).getUsername() +" "+ timeOfAction;

            final Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String s) {

                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                        }
                    });

            // Same styling as user1Link; clicking opens the second member's profile.
            Link user2Link = new Link(action.getMembers().get(1).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String s) {

                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()),true,true,false);

                        }
                    });

            tvText.setText(text);
            LinkBuilder.on(tvText)
                    .addLink(user1Link)
                    .addLink(user2Link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();

        }
        else if (total >= 3){

            // Only the first two members are named and linked. The rest are counted as total - 2.
            text = text + " " + action.getMembers().get(0).getUsername()+", " + action.getMembers().get(1).getUsername() + " and " +(total - 2)+" more users "+ timeOfAction;
            // Example: 5 members give "<requestor> mentioned B, C and 3 more users <time>", with 3
            // = 5 - 2.
            final Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String s) {

                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                        }
                    });

            Link user2Link = new Link(action.getMembers().get(1).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String s) {

                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()),true,true,false);

                        }
                    });
            // The four links style separate parts of the one sentence; the count and "more users"
            // stay plain.
            tvText.setText(text);
            LinkBuilder.on(tvText)
                    .addLink(user1Link)
                    .addLink(user2Link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();


        }
    }

    /**
     * The mention row reuses the follow-member layout, which supplies ivUserProfile and tvText.
     */
    private void findViews(View v){

        ivUserProfile = (CircleImageView) v.findViewById(R.id.ivUserProfile);
        tvText = (TextView) v.findViewById(R.id.tvText);
    }

    /**
     * The avatar always opens the requestor's profile, whatever the tab or member count.
     */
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
        // Takes characters 0-9 as the date and 11-18 as the time, skipping index 10; shorter
        // strings throw StringIndexOutOfBoundsException.
        String date = creationDate.substring(0,10);
        String time = creationDate.substring(11,19);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The parse uses the device's default time zone; on ParseException only the trace
            // prints and timeOfAction keeps its prior value.
            Date d = format.parse(date + " " + time);
            timeOfAction = Methods.getTimeAgo(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }




}
