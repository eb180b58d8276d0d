/*
 * Dish search tab inside SearchFragment. Before a search it shows a suggestion list: city-specific
 * or default hot dishes, a recent-searches header, past dish searches from DataSource and a
 * delete-history row. After a search it shows matching posts in a four-column grid.
 * setContainerFragment must be called before the view is first built, because building the
 * suggestions reads the tier, city name and city id from that container. loadData asks the server
 * for posts, parses the reply in the response callback and posts list and view changes through the
 * fragment's handler. History searches open a separate list screen instead of filling the grid,
 * and resetToDefault switches back to the suggestions.
 */
package com.elmenia.main.search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.UsersFragment;
import com.elmenia.main.globals.UsersFragmentLinear;
import com.elmenia.main.globals.adapters.UserPostsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Post;
import com.elmenia.util.models.SearchListItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDishesFragment extends BaseFragment {

    private SharedPreferences preferences;

    /**
     * Posts shown in the grid. The same list object is handed to dishesAdapter, so it is cleared
     * and filled in place, never replaced.
     */
    private ArrayList<Post> dishes;
    private RecyclerView dishesRecycler;
    private UserPostsAdapter dishesAdapter;

    /**
     * The last parsed reply. It is copied into a local before posting so the posted runnable uses
     * this reply's posts.
     */
    private ArrayList<Post> temp;
    /**
     * Text of the latest search, read again by the analytics call when a reply arrives.
     */
    private String searchedText = "";
    private RecyclerView searchRecylcer;
    /**
     * Fixed suggestion rows, passed by reference to each new SearchAdapter, which builds its list
     * from them.
     */
    private ArrayList<SearchListItem> items;
    private SearchAdapter searchAdapter;
    /**
     * 0 means no city_id is sent with a search.
     */
    private int cityId;
    private SearchFragment containerFragment;
    private LinearLayout noResultContainer;
    /**
     * Created in findViews on the thread that builds the view. Replies post their list and view
     * changes through it.
     */
    private Handler handler;
    private View topLoading;
    private View bottomLoading;
    private View largeProgressBar;
    /**
     * Sent as the page offset. Nothing here changes it from 0, so every search asks for the first
     * page.
     */
    private int offset = 0;


    /**
     * Runs when the view is first built. containerFragment must already be set, since both
     * findViews and the city id read from it.
     */
    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search_dishes, container, false);

        preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // findViews also builds the suggestion list before dishes and dishesAdapter exist. Those
        // are only used once a suggestion is tapped.
        findViews(v);

        dishes = new ArrayList<>();
        temp = new ArrayList<>();

        cityId = containerFragment.getCityId();

        dishesAdapter = new UserPostsAdapter(context, dishes, this);
        // The adapter is attached to the grid only in loadData, when a search starts.
        dishesRecycler.setLayoutManager(new GridLayoutManager(context, 4));

        return v;
    }

    private void findViews(View v) {
        dishesRecycler = (RecyclerView) v.findViewById(R.id.dishesRecycler);
        searchRecylcer = (RecyclerView) v.findViewById(R.id.searchRecylcer);
        noResultContainer = (LinearLayout) v.findViewById(R.id.noResultContainer);

        handler = new Handler();

        topLoading = v.findViewById(R.id.top_loading);
        bottomLoading = v.findViewById(R.id.bottom_loading);



        largeProgressBar = v.findViewById(R.id.large_progress_bar);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(params);

        items = new ArrayList<>();
        addSearchSuggestions();
    }

    /**
     * Rebuilds the suggestion rows from scratch and installs a new SearchAdapter of type 2, which
     * inserts dish history between the RECENT SEARCHES header and the delete row. For tier 1 the
     * city name picks a string array of hot dishes. A name not in the switch gives cityType -1,
     * which matches no case, so only the header, history and delete row appear. Any other tier
     * gets the four default dishes.
     */
    public void addSearchSuggestions() {
        items.clear();

        int tier = containerFragment.getTier();
        if (tier == 1) {
            String cityName = containerFragment.getCityName();
            int cityType;
            switch (cityName) {
                case "Chicago":
                    cityType = 0;
                    break;
                case "New York":
                    cityType = 1;
                    break;
                case "London":
                    cityType = 2;
                    break;
                case "Los Angeles":
                    cityType = 3;
                    break;
                case "Paris":
                    cityType = 4;
                    break;
                case "Tel Aviv-Yafo":
                    cityType = 5;
                    break;
                case "Santo Domingo":
                    cityType = 6;
                    break;
                case "Miami":
                    cityType = 7;
                    break;
                case "Boston":
                    cityType = 8;
                    break;
                case "Bogata":
                    cityType = 9;
                    break;
                case "Barranquilla":
                    cityType = 10;
                    break;

                default:
                    cityType = -1;
            }

            switch (cityType) {
                case 0:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_chicago));
                    break;

                case 1:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_newyork));
                    break;

                case 2:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_london));
                    break;

                case 3:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_los_angeles));
                    break;

                case 4:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_paris));
                    break;

                case 5:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_tel_aviv));
                    break;

                // Codes 6 and 10 load the Chicago array, the same one as code 0.
                case 6:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_chicago));
                    break;

                case 7:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_miami));
                    break;

                case 8:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_boston));
                    break;

                case 9:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_bogota));
                    break;

                case 10:
                    loadSuggestedDishes(getResources().getStringArray(R.array.search_dishs_chicago));
                    break;
            }

        } else {

            loadDefultSearchSuggestions();

        }


        // Header row with a click listener that does nothing. The adapter places history rows
        // right after it.
        items.add(new SearchListItem("RECENT SEARCHES", 0, true, false, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }));

        // Must stay the last item, because SearchAdapter inserts each history row just before the
        // final entry.
        items.add(new SearchListItem("Delete search history", 0, false, true, "", true, false, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Deletes the saved dish history, then rebuilds the current adapter's list from
                // items alone and redraws it.
                DataSource.getInstance(context).deleteDishesHistory();
                searchAdapter.loadItemsFromDataSource();
                searchAdapter.notifyDataSetChanged();

            }
        }));

        // Type 2 selects dish history in SearchAdapter, whose rows call back into loadData with
        // the stored dish id. A new adapter is made on every rebuild.
        searchAdapter = new SearchAdapter(context, items, this, 2);
        searchRecylcer.setLayoutManager(new LinearLayoutManager(context));
        searchRecylcer.setAdapter(searchAdapter);
    }

    /**
     * Each name becomes a starred row. A tap puts the name in the shared search field, starts a
     * fresh text search (clear true, not history) and logs the name as an analytics action.
     */
    private void loadSuggestedDishes(String[] dishedNames) {
        for (int i = 0; i < dishedNames.length; i++) {
            final String dishName = dishedNames[i];
            items.add(new SearchListItem(dishName, R.drawable.star_search, false, false, "", true, true, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    containerFragment.setSearchFieldText(dishName);
                    loadData(dishName, true, false, 0);

                    SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Dishes-Links-HotLink").setAction(dishName).build());

                }
            }));
        }
    }

    /**
     * Fallback hot dishes for tiers other than 1. The rows show capitalized names but search and
     * fill the field with lowercase text, and unlike the city suggestions they send no analytics
     * event.
     */
    private void loadDefultSearchSuggestions() {
        items.add(new SearchListItem("Pizza", R.drawable.star_search, false, false, "", true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                containerFragment.setSearchFieldText("pizza");
                loadData("pizza", true, false, 0);

            }
        }));

        items.add(new SearchListItem("Burger", R.drawable.star_search, false, false, "", true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                containerFragment.setSearchFieldText("burger");
                loadData("burger", true, false, 0);

            }
        }));

        items.add(new SearchListItem("Pasta", R.drawable.star_search, false, false, "", true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                containerFragment.setSearchFieldText("pasta");
                loadData("pasta", true, false, 0);


            }
        }));
        items.add(new SearchListItem("Falafel", R.drawable.star_search, false, false, "", true, true, new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                containerFragment.setSearchFieldText("falafel");
                loadData("falafel", true, false, 0);

            }
        }));
    }


    /**
     * Both overloads store the context, so it is set whichever one the platform calls.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Starts a server search for dish posts and switches the screen from suggestions to the result
     * grid. With isDishHistory the request filters by dishId and asks for extra includes, and the
     * text is not sent. Otherwise the text is sent as search. clear decides whether earlier
     * results are dropped, both now and again when the reply lands.
     */
    public void loadData(String searchedText, final boolean clear, final boolean isDishHistory, final int dishId) {
        // Clearing and notifying now empties the grid while the request runs.
        if (clear) {
            dishes.clear();
            dishesAdapter.notifyDataSetChanged();
        }

        searchRecylcer.setVisibility(View.GONE);
        dishesRecycler.setVisibility(View.VISIBLE);
        // The grid gets its adapter here the first time any search runs.
        dishesRecycler.setAdapter(dishesAdapter);

        this.searchedText = searchedText;

        toggleLoadingBar(true);

        WNDhttpRequest.Builder builder = new WNDhttpRequest.Builder(context, "list_posts", HttpMethod.GET)
                .addParams("offset", offset)
                .addParams("limit", 50);
        if (cityId != 0) {
            Log.d("TAG", "cityId: "+cityId);
            builder.addParams("city_id", cityId);
        }
        if (isDishHistory) {
            builder.addParams("dish_id", dishId);
            builder.addParams("includes", "comments,mentions,already_liked,already_wanted,already_commented,already_followed,already_followed_list,table");
        } else {
            builder.addParams("search", this.searchedText);
        }
        builder.build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject result, Handler handler) {
                        Log.d("TAG", "searchDishes onSuccess: " + result.toString());
                        SearchFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Search-Dishes-SearchText").setAction(SearchDishesFragment.this.searchedText).build());

                        try {
                            // A reply without a posts array falls into the catch below and is
                            // treated as zero results.
                            JSONArray dishesArray = result.getJSONArray("posts");

                            Type type = new TypeToken<ArrayList<Post>>() {
                            }.getType();

                            temp = new Gson().fromJson(dishesArray.toString(), type);
                        } catch (JSONException e) {
                            Log.d("TAG", "dishesSearch catch error: " + e);
                            temp = new ArrayList<>();
                        }

                        // Held in a final local so the runnable keeps this reply's posts even if a
                        // later reply reassigns temp.
                        final ArrayList<Post> found = temp;
                        // List and view changes are posted to handler, the one created with the
                        // view.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared again so that, for a fresh search, results added by any
                                // reply that landed in between are dropped as well.
                                if (clear) {
                                    dishes.clear();
                                }

                                dishes.addAll(found);

                                Log.d("TAG", "dishes size: "+dishes.size());
                                // With clear false, the no-result view appears only when the
                                // earlier and new posts together are empty.
                                if (dishes.size() == 0) {
                                    dishesRecycler.setVisibility(View.GONE);
                                    noResultContainer.setVisibility(View.VISIBLE);
                                } else {
                                    if(!isDishHistory) {
                                        noResultContainer.setVisibility(View.GONE);
                                        dishesRecycler.setVisibility(View.VISIBLE);

                                        dishesAdapter.notifyDataSetChanged();
                                    }else{

                                        // History searches show their posts in a linear list
                                        // screen, passing the whole range from 0 to the list size.
                                        UsersFragmentLinear usersFragment = new UsersFragmentLinear();

                                        usersFragment.setPosts(dishes, 0, dishes.size());

                                        changeFragment(usersFragment, true, false, false);
                                    }

                                }


                                // Reached on the empty path and both filled paths, so the spinner
                                // hides once the outcome is on screen.
                                toggleLoadingBar(false);
                            }
                        });

                    }

                    @Override
                    public void onFailure(JSONObject error) {
                        // On failure the spinner hides and the grid stays visible with whatever it
                        // already held.
                        toggleLoadingBar(false);
                        Log.d("TAG", "dishes loadData onFailure error: " + error);
                    }
                }
        );

    }

    /**
     * Opens the grid's posts as a full list screen at the tapped position, passing the type value
     * 107 and that position as fragment arguments.
     */
    public void changeToListAndScrollTo(int position) {
        UsersFragment usersFragment = new UsersFragment();
        Bundle args = new Bundle();

        args.putInt("type", 107);
        args.putInt("position", position);

        usersFragment.setArguments(args);

        changeFragment(usersFragment, true, true, false);
    }

    /**
     * Must be called before the view is built, because onFirstTime and addSearchSuggestions
     * dereference this field.
     */
    public void setContainerFragment(SearchFragment containerFragment) {
        this.containerFragment = containerFragment;
    }

    @Override
    protected void loadData() {

    }

    /**
     * Runs on later visits. It rereads the city id and rebuilds the suggestions, so a city or tier
     * changed since the last visit gets its own hot dishes and a fresh adapter.
     */
    @Override
    public void onOtherTime(View view) {
        cityId = containerFragment.getCityId();
        addSearchSuggestions();
    }

    private void toggleLoadingBar(boolean visible) {
        largeProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns to the suggestion list. The posts in dishes are kept, so they come back if the grid
     * is shown again without clear.
     */
    public void resetToDefault() {
        noResultContainer.setVisibility(View.GONE);
        searchRecylcer.setVisibility(View.VISIBLE);
        dishesRecycler.setVisibility(View.GONE);
    }

    /**
     * Changes the city filter for later searches without rebuilding the suggestions; onOtherTime
     * rereads the id from the container anyway.
     */
    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
