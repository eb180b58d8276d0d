/*
 * Binds restaurants to reservation rows that show an image, name, address line, and first cuisine
 * with post count. A tap on the row opens RestaurantFragment. For booking, each row shows one of
 * three things, based on which ids the restaurant carries: a horizontal strip of bookable times
 * from SevenRoomsReservableHoursAdapter, a strip from ResyReservableHoursAdapter, or a check
 * button that opens OpenTableFragment and sends two analytics events. Seat count and date are
 * passed to each hours adapter when its row is bound.
 */
package com.elmenia.main.reservations;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Cuisine;
import com.elmenia.util.models.Restaurant;

import java.util.ArrayList;

public class ReservationRestaurantsAdapter extends RecyclerView.Adapter<ReservationRestaurantsAdapter.ViewHolder> {

    private BaseFragment containerFragment;
    private Context context;
    private ArrayList<Restaurant> restaurants;
    /**
     * numOfSits and dateOfReservation are handed to a new hours adapter on every bind, so the
     * setters below only affect rows bound after the change.
     */
    private int numOfSits;
    private String dateOfReservation;

    public ReservationRestaurantsAdapter(Context context, ArrayList<Restaurant> restaurants, BaseFragment baseFragment, int numOfSits, String dateOfReservation) {
        this.context = context;
        this.restaurants = restaurants;
        this.containerFragment = baseFragment;
        this.numOfSits = numOfSits;
        this.dateOfReservation = dateOfReservation;
    }

    @Override
    public ReservationRestaurantsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.reservation_list_item, parent, false);
        return new ReservationRestaurantsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Restaurant restaurant = restaurants.get(position);

        setRestaurantImage(holder, restaurant);

        holder.tvName.setText(restaurant.getName());
        if (restaurant.getCity() != null)
            restaurant.getCity().getCountry();
        // With address, city and the city's parent all present, the line reads "12 Main St,
        // Springfield". With only a city present, it shows the city's country, and otherwise it is
        // empty.
        String address = "";
        if (restaurant.getAddress() != null && restaurant.getCity() != null && restaurant.getCity().getParent() != null) {
            address = restaurant.getAddress() + ", " + restaurant.getCity().getName();
        } else if (restaurant.getCity() != null) {
            address = restaurant.getCity().getCountry();
        } else {
            address = "";
        }
        holder.tvLocation.setText(address);
        // The first cuisine name, a middle dot and the post count, such as "Italian · 12 Posts".
        // Without cuisines it becomes " 12 Posts", with a leading space.
        String cuisines = "";
        Cuisine[] cuisineList = restaurant.getCuisines();
        if (cuisineList != null && cuisineList.length > 0) {
            cuisines += cuisineList[0].getName() + " " + new String(Character.toChars('\u00b7'));
        }

        cuisines += " " + restaurant.getNum_posts() + " Posts";
        holder.tvDescription.setText(cuisines);

        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                containerFragment.changeFragment(RestaurantFragment.getInstance(restaurant.getId()), true, true, false);
            }
        });

        // A non-empty getSevenrooms_id takes precedence. The getResy_id branch is tried only when
        // it is absent.
        if (restaurant.getSevenrooms_id() != null && !restaurant.getSevenrooms_id().isEmpty()){
            if (restaurant.getTimeSlots() != null) {
                holder.hoursRecycler.setVisibility(View.VISIBLE);
                holder.checkBtn.setVisibility(View.GONE);
                SevenRoomsReservableHoursAdapter adapter = new SevenRoomsReservableHoursAdapter(context,restaurant.getTimeSlots(),numOfSits,dateOfReservation,restaurant,containerFragment);
                holder.hoursRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                holder.hoursRecycler.setAdapter(adapter);
            } else {
                // With an id but no time slots, only a log line is written, and the visibility of
                // the strip and the button is not touched here.
                Log.d("TAG", "no time slots sevenRooms");
            }
        }else if (restaurant.getResy_id() != 0 && restaurant.getAvailableTimes() != null) {
            holder.hoursRecycler.setVisibility(View.VISIBLE);
            holder.checkBtn.setVisibility(View.GONE);
            ResyReservableHoursAdapter adapter = new ResyReservableHoursAdapter(context,restaurant.getAvailableTimes(),numOfSits,dateOfReservation,restaurant,containerFragment);
            holder.hoursRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            holder.hoursRecycler.setAdapter(adapter);
        } else {
            holder.hoursRecycler.setVisibility(View.GONE);
            holder.checkBtn.setVisibility(View.VISIBLE);
            // The button is used only when neither hours strip applies, and it opens the page for
            // getOpentable_id.
            holder.checkBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    containerFragment.changeFragment(OpenTableFragment.getInstance(restaurant.getOpentable_id()), true, false, false);
                    // Both events go through the static tracker on NewReservationFragment, which
                    // must be set up before this button is tapped.
                    NewReservationFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Resy-Reservations")
                            .setAction("DidSelectOpenTableRestaurant")
                            .build());
                    NewReservationFragment.mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("ReservationsFeed")
                            .setAction("OpenTableOpened")
                            .build());
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return restaurants.size();
    }

    private void setRestaurantImage(ViewHolder holder, Restaurant restaurant) {
        String lead_thumb_url = restaurant.getLead_thumbnail_url();
        if (lead_thumb_url != null && !lead_thumb_url.startsWith("http")) {
            lead_thumb_url = "http://" + lead_thumb_url;
        }
        GlideApp.with(context).load(lead_thumb_url).placeholder(R.drawable.search_restaurant_placeholder).into(holder.ivResturant);
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView ivResturant;
        TextView tvName;
        TextView tvDescription;
        TextView tvLocation;
        LinearLayout list_item_container;
        RecyclerView hoursRecycler;
        Button checkBtn;
        private TextView demoText;

        public ViewHolder(View itemView) {
            super(itemView);
            ivResturant = (ImageView) itemView.findViewById(R.id.ivResturant);
            tvName = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            tvLocation = (TextView) itemView.findViewById(R.id.tvLocation);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
            hoursRecycler = (RecyclerView) itemView.findViewById(R.id.hoursRecycler);
            checkBtn = (Button) itemView.findViewById(R.id.checkBtn);
            demoText = (TextView) itemView.findViewById(R.id.test_text);
        }
    }

    /**
     * Only rows bound after this call receive the new seat count; an existing row keeps it until
     * it is bound again.
     */
    public void setNumOfSits(int numOfSits) {
        this.numOfSits = numOfSits;
    }

    public void setDateOfReservation(String dateOfReservation) {
        this.dateOfReservation = dateOfReservation;
    }

}
