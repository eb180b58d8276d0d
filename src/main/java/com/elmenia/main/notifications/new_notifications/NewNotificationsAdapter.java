/*
 * Turns a list of Action records into notification rows for a RecyclerView, using one of two
 * layouts: a post layout for like, want-to-try and comment actions, and a member layout for every
 * other action. Each bind runs in a fixed order. The relative time is computed into the holder,
 * the avatar is loaded, setItemText writes the sentence, setGlobalLinks stores the requestor and
 * time links in adapter fields, and buildLinks turns matching words of that sentence into tappable
 * links before the type-specific image or follow-button setup. Because links are found by their
 * text, the sentence must already hold each link's text when buildLinks runs. selectedTab switches
 * between second-person wording (tab 0) and third-person wording, and taps navigate through the
 * container fragment's changeFragment and send an analytics event.
 */
package com.elmenia.main.notifications.new_notifications;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.leaderboard.LeaderboardFragment;
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.elmenia.util.GlideApp;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Action;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.RestaurantsList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * The view type of each row is the Action's own type code, so RecyclerView pools and recycles
 * holders per action code, and a holder never moves between a post row and a member row.
 */
public class NewNotificationsAdapter extends RecyclerView.Adapter<NewNotificationsAdapter.ViewHolder> {

    /**
     * Action type codes as returned by Action.getType(); every switch in this class compares
     * against them, and getItemViewType hands them to RecyclerView unchanged as view types.
     */
    private final int FOLLOW_MEMBER_LIST_ITEM = 13,
            MENTION_MEMBER_LIST_ITEM = 15,
            CREATE_POST_LIST_ITEM = 20,
            LIKE_POST_LIST_ITEM = 23,
            WANT_POST_LIST_ITEM = 25,
            CREATE_COMMENT_LIST_ITEM = 30,
            FACEBOOK_FRIEND_SIGNED_UP_LIST_ITEM = 40,
            FOLLOW_LIST_LIST_ITEM = 53,
            PUBLISH_LIST_LIST_ITEM = 55,
            ADD_RESTS_TO_LIST_LIST_ITEM = 57;

    /**
     * Leaderboard action codes. Codes 91 to 97 each map to a fixed place in getLeaderBoardText
     * (50, 40, 30, 20, 15, 10, 5); code 100 has no case of its own and reaches place 1 only
     * through the default branch of setItemText.
     */
    private final int LEADEBOARD_TOP_50_LIST_ITEM = 91,
            LEADEBOARD_TOP_40_LIST_ITEM = 92,
            LEADEBOARD_TOP_30_LIST_ITEM = 93,
            LEADEBOARD_TOP_20_LIST_ITEM = 94,
            LEADEBOARD_TOP_15_LIST_ITEM = 95,
            LEADEBOARD_TOP_10_LIST_ITEM = 96,
            LEADEBOARD_TOP_5_LIST_ITEM = 97,
            LEADEBOARD_YOU_FINISHED_LAST_WEEK_LIST_ITEM = 98,
            LEADEBOARD_REFERRAL_LIST_ITEM = 99,
            LEADEBOARD_TOP_1_LIST_ITEM = 100;

    /**
     * Internal holder kinds chosen in onCreateViewHolder; they only decide which child views the
     * ViewHolder looks up and are never returned to RecyclerView.
     */
    private final int TYPE_LIST_ITEM_FOLLOW_MEMBER = 1,
            TYPE_LIST_ITEM_LIKE_POST = 2;

    /**
     * 0 selects second-person wording about the current user; any other value selects third-person
     * wording naming the requestor, and it also changes which links, images and follow button a
     * row gets.
     */
    private int selectedTab;

    private Context context;

    /**
     * Backing rows; every helper indexes into this list by position, and several click listeners
     * read it again at tap time with the position captured at bind.
     */
    private List<Action> actions;

    /**
     * Hosting fragment; every navigation from a tap goes through its changeFragment.
     */
    private BaseFragment containerFragment;

    /**
     * Shared by all rows: setGlobalLinks overwrites both on each bind and buildLinks or
     * addFollowees uses them right after in that same bind, so they belong to the row currently
     * being bound.
     */
    private Link requestorLink,timeLink;



    /**
     * Keeps references only; the list is read directly, so changes to it show up in the next bind
     * or count query.
     */
    public NewNotificationsAdapter(Context context, List<Action> actions,int selectedTab,BaseFragment containerFragment) {

        this.context = context;
        this.actions = actions;

        this.selectedTab = selectedTab;

        this.containerFragment=containerFragment;
    }


    public class ViewHolder extends RecyclerView.ViewHolder{

        /**
         * TYPE_LIST_ITEM_FOLLOW_MEMBER or TYPE_LIST_ITEM_LIKE_POST; the views belonging to the
         * other kind stay null in this holder.
         */
        int itemType;

        ImageView ivUserProfile;
        TextView tvText;
        /**
         * Relative time of the bound row, set by getTimeOfAction at the start of each bind,
         * appended to the sentence and matched by timeLink; starts empty.
         */
        String timeOfAction;

        ImageView shareBtn;
        TextView followBtn;

        LinearLayout imagesContainer,imagesContainer2;
        ImageView ivPostImage;

        public ViewHolder(View view,int itemType) {
            super(view);

            this.itemType=itemType;

            ivUserProfile =  view.findViewById(R.id.ivUserProfile);
            tvText =  view.findViewById(R.id.tvText);

            timeOfAction="";

            // Only views present in the chosen layout are looked up, so code must not touch
            // shareBtn or followBtn on a post-layout holder, nor the image fields on a
            // member-layout holder.
            if(itemType==TYPE_LIST_ITEM_FOLLOW_MEMBER)
            {
                shareBtn=view.findViewById(R.id.ivShareBtn);
                followBtn = view.findViewById(R.id.follow_btn);
            }
            else //TYPE_LIST_ITEM_LIKE_POST
            {
                imagesContainer=view.findViewById(R.id.imagesConatiner);
                imagesContainer2=view.findViewById(R.id.imagesConatiner2);
                ivPostImage=view.findViewById(R.id.ivPostImage);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layout;

        // viewType here is the action code from getItemViewType; like, want and comment codes get
        // the post layout, and every other code, unknown ones included, gets the member layout.
        // The code is then replaced by the internal holder kind.
        if(viewType==LIKE_POST_LIST_ITEM||viewType==WANT_POST_LIST_ITEM||viewType==CREATE_COMMENT_LIST_ITEM)
        {
            layout=R.layout.list_item_like_post;
            viewType=TYPE_LIST_ITEM_LIKE_POST;

        }

        else{

            layout=R.layout.list_item_follow_member;
            viewType=TYPE_LIST_ITEM_FOLLOW_MEMBER;

        }

        // Inflating against parent with attachToRoot false gives the row proper layout params
        // while leaving attachment to RecyclerView.
        View root=LayoutInflater.from(context).inflate(layout,parent,false);

        return new ViewHolder(root,viewType);
    }

    /**
     * Order matters: the time string must exist before the sentence and the time link are built,
     * the sentence must be in tvText before buildLinks searches it for link text, and for follow
     * and mention rows outside tab 0 buildLinks appends further text to that sentence.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final Action action=actions.get(position);

        // Same code getItemViewType returned, so the layout created for this holder matches the
        // branch taken in the switch below.
        int itemViewType=action.getType();


        getTimeOfAction(holder,position);

        setProfilePicture(holder,position);

        // The listener reads the list at tap time with the bind position, so it opens the profile
        // of whichever requestor sits at that index when tapped.
        holder.ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                containerFragment.changeFragment(ProfileFragment.getInstance(actions.get(position).getRequstor().getId()),true,true,false);

                NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

            }
        });

        setItemText(holder,position,itemViewType);

        // setGlobalLinks receives the holder's adapter position, which its requestor link listener
        // keeps for tap time.
        setGlobalLinks(holder,holder.getAdapterPosition());

        buildLinks(holder,position,itemViewType);

        // Post codes reach the first case and have the image views; the other branches only occur
        // on member-layout holders, so followBtn and shareBtn exist there.
        switch (itemViewType)
        {

            case LIKE_POST_LIST_ITEM:
            case WANT_POST_LIST_ITEM:
            case CREATE_COMMENT_LIST_ITEM:

                addPostImage(holder,action);

                break;

            case FACEBOOK_FRIEND_SIGNED_UP_LIST_ITEM:
            case FOLLOW_MEMBER_LIST_ITEM:

                enableFollowBtn(holder,position);

                break;

            // Member-layout rows without a follow action hide both buttons on every bind.
            default:

                holder.followBtn.setVisibility(View.GONE);
                holder.shareBtn.setVisibility(View.GONE);

                break;
        }
    }

    /**
     * Returning the raw action code makes RecyclerView keep a separate recycle pool for each code;
     * onCreateViewHolder then maps it to one of the two layouts.
     */
    @Override
    public int getItemViewType(int position) {
        return actions.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    /**
     * Only stores the value; rows already bound keep their text until their next bind, and nothing
     * here notifies RecyclerView.
     */
    public void setSelectedTab(int selectedTab) {
        this.selectedTab = selectedTab;
    }

    /**
     * The requestor's image URL gets a scheme added if it lacks one; the placeholder shows while
     * loading and replaces a failed load.
     */
    private void setProfilePicture(ViewHolder holder,int position) {

        String url=validateUrl(actions.get(position).getRequstor().getImage_url());

        GlideApp.with(context)
                .load(url)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(holder.ivUserProfile);
    }

    private String validateUrl(String url){

        if(!url.startsWith("http://")&&!url.startsWith("https://"))
            url="http://"+url;

        return url;
    }

    /**
     * Builds the plain sentence for the row from the action code and selectedTab, usually ending
     * with the time string; the words buildLinks later turns into links must appear here exactly
     * as the links spell them.
     */
    @SuppressLint("SetTextI18n")
    private void setItemText(ViewHolder holder,int position,int itemViewType) {

        String itemText="";

        Action action=actions.get(position);

        switch(itemViewType)
        {
            // Tab 0 credits the current user with the action's points at the first post's
            // restaurant; other tabs name the requestor. Both include the restaurant name that
            // addSpecialLink links, so the action needs at least one post.
            case CREATE_POST_LIST_ITEM:
                    if(selectedTab==0)
                        itemText=
                        "You earned "+action.getPoints()+" points for posting at "
                                +action.getPosts().get(0).getRestaurant().getName()+" "+
                                holder.timeOfAction;
                    else
                        itemText=
                        action.getRequstor().getUsername()
                        + " earned a fresh find for posting at "
                                + action.getPosts().get(0).getRestaurant().getName()
                                + " " + holder.timeOfAction;
                break;
            case LIKE_POST_LIST_ITEM:
                    itemText=
                    action.getRequstor().getUsername()+" liked ";
                    // In tab 0 the dish is the user's own. Elsewhere a single post names its owner
                    // (the action member) with 's dish, which buildLinks links; more posts give a
                    // count instead, e.g. three posts read liked 3 dishes followed by the time.
                    if(selectedTab==0)
                        itemText+="your dish "
                         + holder.timeOfAction;
                    else
                        itemText+=(action.getPosts().size()==1?(action.getMember().getUsername()+"'s dish "):(action.getPosts().size()+" dishes "))
                         + holder.timeOfAction;
                break;
            case WANT_POST_LIST_ITEM:
                itemText=
                action.getRequstor().getUsername()+" wanted to try ";
                if (selectedTab==0)
                    itemText+="your dish "
                    +holder.timeOfAction;
                else
                    itemText+=(action.getPosts().size()==1?(action.getMember().getUsername()+"'s dish "):(action.getPosts().size()+" dishes "))
                    +holder.timeOfAction;
                break;
            case CREATE_COMMENT_LIST_ITEM:
                itemText=
                action.getRequstor().getUsername()+" commented on ";
                if(selectedTab==0)
                    itemText+="your dish "
                     + holder.timeOfAction;
                else
                    itemText+=(action.getPosts().size()==1?(action.getMember().getUsername()+"'s post "):(action.getPosts().size()+" posts "))
                     + holder.timeOfAction;
                break;
            // Tab 0 uses the requestor's first and last name and adds no time; other tabs name
            // both the requestor and the member and end with the time.
            case FACEBOOK_FRIEND_SIGNED_UP_LIST_ITEM:
                    if(selectedTab==0)
                        itemText="Your Facebook friend "+action.getRequstor().getFirst_name()+" "+action.getRequstor().getLast_name()+" joined the app as "
                        +action.getRequstor().getUsername();
                    else
                        itemText=
                        action.getRequstor().getUsername()
                        + " your facebook friend " + action.getMember().getUsername()
                        + " just signed up " + holder.timeOfAction;
                break;
            // Outside tab 0 the sentence stops after started following, and addFollowees, called
            // from buildLinks, appends the member names and the time.
            case FOLLOW_MEMBER_LIST_ITEM:

                itemText=action.getRequstor().getUsername()+" started following ";

                if(selectedTab==0)
                    itemText+="you "
                            + holder.timeOfAction;
                break;


            // Same split as the follow case: outside tab 0 the text ends at mentioned and
            // addFollowees completes it.
            case MENTION_MEMBER_LIST_ITEM:

                itemText=action.getRequstor().getUsername()+ " mentioned ";

                if(selectedTab==0) {
                    itemText += " you in a comment "
                            + holder.timeOfAction;
                }
                break;

            case LEADEBOARD_REFERRAL_LIST_ITEM:
                itemText=action.getRequstor().getUsername()
                        + " made their first post ,40 points to you. "
                            + holder.timeOfAction;
                break;

            // The place here comes from the leaderboard's rank rather than a fixed value, e.g.
            // rank 12 gives You finished 12th last week in followed by the city name.
            case LEADEBOARD_YOU_FINISHED_LAST_WEEK_LIST_ITEM:
                        if (selectedTab == 0)
                            itemText = "You finished "
                                    + getPlaceText(action.getLeaderboard().getRank())
                                    + " last week in " + action.getLeaderboard().getCity().getName() + " "
                                    + holder.timeOfAction;
                        else
                            itemText = action.getRequstor().getUsername() + " finished "
                                    + getPlaceText(action.getLeaderboard().getRank())
                                    + " last week in " + action.getLeaderboard().getCity().getName()
                                    + " " + holder.timeOfAction;
                break;

            case FOLLOW_LIST_LIST_ITEM:

                itemText=action.getRequstor().getUsername()+" started following ";

                if(selectedTab ==0)
                    itemText+="your list " + holder.timeOfAction;
                else
                    itemText+=action.getMember().getUsername()+ "'s list " + holder.timeOfAction;

                break;

            case PUBLISH_LIST_LIST_ITEM:

                itemText=action.getRequstor().getUsername()+" posted a new list called "
                        +action.getLists().get(0).getName()+ " " + holder.timeOfAction;
                break;

            // The number printed is the count of list entries on the action, and the list named is
            // the first one.
            case ADD_RESTS_TO_LIST_LIST_ITEM:
                itemText=action.getRequstor().getUsername()+" added "
                        +action.getLists().size()+ " restaurants to their "+action.getLists().get(0).getName()+" list " + holder.timeOfAction;
                break;
            // Each top-N code passes its fixed N as the place, e.g. code 95 gives 15th.
            case LEADEBOARD_TOP_50_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,50);
                break;
            case LEADEBOARD_TOP_40_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,40);
                break;
            case LEADEBOARD_TOP_30_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,30);
                break;
            case LEADEBOARD_TOP_20_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,20);
                break;
            case LEADEBOARD_TOP_15_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,15);
                break;
            case LEADEBOARD_TOP_10_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,10);
                break;
            case LEADEBOARD_TOP_5_LIST_ITEM:
                itemText=getLeaderBoardText(holder,action,5);
                break;
            // Any code not matched above, including code 100 and unknown codes, is worded as
            // reaching 1st place; such actions need a leaderboard with a city, or
            // getLeaderBoardText throws NullPointerException.
            default:
                itemText=getLeaderBoardText(holder,action,1);
                break;
        }

        // setText replaces the spans left by a previous bind of this recycled holder; buildLinks
        // adds the new ones afterwards.
        holder.tvText.setText(itemText);
    }

    /**
     * The city name followed by Leaderboard matches the exact text addSpecialLink links for the
     * top-N codes.
     */
    @SuppressLint("SetTextI18n")
    private String getLeaderBoardText(ViewHolder holder, Action action,int place) {

        String itemText;

        if(selectedTab ==0) {
            itemText="You just cracked "+ getPlaceText(place)+" place on the "
                    + action.getLeaderboard().getCity().getName() + " Leaderboard " + holder.timeOfAction;
        }
        else {
            itemText=action.getRequstor().getUsername()+" just cracked "+ getPlaceText(place)+" place on the "
                    + action.getLeaderboard().getCity().getName() + " Leaderboard " + holder.timeOfAction;
        }

        return itemText;
    }

    /**
     * Only 1, 2 and 3 get special suffixes; every other number gets th, e.g. 3 gives 3rd and 50
     * gives 50th.
     */
    private String getPlaceText(int rank) {

        return (rank+ (rank == 1 ? "st" : (rank == 2 ? "nd" : (rank == 3 ? "rd" : "th"))));
    }

    //creates the links for the requestor and the time stamp
    private void setGlobalLinks(final ViewHolder holder,final int position) {

        // A null username becomes an empty string before a Link is built from it.
        String requstor=actions.get(position).getRequstor().getUsername();

        if(requstor==null)
            requstor="";

        // Transparent highlight and no underline make the name look like coloured text; a tap
        // opens the requestor's profile for the captured position, read from the list at tap time,
        // and does nothing when the list is empty.
        requestorLink = new Link(requstor).
                setUnderlined(false).
                setHighlightAlpha(0.0f).
                setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                        if(actions.size()>0) {
                            containerFragment.changeFragment(ProfileFragment.getInstance(actions.get(position).getRequstor().getId()), true, true, false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    }
                });

        // Matches the time string at the end of the sentence and colours it grey; its listener is
        // empty, so tapping the time has no effect.
        timeLink=new Link(holder.timeOfAction).
                setUnderlined(false).
                setHighlightAlpha(0.0f).
                setTextColor(context.getResources().getColor(R.color.darkGrey)).
                setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {

                    }
                });
    }

    /**
     * Returns the extra per-type link whose text setItemText put in the sentence. Because default
     * shares the create-post branch, every code reaches a branch that assigns link, so null is
     * never returned.
     */
    private Link addSpecialLink(final Action action) {

        Link link = null;

        switch (action.getType()){

            // Create-post and any code without its own case link the first post's restaurant name
            // and open that restaurant; this needs at least one post with a restaurant.
            case CREATE_POST_LIST_ITEM:
            default:

                link =new Link(action.getPosts().get(0).getRestaurant().getName()).
                        setUnderlined(false).
                        setHighlightAlpha(0.0f).
                        setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                        setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                containerFragment.changeFragment(RestaurantFragment.getInstance(action.getPosts().get(0).getRestaurant().getId()),true,true,false);

                                NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("RestaurantTapped").build());

                            }
                        });
                break;

            // Links the action member's username to that member's profile; for these codes the
            // name only appears in the sentence outside tab 0.
            case LIKE_POST_LIST_ITEM:
            case WANT_POST_LIST_ITEM:
            case CREATE_COMMENT_LIST_ITEM:
            case FOLLOW_LIST_LIST_ITEM:
                link= new Link(action.getMember().getUsername()).
                        setUnderlined(false).
                        setHighlightAlpha(0.0f).
                        setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                        setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                containerFragment.changeFragment(ProfileFragment.getInstance(action.getMember().getId()),true,true,false);

                                NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                            }
                        });
                break;

            // Both list codes link the first list's name and open the list screen with the
            // arguments set below.
            case PUBLISH_LIST_LIST_ITEM:
            case ADD_RESTS_TO_LIST_LIST_ITEM:
                link= new Link(action.getLists().get(0).getName()).
                        setUnderlined(false).
                        setHighlightAlpha(0.0f).
                        setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                        setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                ResturantsListFragment targetFragment = new ResturantsListFragment();

                                Bundle bundle = new Bundle();

                                bundle.putInt("list_id", action.getLists().get(0).getId());
                                // The creator id comes from the action's member, not from the list
                                // object.
                                bundle.putInt("list_creator_id", action.getMember().getId());
                                bundle.putInt("list_status", action.getLists().get(0).getStatus());
                                bundle.putString("list_name", action.getLists().get(0).getName());

                                targetFragment.setArguments(bundle);

                                containerFragment.changeFragment(targetFragment, true, true, false);

                                NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("ListTapped").build());

                            }
                        });
                break;

            // Same profile link as the post-owner case, on the member's username.
            case FACEBOOK_FRIEND_SIGNED_UP_LIST_ITEM:
                link= new Link(action.getMember().getUsername()).
                        setUnderlined(false).
                        setHighlightAlpha(0.0f).
                        setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                        setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {
                                containerFragment.changeFragment(ProfileFragment.getInstance(action.getMember().getId()),true,true,false);

                                NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                            }
                        });
                break;

            // Top-N codes link the city name plus Leaderboard, the text getLeaderBoardText writes,
            // and open a new leaderboard screen with no arguments and no analytics event.
            case LEADEBOARD_TOP_50_LIST_ITEM:
            case LEADEBOARD_TOP_40_LIST_ITEM:
            case LEADEBOARD_TOP_30_LIST_ITEM:
            case LEADEBOARD_TOP_20_LIST_ITEM:
            case LEADEBOARD_TOP_15_LIST_ITEM:
            case LEADEBOARD_TOP_10_LIST_ITEM:
            case LEADEBOARD_TOP_5_LIST_ITEM:
                    link= new Link(action.getLeaderboard().getCity().getName()+" Leaderboard").
                            setUnderlined(false).
                            setHighlightAlpha(0.0f).
                            setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                            setOnClickListener(new Link.OnClickListener() {
                                @Override
                                public void onClick(String clickedText) {

                                    containerFragment.changeFragment(new LeaderboardFragment(),true,true,false);

                                }
                            });
                break;
        }

        return link;
    }

    //adds all the created links and shows them as a clickable text inside the holder
    private void buildLinks(ViewHolder holder,int position,int itemViewType) {

        switch (itemViewType)
        {
            case LIKE_POST_LIST_ITEM:
            case WANT_POST_LIST_ITEM:
            case CREATE_COMMENT_LIST_ITEM:

                // A single post outside tab 0 puts the owner's username in the sentence, so the
                // special link is added; in tab 0 or with any other post count there is no name to
                // link and only requestor and time are linked.
                if(selectedTab==0||actions.get(position).getPosts().size()!=1) {

                    if(holder.tvText!=null&& requestorLink!=null&&timeLink!=null)
                        LinkBuilder.on(holder.tvText)
                                .addLink(requestorLink)
                                .addLink(timeLink)
                                .build();

                    break;
                }

                if(holder.tvText!=null&& requestorLink!=null&&timeLink!=null)
                    LinkBuilder.on(holder.tvText)
                        .addLink(requestorLink)
                        .addLink(addSpecialLink(actions.get(position)))
                        .addLink(timeLink)
                        .build();

                break;

            // Tab 0 text is already complete, so only requestor and time are linked; other tabs go
            // to addFollowees, which appends the names and builds all links itself.
            case FOLLOW_MEMBER_LIST_ITEM:
            case MENTION_MEMBER_LIST_ITEM:

                if (selectedTab==0) {

                    if (holder.tvText!=null&&requestorLink!=null&&timeLink!=null)
                        LinkBuilder.on(holder.tvText)
                                .addLink(requestorLink)
                                .addLink(timeLink)
                                .build();

                } else {

                    addFollowees(holder, position);

                }

                break;

            // These codes always get the special link from addSpecialLink in addition to the
            // requestor and time links.
            case CREATE_POST_LIST_ITEM:
            case FACEBOOK_FRIEND_SIGNED_UP_LIST_ITEM:
            case FOLLOW_LIST_LIST_ITEM:
            case PUBLISH_LIST_LIST_ITEM:
            case ADD_RESTS_TO_LIST_LIST_ITEM:
            case LEADEBOARD_TOP_50_LIST_ITEM:
            case LEADEBOARD_TOP_40_LIST_ITEM:
            case LEADEBOARD_TOP_30_LIST_ITEM:
            case LEADEBOARD_TOP_20_LIST_ITEM:
            case LEADEBOARD_TOP_15_LIST_ITEM:
            case LEADEBOARD_TOP_10_LIST_ITEM:
            case LEADEBOARD_TOP_5_LIST_ITEM:

                if(holder.tvText!=null&& requestorLink!=null&&timeLink!=null)
                    LinkBuilder.on(holder.tvText)
                        .addLink(requestorLink)
                        .addLink(addSpecialLink(actions.get(position)))
                        .addLink(timeLink)
                        .build();
                break;

            // Codes 98, 99, 100 and unknown codes link only the requestor and the time.
            default:
                if(holder.tvText!=null&& requestorLink!=null&&timeLink!=null)
                    LinkBuilder.on(holder.tvText)
                        .addLink(requestorLink)
                        .addLink(timeLink)
                        .build();

                break;
        }

    }

    /**
     * Shows one thumbnail in tab 0 or when there is exactly one post, otherwise a grid of
     * thumbnails in two rows. In tab 0 an empty post list throws at get(0); outside tab 0 it
     * leaves both rows empty.
     */
    private void addPostImage(ViewHolder holder, final Action action) {

        if(selectedTab==0||(action.getPosts().size()==1)) {

            String url = action.getPosts().get(0).getThumbnail_url();

            GlideApp.with(context)
                    .load(validateUrl(url))
                    .into(holder.ivPostImage);

            holder.ivPostImage.setVisibility(View.VISIBLE);

            holder.imagesContainer.setVisibility(View.GONE);
            holder.imagesContainer2.setVisibility(View.GONE);

            holder.ivPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the first post; the category reports which tab the tap came from.
                    containerFragment.changeFragment(UsersFragment.getInstance(106, action.getPosts().get(0).getId(),0), true, true, false);

                    NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().
                            setCategory(selectedTab==0?"NotificationTab":"FollowingTab").
                            setAction("PostTapped").build());

                }
            });

        }
        else{

            holder.ivPostImage.setVisibility(View.GONE);

            holder.imagesContainer.setVisibility(View.VISIBLE);
            holder.imagesContainer2.setVisibility(View.VISIBLE);

            // Clearing is required because a recycled holder still holds the thumbnails of the row
            // it showed before.
            holder.imagesContainer.removeAllViews();
            holder.imagesContainer2.removeAllViews();

            //showing images dynamically

            for (int i = 0; i < action.getPosts().size(); i++) {

                ImageView imageView = new ImageView(context);

                // Size and margins are raw pixels, not dp, so the thumbnails' physical size
                // depends on screen density.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 100);
                lp.setMargins(5, 0, 5, 0);

                imageView.setLayoutParams(lp);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                String url = action.getPosts().get(i).getThumbnail_url();

                GlideApp.with(context)
                        .load(validateUrl(url))
                        .into(imageView);

                // Effectively-final copy of the loop index so each listener opens its own post.
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        containerFragment.changeFragment(UsersFragment.getInstance(106, action.getPosts().get(finalI).getId(),0), true, true, false);

                        NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().
                                setCategory(selectedTab==0?"NotificationTab":"FollowingTab").
                                setAction("PostTapped").build());

                    }
                });

                // Indices 0 to 6 fill the first row, so seven thumbnails go there and the rest go
                // to the second row; e.g. ten posts give seven and three.
                if (i <= 6) {
                    holder.imagesContainer.addView(imageView);
                } else {
                    holder.imagesContainer2.addView(imageView);
                }
            }
        }
    }

    /**
     * Reflects the requestor's followed flag in the button's text, background and colour, and
     * wires the tap to activateFollowBtn.
     */
    private void enableFollowBtn(final ViewHolder holder,final int position) {

        // Only tab 0 shows and wires the follow button; other tabs hide it, also in a recycled
        // holder that tab 0 showed it in.
        if(selectedTab==0) {

            if (actions.get(position).getRequstor().isAlready_followed()) {
                holder.followBtn.setBackgroundResource(R.drawable.following_btn);
                holder.followBtn.setText("Following");
                holder.followBtn.setTextColor(Color.WHITE);
            } else {
                holder.followBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                holder.followBtn.setText("Follow");
                holder.followBtn.setTextColor(context.getResources().getColor(R.color.light_grey));
            }

            holder.followBtn.setVisibility(View.VISIBLE);

            // The listener captures this bind's position; activateFollowBtn reads the requestor at
            // that index when tapped.
            holder.followBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    activateFollowBtn(holder,position);

                }
            });
        }
        else
            holder.followBtn.setVisibility(View.GONE);

    }

    /**
     * Toggles following the requestor at position on the server. The button and the followed flag
     * change only after a successful response, so until then a second tap sends the same request
     * again.
     */
    private void activateFollowBtn(final ViewHolder holder, final int position) {

        final String serverMethod;
        boolean toFollow;

        // The flag is read at tap time, so after a successful toggle the next tap sends the
        // opposite request.
        if(actions.get(position).getRequstor().isAlready_followed()) {

            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("Unfollow").build());

            serverMethod = "unfollow_members";
            toFollow=false;
        }
        else {
            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("Follow").build());

            serverMethod = "follow_members";
            toFollow=true;
        }

        final boolean finalToFollow=toFollow;

        // Kept to check, when the response arrives, whether the list still holds this same object
        // at position.
        final Action action=actions.get(position);

        // Sends the requestor's id as followee_ids in a POST along with the session cookie.
        new WNDhttpRequest.Builder(context, serverMethod, HttpMethod.POST)
                .addParams("followee_ids", actions.get(position).getRequstor().getId())
                .sendCookie().build(new OnServerResponseListener() {
            @Override
            public void onSuccess(JSONObject response, Handler handler) {

                // The view update runs through the supplied handler rather than inside the
                // callback itself.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Three checks: the holder still sits at the same adapter position, the
                        // position is still within the list, and the list still holds the same
                        // action object there; only then is the button restyled.
                        if(holder.getAdapterPosition()!=position||position>=actions.size()||actions.get(position)!=action) {
                            // The holder now shows another row, so its button is left as it is.
                        }else if(serverMethod.equals("unfollow_members")) {

                            holder.followBtn.setBackgroundResource(R.drawable.suggested_rounded_button);
                            holder.followBtn.setText("Follow");
                            holder.followBtn.setTextColor(context.getResources().getColor(R.color.light_grey));

                        }else{

                            holder.followBtn.setBackgroundResource(R.drawable.following_btn);
                            holder.followBtn.setText("Following");
                            holder.followBtn.setTextColor(Color.WHITE);

                        }

                        // The flag is updated on the captured action even when the holder has
                        // moved on, so the next bind of that action shows the new state.
                        action.getRequstor().setAlready_followed(finalToFollow);
                    }
                });
            }

            // On failure only a log entry is written; the button and the flag stay as they were.
            @Override
            public void onFailure(JSONObject response) {
                Log.d("onFailure", response.toString());
            }
        });

    }

    private void enableShareBtn(ViewHolder holder, final Action action) {

        holder.shareBtn.setVisibility(View.VISIBLE);

        holder.shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
          }
        });
    }

    /**
     * Expects create_date with the date in its first ten characters, one separator character, then
     * the time in characters 11 to 18; a shorter string throws StringIndexOutOfBoundsException.
     */
    private void getTimeOfAction(ViewHolder holder, int position) {

        String dateWithTime = actions.get(position).getCreate_date();

        String createDate = dateWithTime.substring(0, 10);
        String createTime = dateWithTime.substring(11, 19);

        Log.d("TAG", "date: " + createDate + " time: " + createTime);

        // The pattern uses the device's default locale and time zone, so the server time is read
        // as local time before Methods.getTimeAgo receives its epoch milliseconds.
        SimpleDateFormat dateFormatFromServer = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // On a parse failure the stack trace is printed and timeOfAction keeps its previous value,
        // which in a recycled holder is the time of the row it showed before.
        try {
            holder.timeOfAction=Methods.getTimeAgo(dateFormatFromServer.parse(createDate + " " + createTime).getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Completes the follow or mention sentence outside tab 0 by appending member names and the
     * time, then links those names, the requestor and the time. With no members nothing is
     * appended or linked.
     */
    private void addFollowees(final ViewHolder holder, final int position) {

        final Action action = actions.get(position);

        // n, the number of members on the action, picks among three wordings.
        int n=action.getMembers().size();

        if(n==1){

            // Appending reads the plain text and drops any earlier spans, but the LinkBuilder call
            // below rebuilds every link.
            holder.tvText.setText(holder.tvText.getText().toString()+
                    action.getMembers().get(0).getUsername()+" "+
                    holder.timeOfAction);

            Link link=new Link(action.getMembers().get(0).getUsername()).
                    setUnderlined(false).
                    setHighlightAlpha(0.0f).
                    setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                    setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {

                            containerFragment.changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    });

            // requestorLink and timeLink are used here without the null check buildLinks makes;
            // setGlobalLinks assigns both earlier in the same bind.
            LinkBuilder.on(holder.tvText)
                    .addLink(link)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();
        }else if(n==2){

            // Two members are joined with and, and each name links to its own profile.
            holder.tvText.setText(holder.tvText.getText().toString()+
                    action.getMembers().get(0).getUsername()+" and "+
                    action.getMembers().get(1).getUsername()+" "+
                    holder.timeOfAction);

            Link link1=new Link(action.getMembers().get(0).getUsername()).
                    setUnderlined(false).
                    setHighlightAlpha(0.0f).
                    setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                    setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {

                            containerFragment.changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    });

            Link link2=new Link(action.getMembers().get(1).getUsername()).
                    setUnderlined(false).
                    setHighlightAlpha(0.0f).
                    setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                    setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {

                            containerFragment.changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()),true,true,false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    });

            LinkBuilder.on(holder.tvText)
                    .addLink(link1)
                    .addLink(link2)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();

        }else if(n>=3){

            // Three or more members list two names and a count, e.g. five members give the first
            // name, the second name and 3 more users followed by the time; only the two names are
            // linked.
            holder.tvText.setText(holder.tvText.getText().toString()+
                    action.getMembers().get(0).getUsername()+", "+
                    action.getMembers().get(1).getUsername()+" and "+
                    (n-2)+" more users "+holder.timeOfAction);

            Link link1=new Link(action.getMembers().get(0).getUsername()).
                    setUnderlined(false).
                    setHighlightAlpha(0.0f).
                    setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                    setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {

                            containerFragment.changeFragment(ProfileFragment.getInstance(action.getMembers().get(0).getId()),true,true,false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    });

            Link link2=new Link(action.getMembers().get(1).getUsername()).
                    setUnderlined(false).
                    setHighlightAlpha(0.0f).
                    setTextColor(context.getResources().getColor(R.color.colorPrimaryDark)).
                    setOnClickListener(new Link.OnClickListener() {
                        @Override
                        public void onClick(String clickedText) {

                            containerFragment.changeFragment(ProfileFragment.getInstance(action.getMembers().get(1).getId()),true,true,false);

                            NewNotificationsFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("NotificationTab").setAction("UserNameTapped").build());

                        }
                    });

            LinkBuilder.on(holder.tvText)
                    .addLink(link1)
                    .addLink(link2)
                    .addLink(requestorLink)
                    .addLink(timeLink)
                    .build();
        }
    }

}
