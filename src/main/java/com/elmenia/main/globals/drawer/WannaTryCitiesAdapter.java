package com.elmenia.main.globals.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;
import com.elmenia.util.models.City;

import java.util.ArrayList;

/**
 * Lists cities with their wanted-restaurant counts. Tapping one switches WannaTryFragment to that
 * city's restaurants.
 */
public class WannaTryCitiesAdapter extends RecyclerView.Adapter<WannaTryCitiesAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<City> cities;
    private WannaTryFragment wannaTryFragment;

    /**
     * Holds the fragment so row clicks can drive its state.
     */
    public WannaTryCitiesAdapter(Context context, ArrayList<City> cities, WannaTryFragment wannaTryFragment) {
        this.context = context;
        this.cities = cities;
        this.wannaTryFragment = wannaTryFragment;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @Override
    public WannaTryCitiesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.want_try_city_list_item, parent, false);
        return new WannaTryCitiesAdapter.ViewHolder(v);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     * <p>
     * Override{@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvCityName.setText(cities.get(position).getName());
        // Concatenation passes a String; setText(int) would take the count as a resource id.
        holder.tvCounter.setText(""+cities.get(position).getNum_wanted_restaurants());

        // The click uses the position captured at bind time, while the cities list is read at
        // click time.
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restaurants are cleared and the city id is set before the request for that city
                // is made. The header and mode change after it.
                wannaTryFragment.clearResturants();
                wannaTryFragment.setCityId(cities.get(position).getId());
                wannaTryFragment.getWantedResturant(cities.get(position).getId());
                wannaTryFragment.changeHeader(cities.get(position).getName());
                wannaTryFragment.changeMode();
            }
        });
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return cities.size();
    }

    /**
     * Caches the city name, counter and clickable container views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvCityName, tvCounter;
        public LinearLayout list_item_container;

        public ViewHolder(View itemView) {
            super(itemView);
            list_item_container = (LinearLayout) itemView.findViewById(R.id.list_item_container);
            tvCityName = (TextView) itemView.findViewById(R.id.tvCityName);
            tvCounter = (TextView) itemView.findViewById(R.id.tvCounter);
        }
    }
}
