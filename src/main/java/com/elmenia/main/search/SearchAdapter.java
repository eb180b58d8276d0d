/*
 * Feeds a RecyclerView of search suggestions: a fixed list supplied by one of the search
 * fragments, with that tab's saved recent searches from DataSource spliced in just before the
 * fixed list's last entry. Each constructor stores the context, the fixed list, the calling
 * fragment and a type code that picks which history to read and what a tap on a history row does.
 * loadItemsFromDataSource rebuilds the shown list, and the owner must call notifyDataSetChanged
 * itself when it reruns it after construction. onBindViewHolder turns each SearchListItem's flags
 * into visibility, colors and padding, and wires the item's own click listener to the row.
 */
package com.elmenia.main.search;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.main.globals.profile.ProfileFragment;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.main.search.location.SearchLocationFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.location.Location;
import com.elmenia.util.location.LocationSearchableFragment;
import com.elmenia.util.models.City;
import com.elmenia.util.models.SearchListItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    private final Context context;
    /**
     * The list actually bound to rows. Every loadItemsFromDataSource call replaces it with a new
     * list, so outside code should not hold on to it.
     */
    private ArrayList<SearchListItem> items;
    /**
     * The caller's list, kept by reference and not copied. It is the base every rebuild starts
     * from, so edits the owning fragment makes to it show up on the next rebuild.
     */
    private final ArrayList<SearchListItem> originalItems;
    /**
     * Only the fragment field matching the constructor used is set, and the others stay null. The
     * type code must agree with that constructor, because each history click handler uses only its
     * own fragment.
     */
    private SearchPlacesFragment searchPlacesFragment;
    private SearchDishesFragment searchDishesFragment;
    private SearchListsFragment searchListsFragment;
    private SearchPeopleFragment searchPeopleFragment;
    private SearchLocationFragment searchLocationFragment;
    /**
     * Receives the chosen city in the location case; only the five-argument constructor sets it.
     */
    private LocationSearchableFragment containerFragment;
    /**
     * Type code as read by the switch below: 1 places, 2 dishes, 3 lists, 4 people, 5 locations.
     * Any other value shows the fixed list with no history rows.
     */
    private final int type;

    /**
     * Places variant, paired with type 1. Each constructor builds the visible list at once, so
     * getItemCount is valid straight after construction.
     */
    public SearchAdapter(Context context,
                         ArrayList<SearchListItem> items,
                         SearchPlacesFragment containerFragment,
                         int searchUsersCount) {
        this.context = context;
        this.originalItems = items;
        this.searchPlacesFragment = containerFragment;
        this.type = searchUsersCount;

        loadItemsFromDataSource();
    }

    public SearchAdapter(Context context,
                         ArrayList<SearchListItem> items,
                         SearchDishesFragment containerFragment,
                         int searchUsersCount) {
        this.context = context;
        this.originalItems = items;
        this.searchDishesFragment = containerFragment;
        this.type = searchUsersCount;

        loadItemsFromDataSource();
    }

    public SearchAdapter(Context context,
                         ArrayList<SearchListItem> items,
                         SearchListsFragment containerFragment,
                         int searchUsersCount) {

        this.context = context;
        this.originalItems = items;
        this.searchListsFragment = containerFragment;
        this.type = searchUsersCount;

        loadItemsFromDataSource();
    }

    public SearchAdapter(Context context,
                         ArrayList<SearchListItem> items,
                         SearchPeopleFragment containerFragment,
                         int searchUsersCount) {

        this.context = context;
        this.originalItems = items;
        this.searchPeopleFragment = containerFragment;
        this.type = searchUsersCount;

        loadItemsFromDataSource();
    }

    /**
     * Location variant, paired with type 5. containerFragment2 receives the picked city, and
     * containerFragment is the screen closed afterwards.
     */
    public SearchAdapter(Context context,
                         ArrayList<SearchListItem> items,
                         SearchLocationFragment containerFragment,
                         int searchUsersCount,
                         LocationSearchableFragment containerFragment2) {

        this.context = context;
        this.originalItems = items;
        this.searchLocationFragment = containerFragment;
        this.type = searchUsersCount;
        this.containerFragment = containerFragment2;

        loadItemsFromDataSource();
    }

    /**
     * Rebuilds items as a fresh copy of originalItems plus history rows, each added at index
     * size() - 1. With a fixed list [A, header, Delete] and history [h0, h1], this yields [A,
     * header, h0, h1, Delete]: history keeps its stored order and the final fixed item stays last.
     * originalItems must hold at least one item whenever history is non-empty, since adding at
     * index -1 throws.
     */
    public void loadItemsFromDataSource() {
        items = new ArrayList<>();
        items.addAll(originalItems);

        List<DataSource.Place> lastSearchesPlaces;
        List<DataSource.Member> lastSearchesMembers;
        List<DataSource.List> lastSearchesLists;
        List<DataSource.Dish> lastSearchesDishes;
        List<DataSource.Location> lastSearchesLocations;

        // recent searches are inserted above the last fixed item
        switch (type) {
            case 1: {
                // Place history rows open the restaurant page for the stored place id and log an
                // analytics event.
                lastSearchesPlaces = DataSource.getInstance(context).getPlacesHistory();
                for (int i = 0; i < lastSearchesPlaces.size(); i++) {
                    // A final copy of the loop index so the anonymous listener can capture it. The
                    // tapped row then looks up its entry in the history list read above.
                    final int finalI = i;
                    items.add(items.size() - 1, new SearchListItem(lastSearchesPlaces.get(i).getName(), 0, false, false, "", true, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            searchPlacesFragment.changeFragment(RestaurantFragment.getInstance(lastSearchesPlaces.get(finalI).getId()), true, true, false);
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Restaurant-Links").setAction("RecentSearch").build());
                        }
                    }));
                }
            }
            break;
            case 2: {
                // Dish history rows rerun the dish search by the stored dish id with clear and
                // history mode both true, not as a text search.
                lastSearchesDishes = DataSource.getInstance(context).getDishedHistory();
                for (int i = 0; i < lastSearchesDishes.size(); i++) {
                    final int finalI = i;
                    items.add(items.size() - 1, new SearchListItem(lastSearchesDishes.get(i).getName(), 0, false, false, "", true, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchDishesFragment.loadData(lastSearchesDishes.get(finalI).getName(), true, true, lastSearchesDishes.get(finalI).getId());
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Dishes-Links").setAction("RecentSearch").build());
                        }
                    }));
                }
            }
            break;
            case 3: {
                // List history rows rerun the list search by the stored name, clearing earlier
                // results.
                lastSearchesLists = DataSource.getInstance(context).getListsHistory();
                for (int i = 0; i < lastSearchesLists.size(); i++) {
                    final int finalI = i;
                    items.add(items.size() - 1, new SearchListItem(lastSearchesLists.get(i).getName(), 0, false, false, "", true, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            searchListsFragment.loadData(lastSearchesLists.get(finalI).getName(), true);
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Lists-Links").setAction("RecentSearch").build());
                        }
                    }));
                }
            }
            break;
            case 4: {
                // People history rows open the profile for the stored member id.
                lastSearchesMembers = DataSource.getInstance(context).getPeopleHistory();
                for (int i = 0; i < lastSearchesMembers.size(); i++) {
                    final int finalI = i;
                    items.add(items.size() - 1, new SearchListItem(lastSearchesMembers.get(i).getName(), 0, false, false, "", true, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            searchPeopleFragment.changeFragment(ProfileFragment.getInstance(lastSearchesMembers.get(finalI).getId()), true, true, false);
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Users-Links").setAction("RecentSearch").build());

                        }
                    }));
                }
            }
            break;
            case 5: {
                // Location history rows first fetch the full city from the server. Nothing changes
                // on screen until that reply arrives.
                lastSearchesLocations = DataSource.getInstance(context).getLocationHistory();
                for (int i = 0; i < lastSearchesLocations.size(); i++) {
                    final int finalI = i;
                    items.add(items.size() - 1, new SearchListItem(lastSearchesLocations.get(i).getName(), 0, false, false, "", true, true, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Location.getWndCity(context, lastSearchesLocations.get(finalI).getID(), new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject result, Handler handler) {
                                    // Parsed in the response callback; the screen work is then
                                    // posted to the handler that the callback supplies.
                                    final City city = new Gson().fromJson(result.toString(), City.class);
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Hands the city and its coordinates to the container,
                                            // then closes the location search screen.
                                            containerFragment.onListItemClicked(city, city.getLat(), city.getLng());
                                            searchLocationFragment.closeFragment();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(JSONObject error) {
                                    // A failed lookup is only logged, and the location screen
                                    // stays open.
                                    Log.d(SearchAdapter.class.getSimpleName(), "error getting wnd city " + error);
                                }
                            });
                        }
                    }));
                }
            }
            break;
            default:
                break;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, because RecyclerView attaches rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.search_list_item, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Each visibility below is set in both branches because holders are recycled; otherwise a
        // row would keep the state of the item it showed before.
        final SearchListItem item = items.get(position);

        if (item.getImage() == 0) {
            holder.ivIcon.setVisibility(View.GONE);
            // This color is replaced further down by the bold or non-bold color.
            holder.tvText.setTextColor(context.getResources().getColor(R.color.light_black));
        } else {
            holder.ivIcon.setVisibility(View.VISIBLE);
            holder.ivIcon.setImageResource(item.getImage());
        }

        if (item.getText().equals("Facebook")) {

        } else if (item.getText().equals("Contacts")) {

        }

        if (item.isDisplayBottomDivider()) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }


        holder.tvText.setText("" + item.getText());
        if (item.isBold()) {
            // Bold rows get 20 px of vertical padding and light black text, other rows 15 px and
            // dark grey. setPadding takes pixels, not dp.
            holder.tvText.setTextColor(context.getResources().getColor(R.color.light_black));
            holder.tvText.setPadding(35, 20, 0, 20);
        } else {
            holder.tvText.setPadding(35, 15, 0, 15);
            holder.tvText.setTextColor(context.getResources().getColor(R.color.darkGrey));
        }

        // Runs after the bold check, so red overrides either of those colors.
        if (item.isRed()) {
            holder.tvText.setTextColor(context.getResources().getColor(R.color.red));
        }

        // The permission icon is shown only when isHavePermissionMissing() returns false.
        if (item.isHavePermissionMissing()) {
            holder.ivPermissionNeeded.setVisibility(View.GONE);
        } else {
            holder.ivPermissionNeeded.setVisibility(View.VISIBLE);
        }

        // isShowSubTitle returns the subtitle text itself, and an empty string hides the subtitle
        // line.
        if (item.isShowSubTitle().isEmpty()) {
            holder.tvSubtitle.setVisibility(View.GONE);
        } else {
            holder.tvSubtitle.setVisibility(View.VISIBLE);
            holder.tvSubtitle.setText("" + item.isShowSubTitle());
        }

        // Reassigned on every bind so a recycled row never keeps the listener of an earlier item.
        holder.list_item_container.setOnClickListener(item.getOnClickListener());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the child views of search_list_item once per holder, so binding does not search the
     * view tree again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvText, tvSubtitle;
        ImageView ivIcon, ivPermissionNeeded;
        View list_item_container;
        ImageView divider;

        public ViewHolder(View view) {
            super(view);

            ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            ivPermissionNeeded = (ImageView) view.findViewById(R.id.ivPermissionNeeded);
            tvText = (TextView) view.findViewById(R.id.tvText);
            tvSubtitle = (TextView) view.findViewById(R.id.tvSubtitle);
            list_item_container = view.findViewById(R.id.list_item_container);
            divider = (ImageView) view.findViewById(R.id.search_list_item_divider);
        }
    }

}
