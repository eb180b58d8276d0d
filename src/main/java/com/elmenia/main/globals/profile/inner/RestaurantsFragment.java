/*
 * Lists the restaurants one user has posted, 25 per page, and appends each page to a shared list
 * behind the adapter. getInstance stores the user id, and onFirstTime reads it before findViews
 * wires the adapter, indicators and edge-detecting manager. Paging is driven by two fields. The
 * volatile loading flag is set by getResturantsOfUser when a request starts and cleared by both
 * callbacks. Offset moves forward only after a page parses.
 */
package com.elmenia.main.globals.profile.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Restaurant;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RestaurantsFragment extends BaseFragment
{
    private RecyclerView userResturantsRecycler;
    private String userResturants;
    private ResturantsAdapter adapter;
    private ArrayList<Restaurant> resturants;

    private int userId;
    private Handler handler;
    /**
     * Advanced only in onSuccess after a page parses, so a failed request leaves it unchanged and
     * the next bottom edge asks for the same page.
     */
    private int offset;
    /**
     * Volatile so that a write made in a callback is seen by the edge handler; it blocks new
     * bottom-edge loads while a request is open.
     */
    private volatile boolean loading;
    private View topLoading;
    private View bottomLoading;

    public static BaseFragment getInstance(int userId)
    {
        Bundle args = new Bundle();
        args.putInt("USER_ID", userId);
        BaseFragment fragment = new RestaurantsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadData() {
        getResturantsOfUser(userId);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle save)
    {
        View root = inflater.inflate(R.layout.fragment_profile_resturantes_tab, container, false);
        // Read before findViews, so userId is already set when the edge listener is created.
        userId = getArguments().getInt("USER_ID");
        findViews(root);
        return root;
    }

    private void findViews(View root)
    {
        resturants = new ArrayList<Restaurant>();
        userResturantsRecycler = (RecyclerView)root.findViewById(R.id.userResturantsRecycler);
        adapter = new ResturantsAdapter(context, resturants, null, false, false, this, false, false, false);
        userResturantsRecycler.setAdapter(adapter);
        topLoading = root.findViewById(R.id.top_loading);
        bottomLoading = root.findViewById(R.id.bottom_loading);
        handler = new Handler();
        userResturantsRecycler.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                Log.d("TAG", "edge: " + edge);
                // Edge 1 only flashes the top indicator. Other edges load the next page unless one
                // is already loading; offset advances by 25 once a page has loaded.
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                } else if (!loading) {
                    displayLoadingIndicator(bottomLoading);
                    Runtime.getRuntime().gc();
                    loadData();
                }
            }
        }));
    }

    private void getResturantsOfUser(int userId)
    {
        // Set here rather than in the edge handler, so the first load through loadData also blocks
        // bottom-edge loads until it answers.
        loading = true;
        new WNDhttpRequest.Builder(context, "list_posted_restaurants", HttpMethod.GET)
                .addParams("limit", 25)
                .addParams("offset", offset)
                .addParams("posted_by", userId)
                .sendCookie()
                .build(new OnServerResponseListener()
                {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler)
                    {
                        try
                        {
                            userResturants = response.getString("restaurants");
                            Type listType = new TypeToken<ArrayList<Restaurant>>() {}.getType();
                            ArrayList<Restaurant> response_temp_arr = new Gson().fromJson(userResturants, listType);
                            resturants.addAll(response_temp_arr);
                            // Example: a page at offset 0 parses, so offset becomes 25 and the
                            // next request asks for 25; a JSONException skips this line, and the
                            // same offset is asked for again.
                            offset += 25;
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Cleared before the notify is posted, so a new bottom edge can start the
                        // next request even before the adapter shows this page.
                        loading = false;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorResponse)
                    {
                        Log.wtf("TAG", "Fail: " + errorResponse);
                        // No offset change is needed on failure, since offset moves only on
                        // success; clearing the flag is enough to allow a retry.
                        loading = false;
                    }
                });
    }
    /**
     * Flashes the given indicator for 2000 ms on the fragment's handler.
     */
    private void displayLoadingIndicator(final View view) {
        view.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        }, 2000);
    }
}
