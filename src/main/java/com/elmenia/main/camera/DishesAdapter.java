/*
 * Shows a restaurant's dishes as rows with image, name and post count, and opens RateDishFragment
 * when a row is tapped. The restaurant id and name, photo path, edit flags, home-made flag and
 * bitmap given to the adapter are copied into that fragment's arguments or setter. The filter name
 * is read from the container, which must be a ChooseDishFragment for the cast to succeed.
 */
package com.elmenia.main.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.GlideApp;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Dish;

import java.util.ArrayList;

public class DishesAdapter extends RecyclerView.Adapter<DishesAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list is kept by reference. Later changes to it appear only after the caller
     * notifies the adapter.
     */
    private final ArrayList<Dish> dishes;
    private String path;

    private BaseFragment containerFragment;
    private int resturantId;
    private String restaurantName;
    private boolean isEditPost;
    private Bitmap bitmap;
    private boolean editedRestaurant;
    private boolean homeMade;

    public DishesAdapter(Context context, ArrayList<Dish> dishes, int id, String name, String path, BaseFragment containerFragment, boolean isEditPost,
                         boolean editedRestaurant, boolean homeMade) {
        this.context = context;
        this.dishes = dishes;
        this.resturantId = id;
        this.restaurantName = name;
        this.path = path;
        this.containerFragment = containerFragment;
        this.isEditPost = isEditPost;
        this.editedRestaurant = editedRestaurant;
        this.homeMade = homeMade;
    }

    /**
     * The bitmap is read only when a row is tapped, so it can be set at any time before that.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dish_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Dish dish = dishes.get(position);

        String imageUrl = dish.getLead_image_url();
        if (imageUrl != null) {
            if (!imageUrl.startsWith("http")) {
                imageUrl = "http://" + imageUrl;
            }

            GlideApp.with(context).load(imageUrl).placeholder(R.drawable.add_dish_placeholder).into(holder.ivDish);
        } else {
            // Clearing any pending Glide load stops a recycled row from later showing the previous
            // dish's image.
            GlideApp.with(context).clear(holder.ivDish);
            holder.ivDish.setImageResource(R.drawable.add_dish_placeholder);
        }
        holder.tvDish.setText(dish.getName());
        // A dish with id 0 shows the label "Add new Dish" in place of its post count.
        if (dish.getId() == 0) {
            holder.tvDishNumPosts.setText("Add new Dish");
        } else {
            holder.tvDishNumPosts.setText(dish.getNum_posts()+"");
        }
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before switching fragments so it does not stay over the
                // rating screen.
                Methods.hideKeyboard(context,v);
                BaseFragment push_photo = new RateDishFragment();
                Bundle bundle = new Bundle();
                bundle.putString("path", path);
                bundle.putString("name", dish.getName());
                bundle.putString("restaurant_name",restaurantName);
                bundle.putInt("restaurant_id",resturantId);
                bundle.putBoolean("home_made",homeMade);
                bundle.putString("image_filter",((ChooseDishFragment)containerFragment).getFilterName());
                bundle.putBoolean("edit_post",isEditPost);
                // "edited_dish" receives the same value as "edit_post".
                bundle.putBoolean("edited_dish",isEditPost);
                bundle.putBoolean("edited_restaurant",editedRestaurant);
                push_photo.setArguments(bundle);
                ((RateDishFragment)push_photo).setBitmap(bitmap);
                containerFragment.changeFragment(push_photo, true, false,false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dishes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private static final String PREFS_FILE_NAME = "prefs";
        private static final String COOKIE_KEY = "Cookie";

        public ImageView ivDish;
        public TextView tvDish;
        public TextView tvDishNumPosts;
        public LinearLayout list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);

            ivDish = (ImageView) itemView.findViewById(R.id.ivDish);
            tvDish = (TextView) itemView.findViewById(R.id.tvDish);
            tvDishNumPosts = (TextView) itemView.findViewById(R.id.tvDishNumPosts);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
        }

    }
}
