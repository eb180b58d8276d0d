/*
 * Renders one notification row saying a user started following a list. onFirstTime loads the
 * requestor's avatar, then writes "your list" on tab 0 and the member's list on other tabs. Spans
 * make the requestor's username open their profile and the member's username open a profile, and
 * they grey the time. getTimeOfAction must run first, since the sentence and the time span both
 * use timeOfAction.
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

public class FollowListListItemFragment extends BaseNotificationFragment {


    private CircleImageView ivUserProfile;
    private TextView tvText;
    private String timeOfAction;
    /**
     * Sentence shown in tvText; each Link string must occur in it to take effect.
     */
    private String text;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_follow_member, container, false);

        findViews(view);
        setListeners();

        getTimeOfAction();

        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);

        text = action.getRequstor().getUsername() + " started following ";
        // Tab 0 reads "<user> started following your list <time>". Other tabs add the member, e.g.
        // "A started following B's list <time>".
        if (selectedTab == 0) {
            text += "your list " + timeOfAction;
        } else {
            text += action.getMember().getUsername() + "'s list " + timeOfAction;
        }
        tvText.setText(text);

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

        // The span text is the member's username, but a tap opens the profile of the first list's
        // creator from action.getLists(). That list must exist when tapped, because get(0) throws
        // on an empty list.
        Link link2 = new Link(action.getMember().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getLists().get(0).getMember().getId()), true, true, false);
                    }
                });


        // Only recolours the time text; its handler is empty.
        Link link3 = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0) // ghost highlighting for text
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });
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
     * Takes the date from characters 0–9 and the time from 11–18 and parses them in the default
     * time zone. getTimeAgo turns the result into a relative string. Input under 19 characters
     * throws. A ParseException is printed and leaves timeOfAction null.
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
