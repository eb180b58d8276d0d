/*
 * Binds restaurants for the map screen in one of two row layouts, chosen by the container
 * MapFragment's tier. Tier 1 rows show up to three preview images and a line with the post count,
 * cuisines and neighbourhood. Tiers 0, -1, 2 and 3 show a single thumbnail and the post count.
 * Both kinds number the rows from 1 and open the restaurant's fragment through the container
 * fragment when tapped. Building the adapter sends an analytics screen view, and tier-1 taps also
 * send an event.
 */
package com.elmenia.main.map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Cuisine;
import com.elmenia.util.models.Restaurant;

import java.util.ArrayList;

public class LocationResturantsAdapter extends RecyclerView.Adapter<LocationResturantsAdapter.ViewHolder> {
    private final Context context;
    /**
     * The list is held, not copied, so the owner's changes show after a notify call.
     */
    private final ArrayList<Restaurant> restaurants;
    private BaseFragment containerFragment;
    private AnalyticsApplication analytics;
    private Tracker mTracker;

    public LocationResturantsAdapter(Context context, ArrayList<Restaurant> restaurants, BaseFragment containerFragment) {
        // The container's activity must be attached, and its Application must be an
        // AnalyticsApplication, or this cast fails. Each new adapter sends one screen view.
        analytics = (AnalyticsApplication) containerFragment.getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Browse - Map");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        this.context = context;
        this.restaurants = restaurants;
        this.containerFragment = containerFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view = null;
        // getItemViewType returns only 1 or 2, so a view is always inflated here.
        if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loaction_resturants_type_one_list_item, parent, false);
        else if (viewType == 2)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.loaction_resturants_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Restaurant restaurant = restaurants.get(position);

        // containerFragment must be a MapFragment. The tier is read at each bind, so rows bound
        // before a tier change keep their old look until they are rebound.
        int tier = ((MapFragment) containerFragment).getTier();
        if (tier == 2 || tier == 3 || tier == 0 || tier == -1) {
            String url = restaurant.getLead_thumbnail_url();
            // A URL starting with "https" also passes the "http" check and is left as it is. A
            // null URL is passed on unchanged.
            if (url != null && !url.startsWith("http")) {
                url = "http://" + url;
            }

            GlideApp.with(context).load(url).placeholder(R.drawable.search_restaurant_placeholder).into(holder.ivResturant);
            holder.list_item_container.setPadding(50, 0, 16, 0);
            // The addition runs before the text is joined, so position 0 reads "1. " followed by
            // the name.
            holder.tvName.setText(position + 1 + ". " + restaurant.getName());
            String description = restaurant.getNum_posts() + " Posts";


            holder.tvDescription.setText(description);

            holder.list_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("TAG", "restaurant id clicked: " + restaurant.getId());
                    containerFragment.changeFragment(RestaurantFragment.getInstance(restaurant.getId()), true, true, false);
                }
            });
        } else if (tier == 1) {
            ArrayList<String> previewThumbnails = restaurant.getTop_thumbnails();
            // Clearing all three slots first keeps a recycled row from showing another
            // restaurant's images when this one has fewer than three thumbnails.
            GlideApp.with(context).clear(holder.ivPreview1);
            GlideApp.with(context).clear(holder.ivPreview2);
            GlideApp.with(context).clear(holder.ivPreview3);

            // Only the first three thumbnails have a preview slot
            for (int i = 0; i < previewThumbnails.size(); i++) {
                String PreviewUrl =
                        previewThumbnails.get(i);
                if (!PreviewUrl.startsWith("http")) {
                    // The prefixed URL is written back into the restaurant's own list, so later
                    // binds find it already prefixed.
                    previewThumbnails.set(i, "http://" + PreviewUrl);
                }
                if (i == 0) {
                    GlideApp.with(context).load(previewThumbnails.get(0)).thumbnail(0.2f).into(holder.ivPreview1);
                }
                if (i == 1) {
                    GlideApp.with(context).load(previewThumbnails.get(1)).thumbnail(0.2f).into(holder.ivPreview2);
                }
                if (i == 2) {
                    GlideApp.with(context).load(previewThumbnails.get(2)).thumbnail(0.2f).into(holder.ivPreview3);
                }
            }

            holder.tvName.setText(position + 1 + ". " + restaurant.getName());
            String description = restaurant.getNum_posts() + " Posts";


            // 183 is the middle dot separator
            Cuisine[] cuisines = restaurant.getCuisines();
            if (cuisines.length > 0) {
                description += " " + new String(Character.toChars(183));
            }
            for (int i = 0; i < cuisines.length; i++) {
                description += " " + cuisines[i].getName() + " /";
            }
            // Drop the trailing "/" after the last cuisine
            if (cuisines.length > 0) {
                // For 12 posts with Pizza and Pasta the text is "12 Posts · Pizza / Pasta /", and
                // cutting one character gives "12 Posts · Pizza / Pasta " with a trailing space.
                // That space sits before the next dot, so neighbourhood Soho then makes "12 Posts
                // · Pizza / Pasta · Soho".
                description = description.substring(0, description.length() - 1);
            }

            if (restaurant.getNeighborhood_name() != null && !restaurant.getNeighborhood_name().isEmpty()) {
                description += new String(Character.toChars(183));
                description += " " + restaurant.getNeighborhood_name();
            }

            holder.tvDescription.setText(description);

            holder.list_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    containerFragment.changeFragment(RestaurantFragment.getInstance(restaurant.getId()), true, true, false);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("BrowseMap")
                            .setAction("RestaurantSelected id: "+restaurant.getId())
                            .build());
                }
            });
        }


        Log.d("TAG", position + " , height: " + holder.list_item_container.getHeight());

    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    @Override
    public int getItemViewType(int position) {
        // This and onBindViewHolder read the same tier, so the holder's layout matches the views
        // that bind fills.
        if (((MapFragment) containerFragment).getTier() == 1)
            return 1;
        else
            return 2;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so a row's id changes when it moves.
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvDescription;
        TextView tvCreateRestaurant;
        ImageView ivResturant, ivMore;
        ImageView ivPreview1, ivPreview2, ivPreview3;
        LinearLayout imagesConatiner, list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            tvCreateRestaurant = (TextView) itemView.findViewById(R.id.tvCreateRestaurant);
            ivResturant = (ImageView) itemView.findViewById(R.id.ivResturant);
            ivMore = (ImageView) itemView.findViewById(R.id.ivMore);
            ivPreview1 = (ImageView) itemView.findViewById(R.id.ivPreview1);
            ivPreview2 = (ImageView) itemView.findViewById(R.id.ivPreview2);
            ivPreview3 = (ImageView) itemView.findViewById(R.id.ivPreview3);
            imagesConatiner = (LinearLayout) itemView.findViewById(R.id.imagesConatiner);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
        }

    }
}
