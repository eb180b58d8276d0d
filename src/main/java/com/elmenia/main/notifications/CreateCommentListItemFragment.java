/*
 * Renders one notification row saying a user commented on one or more posts, with either one
 * thumbnail or rows of thumbnails. onFirstTime loads the requestor's avatar. On tab 0, or when
 * there is exactly one post, it shows a single image for the first post; otherwise it fills two
 * rows with one tappable thumbnail per post. Each image opens UsersFragment for its post. The
 * username span opens the requestor's profile, and the time span is only greyed.
 */
package com.elmenia.main.notifications;

import android.os.Bundle;
import android.util.Log;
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

public class CreateCommentListItemFragment extends BaseNotificationFragment {


    private CircleImageView ivUserProfile;
    private TextView tvText;
    /**
     * Rows used when several posts are shown; the first holds indices 0 to 6, the second holds
     * every later index.
     */
    private LinearLayout imagesConatiner;
    private LinearLayout imagesConatiner2;
    /**
     * Single image used for tab 0 and for the one-post case; it is hidden in the multi-post
     * layout.
     */
    private ImageView ivPostImage;
    private String timeOfAction;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list_item_like_post, container, false);

        findViews(view);
        setListeners();

        // Runs before the sentence is built, because the text and dateLink both depend on
        // timeOfAction.
        getTimeOfAction();

        Picasso.with(context).load(validateUrl(action.getRequstor().getImage_url())).placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder).into(ivUserProfile);
        String text = action.getRequstor().getUsername() + " commented on ";
        // Tab 0 always uses the single-image layout and the first post, however many posts there
        // are, so getPosts() must not be empty here.
        if (selectedTab == 0) {
            text += "your dish " + timeOfAction;
            // Every thumbnail tap opens UsersFragment with the fixed first argument 106, the post
            // id and 0.
            Glide.with(context).load(validateUrl(action.getPosts().get(0).getThumbnail_url())).into(ivPostImage);

            ivPostImage.setVisibility(View.VISIBLE);
            imagesConatiner.setVisibility(View.GONE);
            imagesConatiner2.setVisibility(View.GONE);

            tvText.setText(text);
            ivPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFragment(UsersFragment.getInstance(106, action.getPosts().get(0).getId(), 0), true, true, false);
                }
            });
        } else if (action.getPosts().size() == 1) {
            text += action.getMember().getUsername() + "'s post " + timeOfAction;
            Glide.with(context).load(validateUrl(action.getPosts().get(0).getThumbnail_url())).into(ivPostImage);

            ivPostImage.setVisibility(View.VISIBLE);
            imagesConatiner.setVisibility(View.GONE);
            imagesConatiner2.setVisibility(View.GONE);


            tvText.setText(text);
            ivPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeFragment(UsersFragment.getInstance(106, action.getPosts().get(0).getId(), 0), true, true, false);
                }
            });
        } else {

            // Several posts, or none: hide the single image, show both rows and clear them so they
            // hold only this action's thumbnails. With zero posts the loop adds nothing and the
            // text reads "0 posts".
            ivPostImage.setVisibility(View.GONE);
            imagesConatiner.setVisibility(View.VISIBLE);
            imagesConatiner2.setVisibility(View.VISIBLE);
            imagesConatiner.removeAllViews();
            imagesConatiner2.removeAllViews();
            // e.g. 3 posts gives "<user> commented on 3 posts <time>".
            text += action.getPosts().size() + " posts " + timeOfAction;
            tvText.setText(text);

            for (int i = 0; i < action.getPosts().size(); i++) {
                ImageView ivCuisine = new ImageView(context);
                // LinearLayout.LayoutParams takes pixels, so each thumbnail is 100×100 px plus 5
                // px on each side, 110 px of row width.
                int width = 100;  // Parameter for fixed width.
                int height = 100; // Parameter for fixed height.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                layoutParams.setMargins(5, 0, 5, 0);
                ivCuisine.setLayoutParams(layoutParams);
                ivCuisine.setScaleType(ImageView.ScaleType.FIT_XY);
                Glide.with(context).load(validateUrl(action.getPosts().get(i).getThumbnail_url())).into(ivCuisine);
                // The anonymous listener can capture only an effectively final local, so the loop
                // index is copied here.
                final int finalI = i;
                ivCuisine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        changeFragment(UsersFragment.getInstance(106, action.getPosts().get(finalI).getId(), 0), true, true, false);
                    }
                });

                // "i <= 6" puts the first seven thumbnails in the first row and every later one in
                // the second; 9 posts gives rows of 7 and 2.
                if (i <= 6) {
                    imagesConatiner.addView(ivCuisine);
                } else {
                    imagesConatiner2.addView(ivCuisine);
                }
            }
        }


        // Styles and links the username wherever it appears in the sentence; alpha 0 means no
        // press highlight.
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

        // Only recolours the time text; the empty handler makes a tap do nothing.
        Link dateLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0) // ghost highlighting for text
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });
        // Only two spans are added, so the post owner's name in the one-post sentence keeps the
        // default style.
        LinkBuilder.on(tvText)
                .addLink(link)
                .addLink(dateLink)
                .build();

        return view;
    }

    private void findViews(View view) {
        this.ivUserProfile = view.findViewById(R.id.ivUserProfile);
        this.tvText = view.findViewById(R.id.tvText);
        imagesConatiner = view.findViewById(R.id.imagesConatiner);
        imagesConatiner2 = view.findViewById(R.id.imagesConatiner2);
        ivPostImage = (ImageView) view.findViewById(R.id.ivPostImage);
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
     * Parses the date from characters 0–9 and the time from 11–18, then converts to a relative
     * string. It logs both the parsed Date and the result under "TAG". A string under 19
     * characters throws. A ParseException is printed and leaves timeOfAction null.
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
            Log.d("TAG", "convertedDate: " + convertedDate);
            timeOfAction = Methods.getTimeAgo(convertedDate.getTime());
            Log.d("TAG", "timeOfAction:" + timeOfAction);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
