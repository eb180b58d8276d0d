/*
 * Backs the horizontal dish carousel. Each item shows the dish's lead image, a name-and-price
 * line, a rating label with the post count, and a wanna-try icon. Tapping an item requests the
 * dish's posts from list_posts, parses them with Gson and opens a UsersFragmentLinear through the
 * container fragment. Tapping the icon sends want_post or unwant_post, depending on the dish's
 * current flag. The flag changes only after the server confirms it; the change is posted on the
 * handler passed with the response, and then that item is rebound, so the icon shows the server's
 * answer and not just the tap.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Dish;
import com.elmenia.util.models.Post;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMenuImagesAdapter extends RecyclerView.Adapter<NewMenuImagesAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Dish> dishes;
    private BaseFragment containerFragment;

    public NewMenuImagesAdapter(Context context, ArrayList<Dish> dishes, BaseFragment containerFragment) {
        this.context = context;
        this.dishes = dishes;
        this.containerFragment = containerFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.new_menu_images_list_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        final Dish dish = dishes.get(position);
        // The 750 image is preferred; when it is null or empty, the lead image URL is used
        // instead.
        String image_url = dish.getLead_image_750_url();
        if (image_url == null || image_url.isEmpty()) {
            image_url = dish.getLead_image_url();
        }
        if (!image_url.startsWith("http")) {
            image_url = "http://" + image_url;
        }
        Glide.with(context).load(image_url).thumbnail(.3f).into(viewHolder.ivImage);

        // The name is followed by a middle dot (U+00B7). Example: a dish named Pasta priced 12
        // gives "Pasta · $ 12", and with a null price it gives "Pasta · " with nothing after.
        String nameAndPrice = dish.getName() + " " + new String(Character.toChars(0x00B7)) + " ";

        String price = dish.getPrice();
        if (price == null) {
            price = "";
        } else {
            price = "$ " + dish.getPrice();
        }

        nameAndPrice += price;

        viewHolder.tvDishNameAndPrice.setText(nameAndPrice);

        String rating = dish.getRating();
        // Takes the digits before the first '.', so "4.0" gives 4 and the label "Must Order". A
        // value outside 1 to 5 leaves the label empty, and the text then starts with " · ".
        int rate = Integer.parseInt(rating.substring(0, rating.indexOf(".")));
        String ratingText = "";
        switch (rate) {
            case 1:
                ratingText = "Avoid";
                break;
            case 2:
                ratingText = "Average";
                break;
            case 3:
                ratingText = "Worth Trying";
                break;
            case 4:
                ratingText = "Must Order";
                break;
            case 5:
                ratingText = "Out Of This World";
                break;
        }
        // Example: rate 4 with 12 posts shows "Must Order · (12)".
        ratingText = ratingText + " " + new String(Character.toChars(0x00B7)) + " (" + dish.getNum_posts() + ")";
        viewHolder.tvRating.setText(ratingText);


        // The icon follows the flag held in the dish, which wantDish and unwantDish update before
        // rebinding the item.
        if (dish.isAlready_wanted()) {
            viewHolder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
        } else {
            viewHolder.ivWantTry.setImageResource(R.drawable.white_wanna_try);
        }

        viewHolder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks list_posts for the posts of this dish, including their comments, mentions,
                // likes and follow state, and then shows them all in a list fragment titled
                // "Menu".
                new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                        .addParams("dish_id", dish.getId())
                        .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject json, Handler handler) {
                                try {
                                    JSONArray postsArray = json.getJSONArray("posts");
                                    ArrayList<Post> posts;
                                    Type listType = new TypeToken<ArrayList<Post>>() {
                                    }.getType();
                                    Gson gson = new Gson();
                                    posts = gson.fromJson(postsArray.toString(), listType);
                                    UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                                    // The whole parsed list is passed, as the range 0 to its size.
                                    usersFragmentLinear.setPosts(posts, 0, posts.size());
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", "Menu");
                                    usersFragmentLinear.setArguments(bundle);
                                    containerFragment.changeFragment(usersFragmentLinear, false, true, false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(JSONObject json) {

                            }
                        });
            }
        });

        // The flag and position are read at tap time from this bind, so each tap sends the request
        // that undoes the current state.
        viewHolder.ivWantTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dish.isAlready_wanted()) {
                    unwantDish(position);
                } else {
                    wantDish(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dishes.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout list_item_container;
        ImageView ivImage, ivWantTry;
        TextView tvDishNameAndPrice, tvRating;

        public ViewHolder(View itemView) {
            super(itemView);
            ivImage = (ImageView) itemView.findViewById(R.id.ivImage);
            ivWantTry = (ImageView) itemView.findViewById(R.id.ivWantTry);
            tvDishNameAndPrice = (TextView) itemView.findViewById(R.id.tvDishNameAndPrice);
            tvRating = (TextView) itemView.findViewById(R.id.tvRating);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
        }
    }

    /**
     * Sends want_post with the dish id. The dish is marked wanted and its item rebound only when
     * the response's "wanted" field is true; otherwise the icon stays as it was.
     */
    private void wantDish(final int position) {
        new WNDhttpRequest.Builder(context, "want_post", HttpMethod.POST)
                .addParams("id", dishes.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        // The update and notifyItemChanged run on the handler supplied with the
                        // response.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (data.getBoolean("wanted")) {
                                        dishes.get(position).setAlready_wanted(true);
                                        notifyItemChanged(position);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        // A failure is only logged, and the dish's flag stays unchanged.
                        Log.wtf("TAG", "Fail: " + data);
                    }
                });
    }

    /**
     * Mirrors wantDish: it sends unwant_post and clears the flag only when the response's
     * "unwanted" field is true.
     */
    private void unwantDish(final int position) {
        new WNDhttpRequest.Builder(context, "unwant_post", HttpMethod.POST)
                .addParams("id", dishes.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (data.getBoolean("unwanted")) {
                                        dishes.get(position).setAlready_wanted(false);
                                        notifyItemChanged(position);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject data) {
                        // A failure is only logged, and the dish keeps its wanted state.
                        Log.wtf("TAG", "Fail: " + data);
                    }
                });

    }
}
