/*
 * Renders one notification row saying a user added restaurants to one of their lists. onFirstTime
 * inflates the row, binds the views, wires the avatar tap and computes the relative time. It then
 * writes the sentence and styles three parts of it: the username opens the requestor's profile,
 * the list name opens that list, and the time is only greyed. The data comes from the inherited
 * action field, and navigation goes through the inherited changeFragment.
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

public class AddRestsToListListItemFragment extends BaseNotificationFragment {


    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Full sentence put in tvText; every Link string below must occur inside it to be styled.
     */
    private String text;
    /**
     * Relative time string from getTimeOfAction; it stays null if the create date fails to parse.
     */
    private String timeOfAction;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_follow_member, container, false);

        findViews(view);
        setListeners();

        // Must run before the sentence is built, since both the sentence and link3 read
        // timeOfAction.
        getTimeOfAction();

        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);
        // Needs at least one entry in action.getLists(), because get(0) throws on an empty list.
        // The count is that collection's size, e.g. 3 entries with the first named Brunch gives
        // "<user> added 3 restaurants to their Brunch list <time>".
        text = action.getRequstor().getUsername() + " added " + action.getLists().size() + " restaurants to their " + action.getLists().get(0).getName() + " list " + timeOfAction;
        tvText.setText(text);

        // Alpha 0 removes the press highlight, so the span only changes colour and takes taps.
        Link link = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        Link link2 = new Link(action.getLists().get(0).getName())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        // Opens the list screen for the first list, passing its id, creator id,
                        // status and name under these argument keys.
                        ResturantsListFragment restaurantListFrag = new ResturantsListFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("list_id", action.getLists().get(0).getId());
                        bundle.putInt("list_creator_id", action.getLists().get(0).getMember().getId());
                        bundle.putInt("list_status", action.getLists().get(0).getStatus());
                        bundle.putString("list_name", action.getLists().get(0).getName());
                        restaurantListFrag.setArguments(bundle);
                        changeFragment(restaurantListFrag, true, true, false);
                    }
                });

        // The time span exists only to grey the time text; its tap handler does nothing.
        Link link3 = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0) // ghost highlighting for text
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });
        // Applies all three spans to the text already set on tvText, so it has to follow setText.
        LinkBuilder.on(tvText)
                .addLink(link)
                .addLink(link2)
                .addLink(link3)
                .build();

        return view;
    }

    private void findViews(View view) {
        this.ivUserProfile = view.findViewById(R.id.ivUserProfile);
        this.tvText = view.findViewById(R.id.tvText);
    }

    private void setListeners() {
        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
            }
        });
    }

    /**
     * Takes characters 0–9 as the date and 11–18 as the time, skipping the separator at index 10
     * and anything after the seconds. It parses them in the default time zone and turns the
     * instant into a relative string. A create date under 19 characters throws from substring. A
     * ParseException is only printed, which leaves timeOfAction null, so the sentence then shows
     * "null".
     */
    private void getTimeOfAction() {
        String createDate = action.getCreate_date();
        String date = createDate.substring(0, 10);
        String time = createDate.substring(11, 19);
        String createDate2 = date + " " + time;
        Date convertedDate = null;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            convertedDate = simpleDateFormat.parse(createDate2);
            timeOfAction = Methods.getTimeAgo(convertedDate.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
