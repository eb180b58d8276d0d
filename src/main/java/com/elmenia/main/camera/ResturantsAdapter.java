/*
 * Binds a list of Restaurant items into RecyclerView rows, in one of several modes chosen by
 * constructor flags. In create-post mode, tapping a row posts "create_restaurant" to the server,
 * and on success it opens ChooseDishFragment with the returned id, the path, the bitmap and the
 * filter name. In the other modes a row shows neighborhoods and cuisines, or address, city and
 * post count when searching, or a wanted-dish count. Tapping a row then opens RestaurantFragment
 * and logs analytics, or, when choosing a list, toggles the restaurant's selected flag, which
 * getSelectedResturatns collects later. Selection lives on the Restaurant objects, so it survives
 * view recycling.
 */
package com.elmenia.main.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.my_profile.lists.ChooseListRestaurantsFragment;
import com.elmenia.main.search.SearchFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.GlideApp;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ResturantsAdapter extends RecyclerView.Adapter<ResturantsAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Restaurant> restaurants;
    private boolean isCreatePost, isSearchPlaces;
    private BaseFragment containerFragment;
    private boolean isWannaTryFragment;
    private boolean editPost;
    private boolean isChooseListRestaurnatsFragment;

    private String path;

    private Bitmap bitmap;
    private Tracker mTracker;
    private AnalyticsApplication analytics;

    /**
     * Read only when a create-post row's server request succeeds, so it must be set before then.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Sends a "Browse - Map" screen view each time an adapter is built, whatever the mode.
     * containerFragment must be attached to an activity whose application is an
     * AnalyticsApplication. The places list is kept by reference, not copied.
     */
    public ResturantsAdapter(Context context, ArrayList<Restaurant> places, String path,
                             boolean isCreatePost, boolean isSearchPlaces, BaseFragment containerFragment,
                             boolean isWannaTryFragment, boolean isChooseListRestaurnatsFragment, boolean editPost) {
        analytics = (AnalyticsApplication) containerFragment.getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Browse - Map");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        this.context = context;
        this.restaurants = places;
        this.path = path;
        this.isCreatePost = isCreatePost;
        this.isSearchPlaces = isSearchPlaces;
        this.containerFragment = containerFragment;
        this.isWannaTryFragment = isWannaTryFragment;
        this.isChooseListRestaurnatsFragment = isChooseListRestaurnatsFragment;
        this.editPost = editPost;
    }

    /**
     * Scans every restaurant in order and returns a new list of those flagged selected, or an
     * empty list if none are.
     */
    public ArrayList<Restaurant> getSelectedResturatns() {
        ArrayList<Restaurant> selectedRestaurants = new ArrayList<>();
        for (int i = 0; i < restaurants.size(); i++) {
            if (restaurants.get(i).isSelected()) {
                selectedRestaurants.add(restaurants.get(i));
            }
        }

        return selectedRestaurants;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.place_list_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Restaurant restaurant = restaurants.get(position);
        String pictureUrl = restaurant.getLead_thumbnail_url();
        if (pictureUrl != null && !pictureUrl.startsWith("http")) {
            pictureUrl = "http://" + pictureUrl;
        }
        GlideApp.with(context).load(pictureUrl).placeholder(R.drawable.search_restaurant_placeholder).into(holder.ivResturant);
        // Create-post rows show the name and the address, and hide the description and the more
        // icon.
        if (isCreatePost) {
            holder.tvName.setText(restaurant.getName());

            holder.tvDescription.setVisibility(View.GONE);

            holder.tvCreateRestaurant.setText(restaurant.getAddress());
            holder.tvCreateRestaurant.setVisibility(View.VISIBLE);

            holder.ivMore.setVisibility(View.GONE);

            holder.list_item_container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "create_restaurant", HttpMethod.POST)
                            .addParams("name", restaurant.getName())
                            .sendCookie();

                    // Home-made and custom restaurants send an empty foursquare_id plus the
                    // current member as owner, so Member.getCurrentMember() must not be null here.
                    // All other restaurants send their own Foursquare id.
                    if (restaurant.isHome_made() || restaurant.isCustom_restaurant()) {
                        builder.addParams("foursquare_id", "");
                        builder.addParams("owner_id", Member.getCurrentMember().getId());
                    } else {
                        builder.addParams("foursquare_id", restaurant.getFoursquare_id());
                    }

                    builder.build(new OnServerResponseListener() {

                        @Override
                        public void onSuccess(final JSONObject data, final Handler mainThreadHandler) {
                            // The view and fragment work is posted to the supplied handler instead
                            // of running inside the callback itself.
                            mainThreadHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Methods.hideKeyboard(context, holder.itemView);
                                        // The response must hold an integer "id"; if it does not,
                                        // the JSONException is printed and no navigation happens.
                                        int restaurantId = data.getInt("id");

                                        ChooseDishFragment openChooseDishFragment = new ChooseDishFragment();
                                        Bundle args = new Bundle();
                                        args.putString("path", path);
                                        args.putString("restaurant_name", restaurant.getName());
                                        args.putInt("restaurant_id", restaurantId);
                                        args.putBoolean("home_made", restaurant.isHome_made());
                                        args.putBoolean("edit_post", editPost);
                                        // In this mode containerFragment must be a
                                        // ChooseRestaurantFragment, or the cast fails.
                                        args.putString("image_filter", ((ChooseRestaurantFragment) containerFragment).getFilterName());
                                        // Marks the restaurant as changed only while editing, so
                                        // RateDishFragment later copies the new restaurant name
                                        // and id into the summary.
                                        if (editPost) {
                                            args.putBoolean("edited_restaurant", true);
                                        }
                                        openChooseDishFragment.setArguments(args);
                                        openChooseDishFragment.setBitmap(bitmap);
                                        containerFragment.changeFragment(openChooseDishFragment, true, false, false);
                                        mTracker.setScreenName("Create Post - Find Restaurant");
                                        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                        // Failures are ignored, so the user stays on the list with no message.
                        @Override
                        public void onFailure(JSONObject data) {

                        }
                    });
                }
            });
        } else {
            holder.tvName.setText(restaurant.getName());
            // Joins names with " / " and then cuts the last two characters. For example, "A" and
            // "B" give "A / B / ", which becomes "A / B ", keeping one trailing space. The
            // cuisines string is built the same way.
            String neighborhoods = "";
            if (restaurant.getNeighborhoods() != null) {
                for (int i = 0; i < restaurant.getNeighborhoods().size(); i++) {
                    neighborhoods += restaurant.getNeighborhoods().get(i).getName() + " / ";
                }
            }
            if (neighborhoods.length() > 0) {
                neighborhoods = neighborhoods.substring(0, neighborhoods.length() - 2);
            }
            String cuisines = "";
            if (restaurant.getCuisines() != null) {
                for (int i = 0; i < restaurant.getCuisines().length; i++) {
                    cuisines += restaurant.getCuisines()[i].getName() + " / ";
                }
            }
            if (cuisines.length() > 0) {
                cuisines = cuisines.substring(0, cuisines.length() - 2);
            }

            String description;
            // Outside search, the description is neighborhoods, then the code point 183 character,
            // then cuisines. In search, it is the address and city around that character, and
            // tvCreateRestaurant shows the post count plus the first cuisine, if there is one.
            if (!isSearchPlaces) {
                description = neighborhoods + new String(Character.toChars(183)) + cuisines;
            } else {
                // A missing city becomes an empty string instead of throwing.
                String city = restaurant.getCity() == null ? "" : restaurant.getCity().getName();
                description = restaurant.getAddress() + " " + new String(Character.toChars(183)) + " " + city;
                String postsString = restaurant.getNum_posts() + " Posts " + new String(Character.toChars(183));

                if (restaurant.getCuisines() != null && restaurant.getCuisines().length > 0) {
                    String cuisine = restaurant.getCuisines()[0].getName();
                    postsString += " " + cuisine;
                }
                holder.tvCreateRestaurant.setText(postsString);
                holder.tvCreateRestaurant.setVisibility(View.VISIBLE);
            }
            // Wanna-try rows replace the description with a count: 1 gives "1 dish", 3 gives "3
            // dishes", and 0 leaves the text empty. LinkBuilder then styles the count bold in
            // colorPrimaryDark, and its click handler does nothing.
            if (isWannaTryFragment) {
                String dishes = restaurant.getNum_wanted_posts() + " " +
                        (restaurant.getNum_wanted_posts() > 1 ? "dishes" : "dish");
                String countString = "You wanna try " + dishes + " here";
                if (restaurant.getNum_wanted_posts() > 0) {
                    holder.tvDescription.setText(countString);
                } else {
                    holder.tvDescription.setText("");
                }

                LinkBuilder.on(holder.tvDescription).addLink(new Link(dishes)
                        .setUnderlined(false)
                        .setBold(true)
                        .setHighlightAlpha(0)
                        .setTextColor(context.getResources().getColor(R.color.colorPrimaryDark))
                        .setOnClickListener(new Link.OnClickListener() {
                            @Override
                            public void onClick(String clickedText) {

                            }
                        })).build();
            } else {
                holder.tvDescription.setText(description);
            }
            // List-choosing rows get the toggle listener below instead of navigation.
            if (!isCreatePost && !isChooseListRestaurnatsFragment) {
                holder.list_item_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        containerFragment.changeFragment(RestaurantFragment
                                .getInstance(restaurant.getId()), true, true, false);
                        // Search taps also save the place through DataSource and send an event on
                        // SearchFragment's static tracker, which must already be set up.
                        if (isSearchPlaces) {
                            DataSource ds = DataSource.getInstance(context);
                            ds.savePlace(restaurant.getName(), restaurant.getId());

                            //Google Analytics:SEARCH PAGE:MAP TAB:Restaurant Selected
                            mTracker.setScreenName("Browse - Map");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("BrowseMap")
                                    .setAction("RestaurantSelected id: " + restaurant.getId())
                                    .build());
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Explore-SearchRestaurants")
                                    .setAction("PushToRestaurant")
                                    .build());

                        } else {
                            //Google Analytics:USER PROFILE:OTHER USER'S PROFILES:Restaurant Tapped
                            mTracker.setScreenName("User Profile - Other - Posts");
                            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Profile")
                                    .setAction("RestaurantTapped")
                                    .build());
                        }
                    }
                });
            }
            // The checkbox is set from the restaurant on every bind because holders are reused
            // across rows. It is made non-clickable so that taps reach the row's listener.
            if (isChooseListRestaurnatsFragment) {
                holder.checkbox.setChecked(restaurant.isSelected());
                holder.ivMore.setVisibility(View.GONE);
                holder.checkbox.setVisibility(View.VISIBLE);
                holder.checkbox.setClickable(false);

                // In list-choosing mode the description shows only the post count.
                String postsString = restaurant.getNum_posts() + " Posts " + new String(Character.toChars(183)) + " ";
                holder.tvDescription.setText(postsString);


                holder.list_item_container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deselecting removes this restaurant from the container's selection,
                        // and selecting asks the container to confirm.
                        if (restaurant.isSelected()) {
                            restaurant.setSelected(false);
                            ((ChooseListRestaurantsFragment) containerFragment).removeRestaurant(restaurant);
                        } else {
                            restaurant.setSelected(true);
                            ((ChooseListRestaurantsFragment) containerFragment).confirmRestaurants();
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    /**
     * Looks up each row view once when the holder is created, so binding does no view searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvDescription, tvCreateRestaurant;
        ImageView ivResturant, ivMore;
        CheckBox checkbox;
        LinearLayout list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            tvCreateRestaurant = (TextView) itemView.findViewById(R.id.tvCreateRestaurant);
            ivResturant = (ImageView) itemView.findViewById(R.id.ivResturant);
            ivMore = (ImageView) itemView.findViewById(R.id.ivMore);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
        }
    }

}
