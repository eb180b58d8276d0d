/*
 * Binds menu dishes, grouped into sections, to a sticky-header grid: names gives each header's
 * title and dishes the items under it, matched by section index. Each row shows a shortened name,
 * its post count, the best available image and a want toggle. Tapping the toggle posts want_post
 * or unwant_post, and once the server confirms, the Dish flag flips and that one item rebinds.
 * Tapping the row body fetches the dish's posts and opens them in a UsersFragmentLinear pushed
 * through containerFragment, with the shared clicked flag letting only one such request run at a
 * time.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StickyHeaderDishesAdapter extends StickyHeaderGridAdapter {

    private BaseFragment containerFragment;
    private Context context;
    private ArrayList<String> names;
    private List<List<Dish>> dishes;
    /**
     * True while a post-list request from any row is in flight. One flag serves every row, so a
     * tap on a second dish is ignored until the first request's callback resets it.
     */
    private boolean clicked;

    public StickyHeaderDishesAdapter(Context ctx, ArrayList<String> names, List<List<Dish>> dishes, BaseFragment containerFragment) {
        this.context = ctx;
        this.names = names;
        this.dishes = dishes;
        this.containerFragment = containerFragment;
    }

    @Override
    public int getSectionCount() {
        // The section count comes from dishes alone, so names needs at least as many entries or
        // onBindHeaderViewHolder fails for the extra sections.
        return dishes.size();
    }

    @Override
    public int getSectionItemCount(int section) {
        return dishes.get(section).size();
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_menu_header, parent, false);
        return new MyHeaderViewHolder(view);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_menu_list_item, parent, false);
        return new MyItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section) {
        MyHeaderViewHolder myHeaderViewHolder = (MyHeaderViewHolder) viewHolder;
        myHeaderViewHolder.tvTitle.setText(names.get(section));
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, final int section, final int position) {
        MyItemViewHolder myItemViewHolder = (MyItemViewHolder) viewHolder;

        // The listeners below read the want flag from this object, while wantDish and unwantDish
        // look the dish up again by section and position.
        final Dish dish = dishes.get(section).get(position);

        String dish_name;
        // Names longer than 37 characters keep their first 36 and gain "...", so a 40-character
        // name shows as 39 characters; a name of exactly 37 is shown whole.
        if (dish.getName().length() > 37)
            dish_name = dish.getName().substring(0, 36) + "...";
        else
            dish_name = dish.getName();

        myItemViewHolder.tvDish.setText(dish_name);
        myItemViewHolder.tvDishCount.setText("(" + dish.getNum_posts() + ")");

        String imagePath = getBestImage(dish);

        // Glide loads the URL from getBestImage into the recycled image view, replacing any load
        // the previous binding started on it.
        Glide.with(context).load(imagePath).into(myItemViewHolder.ivDish);

        // The icon reflects the model flag at bind time; after a confirmed toggle,
        // notifySectionItemChanged rebinds the row, and that is how the icon changes.
        if (dish.isAlready_wanted()) {
            myItemViewHolder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
        } else {
            myItemViewHolder.ivWantTry.setImageResource(R.drawable.white_wanna_try);
        }

        myItemViewHolder.ivWantTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice reads the current flag, so repeated taps alternate between the two
                // requests only after a server confirmation has updated it.
                if (dish.isAlready_wanted()) {
                    unwantDish(section, position);
                } else {
                    wantDish(section, position);
                }
            }
        });

        myItemViewHolder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clicked) {
                    return;
                }

                // Set before the request is built, so a second tap arriving while it runs returns
                // early.
                clicked = true;
                // Related data the list_posts request asks to embed in each post, sent as one
                // comma-separated includes value.
                String includes = "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table";
                new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                        .addParams("dish_id", dish.getId())
                        .addParams("includes", includes)
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject server_response, Handler handler) {
                                try {
                                    JSONArray jsonArray = server_response.getJSONArray("posts");
                                    // The anonymous TypeToken subclass keeps the generic
                                    // ArrayList<Post> type, so Gson builds Post objects rather
                                    // than maps.
                                    Type listType = new TypeToken<ArrayList<Post>>() {
                                    }.getType();
                                    final ArrayList<Post> posts = new Gson().fromJson(jsonArray.toString(), listType);

                                    UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                                    // The whole list is handed over, from index 0 to posts.size();
                                    // an empty posts array still opens the screen, with nothing in
                                    // it.
                                    usersFragmentLinear.setPosts(posts, 0, posts.size());

                                    Bundle args = new Bundle();
                                    args.putString("title", "Menu");
                                    usersFragmentLinear.setArguments(args);

                                    containerFragment.changeFragment(usersFragmentLinear, true, true, false);

                                    // The flag is cleared on success, on a JSON error and in
                                    // onFailure, so every completed response allows tapping again.
                                    clicked = false;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    clicked = false;
                                }
                            }

                            @Override
                            public void onFailure(JSONObject server_response) {
                                clicked = false;
                            }
                        });
            }
        });
    }

    /**
     * Posts the dish id with the session cookie. Only a response whose "wanted" field is true
     * marks the dish wanted, and the model change and rebind are posted through the handler the
     * callback receives. A false or missing field, or a failure, leaves the flag and the icon
     * unchanged.
     */
    private void wantDish(final int section, final int position) {

        new WNDhttpRequest.Builder(context, "want_post", HttpMethod.POST)
                .addParams("id", dishes.get(section).get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject server_response, Handler handler) {
                        try {
                            if (server_response.getBoolean("wanted")) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Section and position were fixed when the row was bound;
                                        // the update goes to whatever dish sits at those indexes
                                        // when the runnable runs.
                                        dishes.get(section).get(position).setAlready_wanted(true);
                                        notifySectionItemChanged(section, position);
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject server_response) {
                        Log.wtf("TAG", "Fail: " + server_response);
                    }
                });
    }

    /**
     * Mirrors wantDish against unwant_post, confirming through the "unwanted" field and clearing
     * the flag instead.
     */
    private void unwantDish(final int section, final int position) {

        new WNDhttpRequest.Builder(context, "unwant_post", HttpMethod.POST)
                .addParams("id", dishes.get(section).get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject server_response, Handler handler) {
                        try {
                            if (server_response.getBoolean("unwanted")) {

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dishes.get(section).get(position).setAlready_wanted(false);
                                        notifySectionItemChanged(section, position);
                                    }
                                });

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject server_response) {
                        Log.wtf("TAG", "Fail: " + server_response);
                    }
                });
    }

    private String getBestImage(Dish dish) {
        String imagePath = dish.getLead_image_750_url();

        if (imagePath == null || imagePath.isEmpty()) {
            imagePath = dish.getLead_thumbnail_url();
        }

        if (imagePath != null && !imagePath.startsWith("http")) {
            imagePath = "http://" + imagePath;
        }

        Log.d("TAG", "image url: " + imagePath);
        return imagePath;
    }

    /**
     * Header holder exposing the title view that onBindHeaderViewHolder fills with
     * names.get(section).
     */
    public static class MyHeaderViewHolder extends HeaderViewHolder {

        TextView tvTitle;

        MyHeaderViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvSection);
        }
    }

    /**
     * Item holder that looks up the row's views once, at creation, so binding does not repeat
     * findViewById calls.
     */
    public static class MyItemViewHolder extends ItemViewHolder {

        ImageView ivDish;
        ImageView ivWantTry;
        TextView tvDish;
        RelativeLayout list_item_container;
        TextView tvDishCount;

        MyItemViewHolder(View itemView) {
            super(itemView);

            ivDish = (ImageView) itemView.findViewById(R.id.ivDish);
            ivWantTry = (ImageView) itemView.findViewById(R.id.ivWantTry);
            tvDish = (TextView) itemView.findViewById(R.id.tvDish);
            tvDishCount = (TextView) itemView.findViewById(R.id.tvDishCount);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
        }
    }
}
