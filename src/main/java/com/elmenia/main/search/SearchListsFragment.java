/*
 * Shows the lists tab of the search screen, where one RecyclerView switches between two adapters.
 * The first is a SearchAdapter holding a Featured link, a recent-searches heading and a
 * delete-history row; the second is a ResturantsListsAdapter over lists returned by the server.
 * loadData switches to the results adapter and requests 'search_lists' with the query and an
 * offset. The response is parsed with Gson and applied through the fragment's Handler.
 * resetToDefault switches back to the history adapter. findViews, called from onFirstTime, creates
 * the views, the handler and the history adapter, so the other methods need it to have run first.
 */
package com.elmenia.main.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.adapters.ResturantsListsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.db.DataSource;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.RestaurantsList;
import com.elmenia.util.models.SearchListItem;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchListsFragment extends BaseFragment {
    private RecyclerView listsRecycler;
    /**
     * Passed to resturantsListsAdapter, changed in place on each response, and the adapter is then
     * notified.
     */
    private ArrayList<RestaurantsList> lists;
    private View top_loading;
    private View bottom_loading;
    private Handler handler;
    private SearchAdapter searchAdapter;

    private ResturantsListsAdapter resturantsListsAdapter;

    /**
     * Count of results held after the last response, and the offset of the next request whose
     * clear flag is false.
     */
    private int offset;
    private String searchedText;
    /**
     * Holds the latest parsed page, which is copied to a final local before the Runnable is
     * posted.
     */
    private ArrayList<RestaurantsList> temp;
    private View large_progress_bar;
    private LinearLayout noResultContainer;

    @Override
    protected void loadData() {

    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_lists, container, false);
        findViews(view);
        lists = new ArrayList<>();
        temp = new ArrayList<>();
        // Built here but shown only once loadData sets it on the recycler; until then the recycler
        // shows the history adapter that findViews attached.
        resturantsListsAdapter = new ResturantsListsAdapter(context, lists, this, false);
        listsRecycler.setLayoutManager(new LinearLayoutManager(context));
        return view;
    }

    private void findViews(View view) {
        listsRecycler = (RecyclerView) view.findViewById(R.id.listsRecycler);
        noResultContainer = (LinearLayout) view.findViewById(R.id.noResultContainer);
        // Created here, before the loading indicator or any response needs it.
        handler = new Handler();
        top_loading = view.findViewById(R.id.top_loading);
        bottom_loading = view.findViewById(R.id.bottom_loading);
        large_progress_bar = view.findViewById(R.id.large_progress_bar);
        // The layout params are read and set back unchanged.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) large_progress_bar.getLayoutParams();
        large_progress_bar.setLayoutParams(layoutParams);
        ArrayList<SearchListItem> historyItem = new ArrayList<>();
        // The Featured row calls getFeaturedLists and logs through SearchFragment's static
        // tracker, which must already be set.
        historyItem.add(new SearchListItem("Featured", R.drawable.star_search, true, false, "", true, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFeaturedLists();
                        SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Search-Lists-Links")
                                .setAction("Featured")
                                .build());
                    }
                }));
        historyItem.add(new SearchListItem("RECENT SEARCHES", 0, true, false, "", true, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                }));
        // Deletes stored list searches, then reloads and redraws the history adapter.
        historyItem.add(new SearchListItem("Delete search history", 0, false, true, "", true, false,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataSource.getInstance(context).deleteListsHistory();
                        searchAdapter.loadItemsFromDataSource();
                        searchAdapter.notifyDataSetChanged();

                    }
                }));
        // The recycler shows this adapter first, and resetToDefault puts it back.
        searchAdapter = new SearchAdapter(context, historyItem, this, 3);
        listsRecycler.setAdapter(searchAdapter);
    }

    public void loadData(final String text, final boolean clear) {
        // The results adapter is set on every call. An empty query then only hides the recycler
        // and sends no request.
        listsRecycler.setAdapter(resturantsListsAdapter);
        searchedText = text;
        if ("".equals(text)) {
            listsRecycler.setVisibility(View.GONE);
        } else {
            displayLoadingIndicator(large_progress_bar);
            // With clear true the request sends offset 0; otherwise it sends the count held so
            // far, so a follow-up to a search that returned 20 lists asks from offset 20.
            new WNDhttpRequest.Builder(context, "search_lists", HttpMethod.GET)
                    .addParams("search", text)
                    .addParams("offset", clear ? 0 : offset)
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject responseObject, Handler handler) {
                            // searchedText is read when the response arrives, so a later call may
                            // already have replaced it.
                            SearchFragment.mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Search-Lists-SearchText")
                                    .setAction(searchedText)
                                    .build());
                            // A response without a 'lists' array gives an empty page instead of an
                            // error.
                            try {
                                JSONArray listsArray = responseObject.getJSONArray("lists");
                                Type listType = new TypeToken<ArrayList<RestaurantsList>>() {
                                }.getType();
                                temp = new Gson().fromJson(listsArray.toString(), listType);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                temp = new ArrayList<>();
                            }
                            final ArrayList<RestaurantsList> found = temp;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The clear and the append run together in the posted
                                    // Runnable, so the adapter's list changes in one step.
                                    if (clear) {
                                        lists.clear();
                                    }
                                    lists.addAll(found);
                                    // The offset becomes the total held: 10 kept plus 5 new gives
                                    // 15.
                                    offset = lists.size();
                                    // An empty total hides the recycler and shows the no-result
                                    // view. Only the non-empty branch notifies the adapter.
                                    if (lists.size() == 0) {
                                        listsRecycler.setVisibility(View.GONE);
                                        noResultContainer.setVisibility(View.VISIBLE);

                                    } else {
                                        noResultContainer.setVisibility(View.GONE);
                                        listsRecycler.setVisibility(View.VISIBLE);
                                        resturantsListsAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(JSONObject responseObject) {

                        }
                    });
        }
    }

    private void getFeaturedLists() {
        // Shows the large progress indicator for its timed period.
        displayLoadingIndicator(large_progress_bar);
    }

    /**
     * Shows the view and hides it 2000 ms later, whatever state any request is in, so the
     * indicator runs on a timer and not on the response.
     */
    private void displayLoadingIndicator(final View v) {

        v.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                v.setVisibility(View.GONE);
            }
        }, 2000);
    }

    /**
     * Restores the history adapter and hides the no-result view. The held results and the offset
     * stay as they were.
     */
    public void resetToDefault() {
        listsRecycler.setAdapter(searchAdapter);
        noResultContainer.setVisibility(View.GONE);
        listsRecycler.setVisibility(View.VISIBLE);

    }
}
