/*
 * Renders one notification row for an Action in which the requestor published a list. The row
 * shows the requestor's picture and a sentence naming the requestor, the first list in the action
 * and how long ago it happened. LinkBuilder turns the username and list name into tappable spans
 * that open the requestor's profile or the list screen; the time text is colored but does nothing
 * when tapped. getTimeOfAction() runs before the sentence is built because the sentence and the
 * time link both use timeOfAction.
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
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseNotificationFragment;
import com.elmenia.util.models.RestaurantsList;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PublishListListItemFragment extends BaseNotificationFragment {

    // views
    private CircleImageView ivUserProfile;
    private TextView tvText;

    /**
     * Both are filled in onFirstTime; text is the full sentence inside which the links' strings
     * are looked up.
     */
    private String timeOfAction, text;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate layout
        View view = inflater.inflate(R.layout.list_item_follow_member, container, false);

        // references
        findViews(view);

        // listeners
        setListeners();

        // time of action
        getTimeOfAction();

        // user image
        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);

        // Only the first list of the action is named, so action.getLists() must hold at least one
        // list.
        text = action.getRequstor().getUsername() + " posted a new list called " +
                action.getLists().get(0).getName() + " " + timeOfAction;
        tvText.setText(text);

        Link link_name = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        // Tapping the list name opens ResturantsListFragment for that list; the creator id it
        // passes is the action's member, not the requestor.
        Link link_of_later = new Link(action.getLists().get(0).getName())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        // load list fragment
                        ResturantsListFragment rlf = new ResturantsListFragment();

                        // pass data
                        Bundle bundle = new Bundle();
                        bundle.putInt("list_id", action.getLists().get(0).getId());
                        bundle.putInt("list_creator_id", action.getMember().getId());
                        bundle.putInt("list_status", action.getLists().get(0).getStatus());
                        bundle.putString("list_name", action.getLists().get(0).getName());
                        rlf.setArguments(bundle);

                        changeFragment(rlf, true, true, false);
                    }
                });

        Link link_time = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                    }
                });

        // LinkBuilder finds each link's string inside tvText's current text and applies its color
        // and click handling there, so the text must be set first.
        LinkBuilder.on(tvText)
                .addLink(link_name)
                .addLink(link_of_later)
                .addLink(link_time)
                .build();

        // return view
        return view;
    }

    private void findViews(View view) {
        ivUserProfile = (CircleImageView) view.findViewById(R.id.ivUserProfile);
        tvText = (TextView) view.findViewById(R.id.tvText);
    }

    private void setListeners() {
        // user image click listener
        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
            }
        });
    }

    /**
     * Takes characters 0 to 9 of create_date as the date and 11 to 18 as the time, ignoring
     * whatever sits at index 10 and anything after the seconds; the string must be at least 19
     * characters long. The pattern has no time zone, so parsing uses the device's default zone
     * before Methods.getTimeAgo turns the millisecond value into relative text.
     */
    private void getTimeOfAction() {
        // get time of action tring from server
        String timeOfActionString = action.getCreate_date();
        String date = timeOfActionString.substring(0, 10);
        String time = timeOfActionString.substring(11, 19);

        // parse date and time of action
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date date1 = format.parse(date + " " + time);
            long actionDate = date1.getTime();

            // time of action
            timeOfAction = Methods.getTimeAgo(actionDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }
}
