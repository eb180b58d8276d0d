/*
 * Binds RestaurantsList entries to rows showing a name, an owner or count line with a tappable
 * username, and a thumbnail; tapping a row opens a ResturantsListFragment through the host
 * fragment's changeFragment. In my-lists mode (isMyListFragment) rows get DRAFTS, POSTED and
 * CREATED BY OTHERS headers for list types 0, 1 and 2. The headers rely on adapter fields that
 * remember where each header was first drawn. That state lives across binds, so resetFirsts must
 * run before the list is rebound from scratch, for example after its contents change.
 */
package com.elmenia.main.globals.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.my_profile.lists.ResturantsListFragment;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.main.search.SearchListsFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.RestaurantsList;

import java.util.ArrayList;

public class ResturantsListsAdapter extends RecyclerView.Adapter<ResturantsListsAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<RestaurantsList> lists;
    private boolean isMyListFragment;
    private BaseFragment containerFragment;
    /**
     * Id of the member signed in when the adapter was built; compared with each list's creator to
     * decide whether ivMore is hidden.
     */
    private final int userId;
    /**
     * Each flag stays true until a header for that type has been drawn; the matching position
     * field keeps that row's index, with -1 meaning none yet.
     */
    private boolean isFirstDraft = true;
    private boolean isFirstPublish = true;
    private boolean isFirstOthers = true;
    private int firstDraftPos = -1;
    private int firstPublishPos = -1;
    private int firstOtherPos = -1;


    public ResturantsListsAdapter(Context context, ArrayList<RestaurantsList> lists, BaseFragment containerFragment, boolean isMyListFragment) {
        this.context = context;
        this.lists = lists;
        this.containerFragment = containerFragment;
        this.isMyListFragment = isMyListFragment;
        userId = Member.getCurrentMember().getId();
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.place_list_item, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Returns the header state to its start so the next bind of each type draws its header again;
     * without it, after data changes, headers stay tied to the old positions.
     */
    public void resetFirsts() {
        isFirstDraft = true;
        isFirstPublish = true;
        isFirstOthers = true;
        firstDraftPos = -1;
        firstPublishPos = -1;
        firstOtherPos = -1;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // The type picks both the description format and, in my-lists mode, the section header: 0
        // for drafts, 1 for posted, 2 for created by others.
        int sectionType = lists.get(position).getType();
        final RestaurantsList list = lists.get(position);

        holder.tvName.setText(list.getName());

        if (isMyListFragment) {
            if (sectionType != 2) {
                holder.tvDescription.setText(list.getNum_restaurants() + " Restaurants");
            } else {
                // Type 2 lists belong to other members, so the creator's username comes first,
                // then the character with code point 183 as a separator, then the count, giving
                // "By <username>", the separator and " 4 Restaurants".
                holder.tvDescription.setText("By " + list.getMember().getUsername() + new String(Character.toChars(183)) + " " + list.getNum_restaurants() + " Restaurants");
            }
        } else {
            holder.tvDescription.setText("By " + list.getMember().getUsername());
        }

        // Turns the creator's username, where it appears in tvDescription, into a colored link
        // that opens that member's profile.
        Link usernameLink = new Link(list.getMember().getUsername())
                .setUnderlined(false)
                .setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        containerFragment.changeFragment(ProfileFragment.getInstance(list.getMember().getId()), true, true, false);
                    }
                });

        LinkBuilder.on(holder.tvDescription)
                .addLink(usernameLink)
                .build();

        final String thumbnail_url = list.getThumbnail_url();
        String imageUrl = thumbnail_url.startsWith("http") ? thumbnail_url : "http://" + thumbnail_url;

        Picasso.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.app_icon)
                .into(holder.ivResturant);

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The click reads lists.get(position) at tap time, so it uses whatever sits at that index
        // then.
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Outside my-lists mode, the opened list is recorded through DataSource under its
                // name and id.
                if (!isMyListFragment) {
                    DataSource.getInstance(context).saveList(lists.get(position).getName(), lists.get(position).getId());
                }
                // Sends an analytics event only when the host is the search-lists screen, using
                // the tracker held statically by SearchFragment.
                if (containerFragment instanceof SearchListsFragment) {
                    SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Explore-SearchLists")
                            .setAction("DidClickList")
                            .build());
                }

                ResturantsListFragment fragment = new ResturantsListFragment();
                // The opened fragment receives the list's id, creator id, status and name as
                // arguments.
                Bundle bundle = new Bundle();
                bundle.putInt("list_id", lists.get(position).getId());
                bundle.putInt("list_creator_id", lists.get(position).getMember().getId());
                bundle.putInt("list_status", lists.get(position).getStatus());
                bundle.putString("list_name", lists.get(position).getName());

                fragment.setArguments(bundle);
                containerFragment.changeFragment(fragment, true, false, false);
            }
        });

        // ivMore is hidden for lists created by someone else and for every row in my-lists mode;
        // this method never makes it visible again, which relies on holders not moving between
        // positions (see getItemViewType).
        if (lists.get(position).getMember().getId() != userId || isMyListFragment) {
            holder.ivMore.setVisibility(View.GONE);
        }

        // Hidden by default; only the first row bound for each type in my-lists mode, and later
        // rebinds of that same row, show it.
        holder.tvSectionTitle.setVisibility(View.GONE);
        if (isMyListFragment) {
            String title = "";
            switch (sectionType) {
                case 0:
                    // Example with types [0, 0, 1, 2] bound in order: position 0 sets
                    // firstDraftPos to 0 and shows DRAFTS; position 1 finds the flag cleared and a
                    // different position, so it shows nothing; position 2 shows POSTED and
                    // position 3 shows CREATED BY OTHERS. Scrolling back to 0 matches
                    // firstDraftPos and shows DRAFTS again.
                    if (isFirstDraft || position == firstDraftPos) {
                        firstDraftPos = position;
                        holder.tvSectionTitle.setVisibility(View.VISIBLE);
                        title = "DRAFTS";
                        isFirstDraft = false;
                    }
                    break;
                case 1:
                    if (isFirstPublish || position == firstPublishPos) {
                        firstPublishPos = position;
                        holder.tvSectionTitle.setVisibility(View.VISIBLE);
                        title = "POSTED";
                        isFirstPublish = false;
                    }
                    break;
                case 2:
                    if (isFirstOthers || position == firstOtherPos) {
                        firstOtherPos = position;
                        holder.tvSectionTitle.setVisibility(View.VISIBLE);
                        title = "CREATED BY OTHERS";
                        isFirstOthers = false;
                    }
                    break;
            }
            // Rows without a header get an empty string; outside my-lists mode the title is left
            // untouched.
            holder.tvSectionTitle.setText(title);
        }
    }


    @Override
    public int getItemCount() {
        return lists.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvSectionTitle;
        TextView tvDescription;
        ImageView ivResturant;
        ImageView ivMore;
        LinearLayout list_item_container;

        public ViewHolder(final View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvSectionTitle = (TextView) itemView.findViewById(R.id.tvSectionTitle);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            ivResturant = (ImageView) itemView.findViewById(R.id.ivResturant);
            ivMore = (ImageView) itemView.findViewById(R.id.ivMore);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);

        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position as the view type gives each row its own type, so a recycled holder
     * only comes back for the same position; the per-position visibility settings in
     * onBindViewHolder depend on this.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

}
