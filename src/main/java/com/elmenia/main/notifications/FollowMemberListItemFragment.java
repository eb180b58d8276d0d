/*
 * Builds one notification row saying a member started following someone. The row shows the
 * requestor's picture, clickable names, a relative time and a follow toggle for the requestor.
 * onFirstTime inflates the row, then runs findViews, setListeners and getTimeOfAction in that
 * order. It then loads the requestor's image with Picasso and composes the sentence. When
 * selectedTab is 0 the sentence ends with "you"; on any other tab addFollowees appends up to two
 * member names and a count of the rest. The alreadyFollowed field is seeded from the requestor in
 * findViews, and the follow button flips it only after a successful server reply.
 */
package com.elmenia.main.notifications;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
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
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class FollowMemberListItemFragment extends BaseNotificationFragment {
    private CircleImageView ivUserProfile;
    private TextView tvText, followBtn;
    /**
     * Relative time text filled by getTimeOfAction; it is both appended to the sentence and used
     * as the text of timeLink.
     */
    private String timeOfAction;
    /**
     * Sentence under construction: onFirstTime seeds it with the requestor prefix and addFollowees
     * appends to it, so it carries state between the two methods.
     */
    private String text;
    /**
     * Last known follow state for the requestor; each tap of followBtn reads it to choose between
     * following and unfollowing.
     */
    private boolean alreadyFollowed;
    /**
     * Kept as fields so that onFirstTime and every addFollowees branch style the requestor name
     * and the time the same way.
     */
    private Link requestorLink, timeLink;

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.list_item_follow_member, container, false);

        // setListeners attaches to the views that findViews looks up, so findViews has to run
        // first. getTimeOfAction must also run before the sentence and timeLink are built, because
        // both read timeOfAction.
        findViews(view);
        setListeners();
        getTimeOfAction();

        // Picasso shows the placeholder while loading and again if the load fails, so a missing or
        // broken image still leaves an avatar in place.
        Picasso.with(context)
                .load(validateUrl(action.getRequstor().getImage_url()))
                .placeholder(R.drawable.user_placeholder).error(R.drawable.user_placeholder)
                .into(ivUserProfile);

        // For requestor "sam" this gives "sam started following ". The trailing space lets the
        // next piece be appended directly.
        text = action.getRequstor().getUsername()+ " started following ";
        // Interim text; both branches below call setText again with the finished sentence.
        tvText.setText(text);

        // LinkBuilder finds this username inside tvText and colours it, and a tap opens the
        // requestor's profile.
        requestorLink = new Link(action.getRequstor().getUsername())
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
                    }
                });

        // Grey styling for the relative time; its click handler does nothing.
        timeLink = new Link(timeOfAction)
                .setUnderlined(false)
                .setHighlightAlpha(0f)
                .setTextColor(context.getResources().getColor(R.color.darkGrey))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });

        // Tab 0 finishes the sentence as "<requestor> started following you <time>"; other tabs
        // name the followed members instead.
        if(selectedTab == 0){
            text += "you " +timeOfAction;
            tvText.setText(text);

            // The links are applied to the TextView's current text, so setText has to come before
            // build.
            LinkBuilder.on(tvText)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();
        }else{
            addFollowees();
        }

        return view;

    }

    /**
     * Appends the followed members to text and links their names, choosing the wording by the
     * member count. With 0 members no branch matches, so tvText keeps the bare "started following
     * " prefix from onFirstTime and no links are built.
     */
    private void addFollowees(){
        int userCount = action.getMembers().size();

        if(userCount == 1){
            // One member reads "<requestor> started following <m0> <time>".
            text += action.getMembers().get(0).getUsername() + " " +timeOfAction;

            Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()), true, true, false);
                        }
                    });
            tvText.setText(text);

            LinkBuilder.on(tvText)
                    .addLink(user1Link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();

        }else if(userCount == 2){
            // Two members are joined with " and ", e.g. "<requestor> started following ann and bob
            // <time>".
            text += action.getMembers().get(0).getUsername() + " and "
                    + action.getMembers().get(1).getUsername() + " " +timeOfAction;

            Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()), true, true, false);
                        }
                    });

            Link user2Link = new Link(action.getMembers().get(1).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            // Each member link looks its member up by index when tapped and opens
                            // that member's profile.
                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()), true, true, false);
                        }
                    });
            tvText.setText(text);

            LinkBuilder.on(tvText)
                    .addLink(user1Link)
                    .addLink(user2Link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();

        }else if(userCount >= 3){
            // Three or more members show the first two names plus a count of the rest. With 5
            // members this reads "ann, bob and 3 more users <time>", and only the two named
            // members become links.
            text += action.getMembers().get(0).getUsername() + ", "
                    + action.getMembers().get(1).getUsername() + " and "
                    + (userCount - 2) + " more users " +timeOfAction;

            Link user1Link = new Link(action.getMembers().get(0).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()), true, true, false);
                        }
                    });

            Link user2Link = new Link(action.getMembers().get(1).getUsername())
                    .setUnderlined(false)
                    .setHighlightAlpha(0f)
                    .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                    .setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {
                            changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()), true, true, false);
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
    }

    private void findViews(View view) {
        ivUserProfile = (CircleImageView) view.findViewById(R.id.ivUserProfile);
        tvText = (TextView) view.findViewById(R.id.tvText);
        followBtn = (TextView) view.findViewById(R.id.follow_btn);
        // The toggle state is seeded on every tab, even though the button is styled only on tab 0.
        alreadyFollowed = action.getRequstor().isAlready_followed();

        // Off tab 0 the button keeps the look the layout gives it, but setListeners still attaches
        // its click handler.
        if(selectedTab == 0){
            if(action.getRequstor().isAlready_followed()){
                followBtn.setBackgroundResource(R.drawable.following_btn);
                followBtn.setText("Following");
                followBtn.setTextColor(Color.WHITE);
            }else{
                followBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                followBtn.setText("Follow");
                followBtn.setTextColor(context.getResources().getColor(R.color.light_grey));
            }
        }
    }

    private void setListeners() {
        // Tapping the avatar opens the requestor's profile, the same target as the requestor name
        // link.
        ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               changeFragment(ProfileFragment.getInstance(action.getRequstor().getId()), true, true, false);
            }
        });

        // Sends follow or unfollow for the requestor, chosen from the current followed state at the
        // moment of the click.
        followBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so that the response callback and the posted Runnable can read
                // it.
                final String serverMethod;

                if(alreadyFollowed)
                    serverMethod = "unfollow_members";
                else
                    serverMethod = "follow_members";

                // Both endpoints receive the requestor's id as followee_ids along with the session
                // cookie; only the method name differs.
                WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, serverMethod, HttpMethod.POST)
                        .addParams("followee_ids", action.getRequstor().getId())
                        .sendCookie();

                builder.build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, final Handler UIHandler) {

                        // View changes are posted to the supplied UI handler so they run on the
                        // main thread.
                        UIHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The flag and the button change only on success. After a failure
                                // both stay as they were, and the next tap sends the same request
                                // again.
                                alreadyFollowed = !serverMethod.equals("unfollow_members");
                                if(serverMethod.equals("unfollow_members")){
                                    followBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                                    followBtn.setText("Follow");
                                    followBtn.setTextColor(getResources().getColor(R.color.light_grey));
                                }else{
                                        followBtn.setBackgroundResource(R.drawable.following_btn);
                                        followBtn.setText("Following");
                                        followBtn.setTextColor(Color.WHITE);
                                }

                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // A failure is only logged, and the button shows no change.
                        Log.d("onFailure", response.toString());
                    }

                });
            }
        });
     }

    /**
     * Turns create_date into relative time text. The string needs at least 19 characters, with
     * yyyy-MM-dd at positions 0 to 9 and HH:mm:ss at 11 to 18. Position 10 and anything after 18,
     * such as fractional seconds or a zone suffix, are dropped. A shorter string makes substring
     * throw.
     */
    private void getTimeOfAction() {
        String dateString = action.getCreate_date();
        String date = dateString.substring(0, 10);
        String time = dateString.substring(11, 19);

        String dateAndTime = date + " " + time;

        Date date1 = null;
        // The pattern has no zone, so the time is read in the device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            date1 = simpleDateFormat.parse(dateAndTime);
            // getTime gives epoch milliseconds, which Methods.getTimeAgo receives.
            timeOfAction = Methods.getTimeAgo(date1.getTime());

        } catch (ParseException e) {
            // On a parse failure timeOfAction is not assigned and keeps its previous value, which
            // is null on first use.
            e.printStackTrace();
        }
    }
}
