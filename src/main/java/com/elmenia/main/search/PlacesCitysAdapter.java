/*
 * Shows city results from a place search and turns a tapped result into a saved, selected
 * location. Each row shows a city and its country. A tap requests get_city for that place id with
 * the geo include and the session cookie. On success the response is parsed into a City and saved
 * to the local DataSource. Then, through the given handler, the city and its coordinates go to the
 * container fragment before the keyboard is hidden and the search screen is closed.
 */
package com.elmenia.main.search;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.PlacesCity;

import java.util.ArrayList;

import org.json.JSONObject;

public class PlacesCitysAdapter extends RecyclerView.Adapter<PlacesCitysAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<PlacesCity> placesCities;
    private LocationSearchableFragment containerFragment;
    private int type;
    private SearchLocationFragment searchLocationFragment;

    public PlacesCitysAdapter(Context context, ArrayList<PlacesCity> placesCities, LocationSearchableFragment containerFragment, int type, SearchLocationFragment searchLocationFragment) {
        this.context = context;
        this.placesCities = placesCities;
        this.containerFragment = containerFragment;
        this.type = type;
        this.searchLocationFragment = searchLocationFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.places_city_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.tvCityName.setText(placesCities.get(position).getCityName());
        holder.tvCountryName.setText(placesCities.get(position).getCityCountry());

        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                // The place id comes from the position captured when the row was bound, not from
                // the holder's current position.
                new WNDhttpRequest.Builder(context, "get_city", HttpMethod.GET)
                        .addParams("place_id", placesCities.get(position).getId())
                        .addParams("includes", "geo")
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject object, Handler handler) {

                                // Gson maps the response JSON onto City by field name; the record
                                // saved next pairs City's name with the place id from this list,
                                // not an id from the response.
                                final City city = new Gson().fromJson(object.toString(), City.class);
                                DataSource.getInstance(context).addNewLocation(city.getName(), placesCities.get(position).getId());

                                // The database write above runs in the callback before this post,
                                // and the view work inside runs through the handler the listener
                                // receives.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        containerFragment.onListItemClicked(city, city.getLat(), city.getLng());
                                        Methods.hideKeyboard(context, view);
                                        // The container gets the city before the search screen is
                                        // closed.
                                        searchLocationFragment.closeFragment();
                                    }
                                });

                            }

                            @Override
                            public void onFailure(JSONObject object) {

                            }
                        });

            }
        });


    }

    @Override
    public int getItemCount() {
        return placesCities.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvCityName, tvCountryName;
        private LinearLayout list_item_container;

        public ViewHolder(View v) {
            super(v);

            list_item_container = v.findViewById(R.id.list_item_container);
            tvCityName = v.findViewById(R.id.tvCityName);
            tvCountryName = v.findViewById(R.id.tvCountryName);
        }
    }

}
