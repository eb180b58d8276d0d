/*
 * Lists the restaurant lists created by one user in pages of 50 and loads more whenever the
 * recycler reports a bottom edge. getInstance stores the user id in the arguments, and onFirstTime
 * reads it back after findViews has built the shared list, its adapter and the edge-detecting
 * layout manager. The offset and loadingMore fields coordinate paging. The edge handler advances
 * offset and sets the flag. getListsOfUser's callbacks, posted to the response handler, clear the
 * flag, and on failure they give the offset back.
 */
package com.elmenia.main.globals.profile.inner;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.adapters.ResturantsListsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.RestaurantsList;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListsFragment extends BaseFragment
{
    private RecyclerView userListsRecycler;
    /**
     * Holds the raw JSON text of the most recent page's lists array; it is read only right after
     * being set.
     */
    private String userLists;
    private ResturantsListsAdapter adapter;
    /**
     * Shared with the adapter; pages are appended, never replaced.
     */
    private ArrayList<RestaurantsList> lists;

    private int userId;
    private int offset;
    private Handler handler;
    /**
     * True from a bottom-edge request until its callback runs, so only one extra page is requested
     * at a time.
     */
    private boolean loadingMore;
    private View topLoading;
    private View bottomLoading;

    public static BaseFragment getInstance(int userId)
    {
        Bundle args = new Bundle();
        args.putInt("USER_ID", userId);
        BaseFragment fragment = new ListsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void loadData() {
        // Uses whatever offset is current; a first call requests offset 0 and does not set
        // loadingMore.
        getListsOfUser(userId);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle save)
    {
        View root = inflater.inflate(R.layout.fragment_profile_lists_tab, container, false);
        findViews(root);
        userId = getArguments().getInt("USER_ID");
        return root;
    }

    private void findViews(View root)
    {
        // The list must exist before the adapter is built on it, since later pages are added to
        // this same instance.
        lists = new ArrayList<RestaurantsList>();
        userListsRecycler = (RecyclerView) root.findViewById(R.id.userListsRecycler);
        adapter = new ResturantsListsAdapter(context, lists, this, false);
        userListsRecycler.setLayoutManager(new LinearLayoutManager(context));
        userListsRecycler.setAdapter(adapter);
        topLoading = root.findViewById(R.id.top_loading);
        bottomLoading = root.findViewById(R.id.bottom_loading);
        handler = new Handler();
        userListsRecycler.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                Log.d("TAG", "edge: " + edge);
                // Edge 1 only flashes the top indicator. Other edges add a page of 50 to offset and
                // fetch again, e.g. the first bottom hit requests offset 50.
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                } else if (!loadingMore) {
                    loadingMore = true;
                    displayLoadingIndicator(bottomLoading);
                    offset += 50;
                    Runtime.getRuntime().gc();
                    loadData();
                }
            }
        }));
    }
    private void getListsOfUser(int userId)
    {
        // Snapshot of the offset this request asks for; the callbacks compare it with the live
        // offset and act only when no later page has been requested since.
        final int requestOffset = offset;
        new WNDhttpRequest.Builder(context, "list_lists", HttpMethod.GET)
                .addParams("limit", 50)
                .addParams("offset", offset)
                .addParams("created_by", userId)
                .addParams("statuses", 10)
                .sendCookie()
                .build(new OnServerResponseListener()
                {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler)
                    {
                        try
                        {
                            userLists = response.getString("lists");
                            Type listType = new TypeToken<ArrayList<RestaurantsList>>() {}.getType();
                            ArrayList<RestaurantsList> response_temp_arr = new Gson().fromJson(userLists, listType);
                            // Appended in the callback itself, before the notify is posted. On a
                            // JSONException nothing is added, but the posted runnable still
                            // releases loadingMore, while offset keeps its advanced value.
                            lists.addAll(response_temp_arr);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                // Example: a bottom-edge request at offset 50 succeeds while
                                // offset is still 50, so the flag clears and the next edge asks
                                // for 100.
                                if (requestOffset == offset) {
                                    loadingMore = false;
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorResponse)
                    {
                        // A failed page gives its offset back, so the next bottom edge asks for
                        // it again.
                        Log.wtf("TAG", "Fail: " + errorResponse);
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                if (requestOffset == offset) {
                                    // Keeps offset from going below 0: a failed first load at 0
                                    // leaves it at 0, while a failed request at 100 returns it to
                                    // 50 so the next edge asks for 100 again.
                                    if (requestOffset > 0) {
                                        offset -= 50;
                                    }
                                    loadingMore = false;
                                }
                            }
                        });
                    }
                });
    }
    /**
     * Shows the indicator and hides it 2000 ms later through the fragment's handler, regardless of
     * when the request ends.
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
