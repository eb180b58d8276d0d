/*
 * Builds one notification row for likes on dishes, showing the liker's avatar, a sentence and
 * either one post thumbnail or rows of thumbnails. onFirstTime binds views, computes timeOfAction,
 * then picks a layout: tab 0 and the single-post case show ivPostImage and hide both rows, while
 * the other cases hide ivPostImage and fill the two LinearLayouts. Every thumbnail click opens
 * UsersFragment for that post's id, and the avatar and username open the liker's profile.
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

public class LikePostListItemFragment extends BaseNotificationFragment {


    //Variables
    private String timeOfAction;

    //Views

    private CircleImageView ivUserProfile;
    private ImageView ivPostImage;
    private TextView tvText;

    /**
     * Two thumbnail rows, visible only when a non-zero tab has a post count other than one.
     */
    private LinearLayout imagesConatiner, imagesConatiner2;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.list_item_like_post, container, false);

        findViews(v);
        setListeners();
        // Computed before the branches because each sentence ends with timeOfAction.
        getTimeOfAction();
        Picasso.with(context)
                .load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(ivUserProfile);

        String text = action.getRequstor().getUsername() + " liked ";

        if (selectedTab == 0) {

            text += "your dish " + timeOfAction;
            // Only posts.get(0) is read here, so the list must hold at least one post or get
            // throws IndexOutOfBoundsException.
            Glide.with(context)
                    .load(validateUrl(action.getPosts().get(0).getThumbnail_url()))
                    .into(ivPostImage);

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

            // A size of exactly 1 takes the single-image layout; every other size, zero included,
            // takes the row layout, where zero gives "liked 0 dishes" and two empty rows.
            if (action.getPosts().size() == 1) {

                // The member's username is plain text here: only requestorLink and timeLink are
                // added below.
                text += action.getMember().getUsername() + "'s dish " + timeOfAction;
                Glide.with(context)
                        .load(validateUrl(action.getPosts().get(0).getThumbnail_url()))
                        .into(ivPostImage);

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

                // Clears both rows so they hold only the thumbnails added by this loop.
                imagesConatiner.removeAllViews();
                imagesConatiner2.removeAllViews();

                // With 10 posts the text ends "liked 10 dishes <time>".
                text += action.getPosts().size() + " dishes " + timeOfAction;
                tvText.setText(text);
                for (int i = 0; i < action.getPosts().size(); i++) {

                    final ImageView iv = new ImageView(context);

                    // Sizes are in pixels: 100 by 100 with 5 on each side, so each thumbnail takes
                    // 110 pixels of row width and a full row of seven takes 770.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(100, 100);
                    params.setMargins(5, 0, 5, 0);

                    iv.setLayoutParams(params);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                    Glide.with(context)
                            .load(validateUrl(action.getPosts().get(i).getThumbnail_url()))
                            .into(iv);
                    // A final copy of i, because the anonymous listener can capture only a final
                    // or effectively final local, and it must keep this iteration's post index.
                    final int index = i;
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            changeFragment(UsersFragment.getInstance(106, action.getPosts().get(index).getId(), 0), true, true, false);
                        }
                    });


                    // first seven thumbnails go to the first row, the rest to the second
                    if (i <= 6) {

                        // With 10 posts, indices 0 to 6 land here and 7 to 9 go to the second row,
                        // which has no upper limit.
                        imagesConatiner.addView(iv);
                    } else {

                        imagesConatiner2.addView(iv);
                    }
                }
            }

        }



        // Built for every branch, since each sentence begins with the liker's username.
        Link requestorLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);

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

        // Called after each branch has set tvText's text, so both links find their strings in the
        // final sentence.
        LinkBuilder.on(tvText)
                .addLink(requestorLink)
                .addLink(timeLink)
                .build();

        return v;
    }

    private void getTimeOfAction() {

        String creationDate = action.getCreate_date();
        // Assumes at least 19 characters, with the date in 0-9 and the time in 11-18; index 10 is
        // dropped.
        String date = creationDate.substring(0, 10);
        String time = creationDate.substring(11, 19);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date d = format.parse(date + " " + time);
            timeOfAction = Methods.getTimeAgo(d.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    private void findViews(View v) {

        ivUserProfile = (CircleImageView) v.findViewById(R.id.ivUserProfile);
        tvText = (TextView) v.findViewById(R.id.tvText);

        imagesConatiner = (LinearLayout) v.findViewById(R.id.imagesConatiner);
        imagesConatiner2 = (LinearLayout) v.findViewById(R.id.imagesConatiner2);
        ivPostImage = (ImageView) v.findViewById(R.id.ivPostImage);
    }

    /**
     * Only the avatar gets a listener here; thumbnail listeners are attached in onFirstTime as
     * each image is created.
     */
    private void setListeners() {

        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);

            }
        });
    }




}
