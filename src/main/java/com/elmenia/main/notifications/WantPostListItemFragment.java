/*
 * Renders one notification row saying that a user wanted to try one or more dishes. onFirstTime
 * binds the views and turns the action's creation date into relative time text. It then builds the
 * sentence and thumbnails from selectedTab and the number of posts, and finally turns the
 * requestor's name and the time inside that sentence into styled links. Tapping the avatar or the
 * name opens the requestor's profile, and tapping a thumbnail opens UsersFragment for that post.
 * The inherited action, selectedTab and context are read throughout, so they must be set before
 * onFirstTime runs.
 */
package com.elmenia.main.notifications;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseNotificationFragment;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WantPostListItemFragment extends BaseNotificationFragment {


    /**
     * Filled once by findViews; every later step in onFirstTime writes to these views and assumes
     * they were found.
     */
    private  CircleImageView ivUserProfile;
    private TextView tvText;
    private LinearLayout imagesConatiner,imagesConatiner2;
    private ImageView ivPostImage;

    /**
     * Relative time text set by getTimeOfAction; it stays unset if the date fails to parse, yet it
     * is still appended to the sentence and used as a link.
     */
    private String timeOfAction;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_like_post, container, false);

        // findViews must run first because setListeners attaches to ivUserProfile, and
        // getTimeOfAction must run before the sentence is built because it supplies timeOfAction.
        findViews(view);
        setListeners();
        getTimeOfAction();

        // load author image
        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);


        // The sentence always starts with the requestor's username, which the author link at the
        // end searches for in the final text.
        String text = action.getRequstor().getUsername() + " wanted to try ";
         // Tab 0 shows only the first post, even if the action holds more; any other tab names the
         // dish owner or counts the dishes.
         if(selectedTab == 0) {

             text += "your dish " + timeOfAction;

             Glide.with(context).load(validateUrl(action.getPosts().get(0).getThumbnail_url())).into(ivPostImage);

             ivPostImage.setVisibility(View.VISIBLE);
             // Both thumbnail rows are hidden so only the single large image shows.
             imagesConatiner.setVisibility(View.GONE);
             imagesConatiner2.setVisibility(View.GONE);

             tvText.setText(text);


             ivPostImage.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     changeFragment(UsersFragment.getInstance(106, action.getPosts().get(0).getId(), 0), true, true, false);
                 }
             });


         } else {
            // follow fragment
             if (action.getPosts().size() == 1) {
                 // With one post the owner comes from action.getMember(), giving "<requestor>
                 // wanted to try <owner>'s dish " followed by the time text.
                 text += action.getMember().getUsername() + "'s dish " + timeOfAction;

                 Glide.with(context).load(validateUrl(action.getPosts().get(0).getThumbnail_url())).into(ivPostImage);

                 ivPostImage.setVisibility(View.VISIBLE);
                 imagesConatiner.setVisibility(View.GONE);
                 imagesConatiner2.setVisibility(View.GONE);

                 tvText.setText(text);

                 ivPostImage.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         changeFragment(UsersFragment.getInstance(106, action.getPosts().get(0).getId(), 0), true, true, false);
                     }
                 });

             } else {

                 ivPostImage.setVisibility(View.GONE);
                 imagesConatiner.setVisibility(View.VISIBLE);
                 imagesConatiner2.setVisibility(View.VISIBLE);

                 // Both rows are emptied before refilling so they only ever hold this action's
                 // thumbnails.
                 imagesConatiner.removeAllViews();
                 imagesConatiner2.removeAllViews();
                 // For example, 3 posts give "<requestor> wanted to try 3 dishes " plus the time
                 // text.
                 text += action.getPosts().size()+" dishes " + timeOfAction;
                 tvText.setText(text);

                 for (int i=0; i<action.getPosts().size(); i++) {

                     ImageView imageView = new ImageView(context);
                     // Thumbnails are 100 by 100 pixels with 5 pixels on each side, since
                     // LinearLayout.LayoutParams takes raw pixel sizes.
                     LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(100,
                             100);
                     llparams.setMargins(5, 0, 5, 0);
                     imageView.setLayoutParams(llparams);
                     imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                     Glide.with(context).load(validateUrl(action.getPosts().get(i).getThumbnail_url())).into(imageView);

                     // The anonymous listener needs a final copy of the index so that each
                     // thumbnail opens its own post.
                     final int finalI = i;
                     imageView.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View v) {
                             changeFragment(UsersFragment.getInstance(106, action.getPosts().get(finalI).getId(), 0), true, true, false);
                         }
                     });


                     // Indices 0 to 6 fill the first row and the rest go to the second; for
                     // example, 10 posts split into 7 and 3.
                     if (i<=6) {
                         imagesConatiner.addView(imageView);
                     } else {
                         imagesConatiner2.addView(imageView);
                     }

                 }
             }
         }



        // Built after setText because LinkBuilder styles matching text already in tvText; the name
        // link opens the same profile as the avatar.
        Link authorLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        // The time link only recolours the time text, and its click handler does nothing.
        Link timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });


        LinkBuilder.on(tvText)
                .addLink(authorLink)
                .addLink(timeLink)
                .build();


        return view;
    }

    private void findViews(View view) {

        ivUserProfile = view.findViewById(R.id.ivUserProfile);
        tvText = view.findViewById(R.id.tvText);

        imagesConatiner = view.findViewById(R.id.imagesConatiner);
        imagesConatiner2 = view.findViewById(R.id.imagesConatiner2);

        ivPostImage = view.findViewById(R.id.ivPostImage);

    }

    private void setListeners() {

        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);

            }
        });
    }

    private void getTimeOfAction() {

        String originalDate = action.getCreate_date();

        // Needs a date of at least 19 characters shaped like yyyy-MM-ddTHH:mm:ss: characters 0 to
        // 9 are the date, the one at index 10 is skipped whatever it is, and 11 to 18 are the
        // time, which are rejoined with a space.
        String date = originalDate.substring(0,10);
        String time = originalDate.substring(11,19);

        // The pattern has no zone field, so the text is read in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd"+" HH:mm:ss");

        try {
            Date mDate = simpleDateFormat.parse(date + " "+ time);
            long timeInMilliseconds = mDate.getTime();

            timeOfAction = Methods.getTimeAgo(timeInMilliseconds);

        } catch (ParseException e) {
            // On a parse failure the stack trace is printed and timeOfAction keeps its previous
            // value.
            e.printStackTrace();
        }

    }

}
