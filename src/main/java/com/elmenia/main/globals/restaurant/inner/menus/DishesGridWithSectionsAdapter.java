/*
 * Adapts a Menu to a sectioned grid through the StickyHeaderGridAdapter library, with one header
 * per menu section followed by one item for each dish in that section. Item binding formats the
 * name, price and rating label, cuts long names short, and loads the image chosen by getBestImage
 * with Glide. The want-to-try toggle calls wantDish or unwantDish with the section index and the
 * index within the section. On a confirmed server response the dish's already_wanted flag is
 * flipped and only that item is rebound through notifySectionItemChanged. setMenu swaps the whole
 * menu and refreshes every section.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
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
import com.elmenia.R;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Dish;
import com.elmenia.util.models.Menu;

import org.json.JSONException;
import org.json.JSONObject;

public class DishesGridWithSectionsAdapter extends StickyHeaderGridAdapter {

    private Menu menu;
    private boolean showPrice;
    private Context context;
    private int lastBoldedHeaderPosition = 0;

    /**
     * The menu's section list must be non-null here because its size is logged at once; the menu
     * is kept by reference and read on every count and bind.
     */
    public DishesGridWithSectionsAdapter(Context context, Menu menu, boolean showPrice) {
        this.context = context;
        this.menu = menu;
        this.showPrice = showPrice;
        Log.wtf("TAG", menu.getSections().size() +"");
    }

    @Override
    public int getSectionCount() {
        // Section and item counts are read live from the menu, so changes to it appear after a
        // notify call such as the one in setMenu.
        return menu.getSections().size();
    }

    @Override
    public int getSectionItemCount(int i) {
        return menu.getSections().get(i).getSection_dishes().size();
    }

    @Override
    public boolean isSectionHeaderSticky(int i) {
        // Returning false for every section lets headers scroll away with their items instead of
        // staying pinned.
        return false;
    }

    @Override
    public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_menu_header, parent, false);
        return new MyHeaderViewHolder(view);
    }

    @Override
    public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.restaurant_menu_list_item, parent, false);
        return new MyItemViewHolder(itemView);
    }

    @Override
    public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int i) {
        final MyHeaderViewHolder holder = (MyHeaderViewHolder) viewHolder;
        final String mSection = menu.getSections().get(i).getName();
        holder.tvTitle.setText(mSection);
        lastBoldedHeaderPosition = i;
    }

    @Override
    public void onBindItemViewHolder(ItemViewHolder viewHolder, int i, int i1) {

        MyItemViewHolder holder = (MyItemViewHolder) viewHolder;
        // i is the section index and i1 the index within that section; both are copied into final
        // locals so the click listener can capture them.
        final Dish dish = menu.getSections().get(i).getSection_dishes().get(i1);
        final int section = i;
        final int position = i1;
        String rating = "0";
        String generatedName = "";
        if (showPrice) {
            rating = dish.getRating();
            int ratingEffective = 0;

            // Keeps the part before the decimal point, so "4.2" becomes "4" and the label "Must
            // Order"; a null rating becomes "0" with an empty label.
            rating = dish.getRating() != null ? rating.substring(0, rating.indexOf(".")) : "0";
            ratingEffective = Integer.parseInt(rating);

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
            // Names longer than 34 characters are cut to 33 characters plus "...", so a
            // 40-character name shows 36 characters before the price is added.
            String name = dish.getName().length() > 34 ? (dish.getName().substring(0, 33) + "...") : dish.getName();
            String dishName = name + (dish.getPrice() != null ? (" " + (new String(Character.toChars(183))) + " $ " + dish.getPrice()) : "");
            holder.tvDish.setText(dishName);
            holder.tvDishCount.setText(generatedName + " (" + dish.getNum_posts() + ")");

        } else {
            // Without a price there is more room: names longer than 37 characters become the first
            // 36 plus "...".
            holder.tvDish.setText(dish.getName().length() > 37 ? (dish.getName().substring(0, 36) + "...") : dish.getName());
            holder.tvDishCount.setText("(" + dish.getNum_posts() + ")");
        }

        Glide.with(context).load(getBestImage(dish)).into(holder.ivDish);

        // The icon is set on every bind, so a recycled holder does not keep the previous dish's
        // state.
        if(dish.isAlready_wanted()){
            holder.ivWantTry.setImageResource(R.drawable.wanna_try_activated);
        }else{
            holder.ivWantTry.setImageResource(R.drawable.white_wanna_try);
        }

        // The request is chosen from the current flag at tap time, so after a confirmed change the
        // next tap sends the opposite request.
        holder.ivWantTry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dish.isAlready_wanted())
                    unwantDish(section, position);
                else
                    wantDish(section, position);
            }
        });

        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }


    /**
     * Sends want_post with the session cookie. The section and position are resolved again when
     * the response arrives, so they must still point at the same dish. Only a true "wanted" sets
     * the flag, and notifySectionItemChanged rebinds just that item to swap its icon.
     */
    private void wantDish(final int section, final int position){
        new WNDhttpRequest.Builder(context, "want_post", HttpMethod.POST)
                .addParams("id", menu.getSections().get(section).getSection_dishes().get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(data.getBoolean("wanted")){

                                        menu.getSections().get(section).getSection_dishes().get(position).setAlready_wanted(true);
                                        notifySectionItemChanged(section, position);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorObject) {
                        Log.wtf("TAG", "Fail: " + errorObject);
                    }
                });
    }

    /**
     * Counterpart of wantDish keyed on "unwanted"; a failure response changes nothing, so the icon
     * stays as it was.
     */
    private void unwantDish(final int section, final int position){
        new WNDhttpRequest.Builder(context, "unwant_post", HttpMethod.POST)
                .addParams("id", menu.getSections().get(section).getSection_dishes().get(position).getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject data, Handler handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if(data.getBoolean("unwanted")){
                                        menu.getSections().get(section).getSection_dishes().get(position).setAlready_wanted(false);
                                        notifySectionItemChanged(section, position);

                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorObject) {

                    }
                });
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

    public static class MyItemViewHolder extends ItemViewHolder {

        ImageView ivDish;
        ImageView ivWantTry;
        TextView tvDish;
        TextView tvDishCount;
        RelativeLayout list_item_container;

        MyItemViewHolder(View itemView) {
            super(itemView);
            ivDish = (ImageView) itemView.findViewById(R.id.ivDish);
            ivWantTry = (ImageView) itemView.findViewById(R.id.ivWantTry);
            tvDish = (TextView) itemView.findViewById(R.id.tvDish);
            tvDishCount = (TextView) itemView.findViewById(R.id.tvDishCount);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
        }
    }

    /**
     * Replaces the menu and notifies every section, so counts and bound items are recomputed from
     * the new menu.
     */
    protected void setMenu(Menu listDishesSection) {
        this.menu = listDishesSection;
        notifyAllSectionsDataSetChanged();
    }

    public class MyHeaderViewHolder extends HeaderViewHolder {

        TextView tvTitle;

        MyHeaderViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvSection);
        }
    }
}
