/*
 * Turns each Member in a shared list into a row with the member's profile picture, the thumbnail
 * of their last post and a line saying how many dishes they posted at this restaurant. Image URLs
 * without an http prefix get one added. Glide then loads the post thumbnail, and Picasso loads the
 * avatar with a placeholder. LinkBuilder makes parts of the line clickable: the username and the
 * avatar open that member's profile. The dish count and the thumbnail open a UsersFragment for
 * that member and restaurant. Every navigation goes through the container fragment's
 * changeFragment.
 */
package com.elmenia.main.globals.restaurant.inner;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RestuarantsFriendsAdapter extends RecyclerView.Adapter<RestuarantsFriendsAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Member> members;
    private int restaurantId;
    private BaseFragment containerFragment;

    public RestuarantsFriendsAdapter(Context context, ArrayList<Member> members, int restaurantId, BaseFragment containerFragment) {
        this.context = context;
        this.members = members;
        this.restaurantId = restaurantId;
        this.containerFragment = containerFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_friends_list_item,
                parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Member member = members.get(position);

        // Every member needs a last post with a non-null thumbnail URL; a null here, or in the
        // image URL below, throws NullPointerException.
        String thumbnailImage = member.getLast_post().getThumbnail_url();
        String thumbnailImageModef = thumbnailImage;
        if (!thumbnailImage.startsWith("http"))
            thumbnailImageModef = "http://" + thumbnailImage;

        // The thumbnail(0.1f) call shows a copy at a tenth of the size first, while the full image
        // loads.
        Glide.with(context)
                .load(thumbnailImageModef)
                .thumbnail(0.1f)
                .into(holder.ivPostImage);


        String user_image = member.getImage_url();
        String user_image_modef = user_image;
        if (!user_image.startsWith("http"))
            user_image_modef = "http://" + user_image;
        Picasso.with(context)
                .load(user_image_modef)
                .placeholder(R.drawable.user_placeholder)
                .error(R.drawable.user_placeholder)
                .into(holder.ivUserProfile);

        // The text must contain the exact strings the two links below look for. For example,
        // username "user1" with 3 posts gives "user1 posted 3 dishes here", and the links sit on
        // "3 dishes" and "user1".
        holder.tvText.setText(member.getUsername() + " posted " + member.getNum_restaurant_posts() + " dishes here" );

         Link dish = new Link(member.getNum_restaurant_posts() + " dishes")
                .setUnderlined(false)
                .setBold(true)
                 .setHighlightAlpha(0.0f)
                 .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        UsersFragment fragment = new UsersFragment();
                        Bundle bundle = new Bundle();
                        // The thumbnail tap below sends the same four extras, with type 205, so
                        // both ways into UsersFragment must stay in step.
                        bundle.putInt("type", 205);
                        bundle.putInt("count", member.getNum_restaurant_posts());
                        bundle.putInt("id", member.getId());
                        bundle.putInt("restaurantId", restaurantId);
                        fragment.setArguments(bundle);
                        containerFragment.changeFragment(fragment, true, true, false);
                    }
                });
         Link username = new Link(member.getUsername())
                .setUnderlined(false)
                .setBold(true)
                 .setHighlightAlpha(0.0f)
                 .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                .setOnClickListener(new Link.OnClickListener() {
                    @Override
                    public void onClick(String clickedText) {
                        containerFragment.changeFragment(ProfileFragment.getInstance(member.getId()), true, true, false);
                    }
                });
        // This runs after setText so that both link strings can be found in the text the view now
        // holds.
        LinkBuilder.on(holder.tvText).addLink(dish).addLink(username).build();


        // The listeners are set again on every bind, so a recycled row always acts for the member
        // it shows now.
        holder.ivUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                containerFragment.changeFragment(ProfileFragment.getInstance(member.getId()), true, true, false);
            }
        });

        holder.ivPostImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UsersFragment fragment = new UsersFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("type", 205);
                bundle.putInt("count", member.getNum_restaurant_posts());
                bundle.putInt("id", member.getId());
                bundle.putInt("restaurantId", restaurantId);
                fragment.setArguments(bundle);
                containerFragment.changeFragment(fragment, true, true, false);
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count follows the shared list, so members the fragment appends are included once it
        // calls notifyDataSetChanged.
        return members.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView ivUserProfile;
        public TextView tvText;
        public ImageView ivPostImage;

        public ViewHolder(View view) {
            super(view);
            ivUserProfile = (CircleImageView) view.findViewById(R.id.ivUserProfile);
            tvText = (TextView) view.findViewById(R.id.tvText);
            ivPostImage = (ImageView) view.findViewById(R.id.ivPostImage);
        }
    }
}
