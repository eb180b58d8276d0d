/*
 * Binds a list of Dish objects into grid rows, each showing the dish image, name, post count and a
 * want-to-try toggle. getView reuses rows through a ViewHolder kept in the row tag, formats the
 * text according to showPrice, loads the image chosen by getBestImage with Glide, and sets up two
 * click listeners. Tapping the row fetches the dish's posts and hands them to containerFragment as
 * a new UsersFragmentLinear. Tapping the toggle calls wantDish or unwantDish, which post to the
 * server, flip the dish's already_wanted flag once the server confirms, and call
 * notifyDataSetChanged so getView redraws the icon.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DishGridViewAdapter extends BaseAdapter {

    /**
     * The caller's list reference is stored as is, and getCount, getView and the want/unwant
     * callbacks all index into it, so a position must still point at the same dish when a response
     * arrives.
     */
    private List<Dish> dishes;
    private Context context;
    private BaseFragment containerFragment;
    /**
     * When true, rows show the price and a rating label; when false, only the name and the post
     * count.
     */
    private boolean showPrice;
    @Override
    public int getCount() {
        return dishes.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public DishGridViewAdapter(Context context, List<Dish> dishes, boolean showPrice, BaseFragment containerFragment) {
        this.context = context;
        this.dishes = dishes;
        this.showPrice = showPrice;
        this.containerFragment = containerFragment;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        View row = convertView;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are looked up once and cached in a ViewHolder; a recycled row already
        // carries its holder in its tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            row = inflater.inflate(R.layout.restaurant_menu_list_item, parent, false);
            holder = new ViewHolder();

            holder.ivDish = (ImageView)row.findViewById(R.id.ivDish);
            holder.ivWantTry = (ImageView)row.findViewById(R.id.ivWantTry);
            holder.tvDish = (TextView)row.findViewById(R.id.tvDish);
            holder.tvDishCount = (TextView)row.findViewById(R.id.tvDishCount);
            holder.list_item_container = (RelativeLayout) row.findViewById(R.id.list_item_container);
            row.setTag(holder);
        }
        else {
            holder = (ViewHolder)row.getTag();
        }

        final Dish dish = dishes.get(position);

        String rating = "0";
        String generatedName = "";
        if (showPrice) {
            rating = dish.getRating();
            int ratingEffective = 0;
            // Keeps only the integer part of the rating: for "3.7" the length is 3, so
            // substring(0, 1) gives "3"; a one-character value such as "4" is used unchanged, and
            // a null rating becomes "0".
            if (dish.getRating() != null)
                rating = rating.length() > 1 ? rating.substring(0, rating.indexOf(".")) : rating;
            else
                rating = "0";

            ratingEffective = Integer.parseInt(rating);

            // Maps the whole-number rating to a label, so 3 gives "Worth Trying"; 0 and any value
            // outside 1 to 5 leave the label empty.
            switch (ratingEffective) {
                case 0:
                    generatedName = "";
                    break;
                case 1:
                    generatedName = "Avoid";
                    break;
                case 2:
                    generatedName = "Average";
                    break;
                case 3:
                    generatedName = "Worth Trying";
                    break;
                case 4:
                    generatedName = "Must Order";
                    break;
                case 5:
                    generatedName = "Out Of This World";
                    break;
            }
            // The price is appended after a separator character only when one is present, so
            // "Soup" with price "5" ends in " $ 5".
            String dishName = dish.getName() + (dish.getPrice() != null ? (" " + (new String(Character.toChars(183))) + " $ " + dish.getPrice()) : "");
            holder.tvDish.setText(dishName);
            // An empty label leaves a leading space, so the text reads " (12)"; with a label it
            // reads, for example, "Must Order (12)".
            holder.tvDishCount.setText(generatedName + " (" + dish.getNum_posts() + ")");
        } else {
            holder.tvDish.setText(dish.getName());
            holder.tvDishCount.setText("(" + dish.getNum_posts() + ")");
        }

        // The listener is replaced on every bind, so a recycled row always acts on the dish it
        // currently shows.
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                        .addParams("dish_id", dish.getId())
                        .addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table")
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObject, Handler handler) {
                                JSONArray postsArray = null;
                                try {
                                    postsArray = jsonObject.getJSONArray("posts");
                                    // The TypeToken subclass keeps the generic ArrayList<Post>
                                    // type at runtime, so Gson builds Post elements rather than
                                    // plain maps.
                                    Type listType = new TypeToken<ArrayList<Post>>() {
                                    }.getType();
                                    ArrayList<Post> data = new Gson().fromJson(postsArray.toString(), listType);

                                    UsersFragmentLinear usersFragmentLinear = new UsersFragmentLinear();
                                    usersFragmentLinear.setPosts(data, 0, data.size());
                                    Bundle args = new Bundle();
                                    args.putString("title", "Menu");
                                    usersFragmentLinear.setArguments(args);
                                    containerFragment.changeFragment(usersFragmentLinear, false, true, false);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(JSONObject errorObject) {

                            }
                        });
            }
        });

        // Loading into the reused ImageView replaces any earlier Glide request for that view.
        Glide.with(context)
                .load(getBestImage(dish))
                .into(holder.ivDish);

        // Both branches set the icon, so a recycled row never keeps the state of the dish it
        // showed before.
        if(dish.isAlready_wanted()){
            holder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
        }else{
            holder.ivWantTry.setImageResource(R.drawable.white_wanna_try);
        }

        // The request is chosen from the flag at tap time, so after a confirmed change the next
        // tap sends the opposite request.
        holder.ivWantTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dish.isAlready_wanted())
                    unwantDish(position, holder.ivWantTry);
                else
                    wantDish(position, holder.ivWantTry);
            }
        });

        return row;
    }

    /**
     * Caches the row's child views, so findViewById runs once per inflated row instead of on every
     * bind.
     */
    class ViewHolder {
        ImageView ivDish;
        ImageView ivWantTry;
        TextView tvDish;
        TextView tvDishCount;
        RelativeLayout list_item_container;
    }

    private String getBestImage(Dish dish){
        String url;

        url = dish.getLead_image_750_url();
        if(url == null || url.isEmpty()){
            url = dish.getLead_thumbnail_url();
        }
        if(url != null && !url.startsWith("http"))
            url = "http://" + url;
        Log.d("TAG", "image url: "+url);
        return url;
    }

    private void wantDish(final int position, final ImageView wantTryIv){
        // Disabling the toggle until a response arrives stops repeated taps from sending duplicate
        // requests; each callback path turns it back on.
        wantTryIv.setClickable(false);
        new WNDhttpRequest.Builder(context, "want_post", HttpMethod.POST)
                .addParams("id", dishes.get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        Log.d("TAG", "want dish onSuccess");
                        // The model update and the notify call run as a Runnable posted to the
                        // handler that came with the response.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a true "wanted" value sets the flag; false leaves the
                                    // dish unchanged, and a missing key throws JSONException,
                                    // which is logged.
                                    if(data.getBoolean("wanted")){
                                        Log.d("TAG", "wantDish wanted: true");
                                        dishes.get(position).setAlready_wanted(true);
                                        notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    Log.d("TAG", "wantDish catch error: "+e);
                                }
                                // This runs after success, a false result or a parse error alike.
                                wantTryIv.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorObject) {
                        // On failure already_wanted is untouched, so the icon stays as it was.
                        wantTryIv.setClickable(true);
                        Log.d("TAG","wantDish onFailure: "+errorObject);
                    }
                });
    }

    /**
     * Counterpart of wantDish: it posts unwant_post and clears already_wanted only when "unwanted"
     * is true, disabling and re-enabling the toggle in the same way.
     */
    private void unwantDish(final int position, final ImageView wantTryIv){
        wantTryIv.setClickable(false);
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
                                    if(data.getBoolean("unwanted")){
                                        Log.d("TAG", "unWantDish wanted: true");
                                        dishes.get(position).setAlready_wanted(false);
                                        notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    Log.d("TAG", "unWantDish catch error: "+e);
                                }
                                wantTryIv.setClickable(true);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorObject) {
                        wantTryIv.setClickable(true);
                        Log.d("TAG","unWantDish onFailure: "+errorObject);
                    }
                });
    }
}
