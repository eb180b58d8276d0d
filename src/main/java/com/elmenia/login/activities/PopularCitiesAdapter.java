/*
 * RecyclerView adapter that lists city names. Tapping a row stores that city as the member's
 * location, opens SuggestedUsersActivity with the isFromFacebook flag, and finishes the host
 * activity. SelectCityActivity swaps the backing list through refreshCities to switch between
 * popular and searched cities. Callers must call notifyDataSetChanged themselves after any swap.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;

import java.util.ArrayList;

public class PopularCitiesAdapter extends RecyclerView.Adapter<PopularCitiesAdapter.ViewHolder> {

    private ArrayList<City> cities;
    private Context context;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private boolean isFromFacebook;

    /**
     * The list reference is kept as passed, so changes the caller makes to that list show up after
     * a notify.
     */
    public PopularCitiesAdapter(Context context, ArrayList<City> cities, boolean isFromFacebook) {
        this.context = context;
        this.cities = cities;
        this.isFromFacebook = isFromFacebook;
        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    /**
     * Only the reference is replaced; there is no copy and no notify.
     */
    public void refreshCities(ArrayList<City> citiesResults) {
        cities = citiesResults;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.popular_cities_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvName.setText(cities.get(position).getName());
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The city is read at click time from whatever list is current, using the position
                // captured when the row was bound.
                Member.updateMemberLocation(cities.get(position));
                Intent intent = new Intent(context, SuggestedUsersActivity.class);
                intent.putExtra("isFromFacebook", isFromFacebook);
                context.startActivity(intent);
                ((SelectCityActivity) context).finish();
            }
        });
    }

    @Override
    public int getItemCount() {
        // cities must be non-null, or this throws.
        return cities.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        LinearLayout list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = (TextView) itemView.findViewById(R.id.tvName);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
        }
    }
}
