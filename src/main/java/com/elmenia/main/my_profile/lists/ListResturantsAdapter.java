/*
 * Binds a list of restaurants into rows that show a lead image, the name and a line built from the
 * post count and cuisines. The adapter keeps the caller's list as given, so the caller changes it
 * and then notifies. Tapping a row asks the containing fragment to open the RestaurantFragment for
 * that restaurant. ViewHolder looks up the row's views once per inflated row, and onBindViewHolder
 * fills them for each position.
 */
package com.elmenia.main.my_profile.lists;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Restaurant;

import java.util.ArrayList;

public class ListResturantsAdapter extends RecyclerView.Adapter<ListResturantsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Restaurant> restaurants;
    /**
     * The fragment that opens a tapped restaurant's screen. It must be non-null for clicks to
     * work.
     */
    private BaseFragment containerFragment;

    public ListResturantsAdapter(Context applicationContext, ArrayList<Restaurant> restaurants, BaseFragment containerFragment) {
        context = applicationContext;
        this.restaurants = restaurants;
        this.containerFragment = containerFragment;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.lists_resturant_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Restaurant restaurant = restaurants.get(position);
        String imageUrl = restaurant.getLead_image_url();
        if (!imageUrl.startsWith("https://") && !imageUrl.startsWith("http://")) {
            imageUrl = "https://" + imageUrl;
        }
        // The same placeholder shows while loading and when loading fails.
        Picasso.with(context).load(imageUrl).placeholder(R.drawable.placeholder_post).error(R.drawable.placeholder_post).into(holder.ivResturant);
        holder.tvRestaurant.setText(restaurant.getName());
        // Code point 183 is the middle dot used as the separator. Each cuisine adds its name
        // followed by another dot.
        String description = restaurant.getNum_posts() + " Posts  " + new String(Character.toChars(183));
        String dot = new String(Character.toChars(183));
        if (restaurant.getCuisines() != null) {
            for (int i = 0; i < restaurant.getCuisines().length; i++) {
                description += " " + restaurant.getCuisines()[i].getName() + " " + dot;
            }
        }
        // The last character is dropped when it is the separator. For 3 posts with Thai and Sushi,
        // "3 Posts  · Thai · Sushi ·" becomes "3 Posts  · Thai · Sushi ". With no cuisines, "3
        // Posts  ·" becomes "3 Posts  ".
        if (description.trim().endsWith(dot)) {
            description = description.substring(0, description.length() - 1);
        }
        holder.tvDescription.setText(description);
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The restaurant is captured per bind, so a recycled row opens the restaurant it
                // was last bound to.
                containerFragment.changeFragment(RestaurantFragment.getInstance(restaurant.getId()), true, false, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    /**
     * Holds the row's container, image and two text views, looked up once when the row is
     * inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout list_item_container;
        public ImageView ivResturant;
        public TextView tvRestaurant, tvDescription;

        public ViewHolder(View itemView) {
            super(itemView);
            ivResturant = (ImageView) itemView.findViewById(R.id.ivResturant);
            tvRestaurant = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
        }
    }
}
