/*
 * Shows a user's point-earning activities in a paged list under a title built from the points
 * count passed in the arguments. onFirstTime wires the views, listeners, adapter and an
 * edge-detecting layout manager. loadData fetches one page at the current offset for the user id
 * from the arguments, and each bottom edge raises the offset by 25 and fetches again. Each page is
 * appended to the shared activities list in a runnable posted to the callback's handler, then the
 * adapter is refreshed, or the empty-state container replaces the list when nothing has loaded at
 * all. onResume reports a screen view to analytics on every resume.
 */
package com.elmenia.main.globals.profile;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.main.leaderboard.LeaderboardRulesFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Activity;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TotalPointsFragment extends BaseFragment
{
    /**
     * Created in findViews and used only to hide loading indicators after a delay; onSuccess uses
     * its own handler parameter, which shadows this field.
     */
    private Handler handler;
    /**
     * Starts at 0 and grows by 25 per bottom edge and is never lowered, so the first bottom edge
     * requests offset 25 and the next requests 50.
     */
    private int offset;

    private TextView tvTitle;
    private ImageView btn_cancel;
    private TextView rulesBtn;
    private LinearLayout noPointsContainer;
    private RecyclerView pointsRecycler;
    private View topLoading;
    private View bottomLoading;
    private Tracker mTracker;
    private AnalyticsApplication analytics;

    private TotalPointsAdapter pointsAdapter;
    /**
     * Accumulates every page loaded so far; the adapter is built on this same list, and
     * refreshActivities is also passed it.
     */
    private ArrayList<Activity> activities;
    private Button postBtn;
    private int userId;

    @Override
    protected void loadData() {
        getData(userId);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // for google analytics
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();

        mTracker.setScreenName("Leaderboard-UserPointsActivity");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_total_points, container, false);
        // findViews must run before setListeners, which attaches click listeners to the views it
        // looks up, and before any edge event, whose indicator calls use the handler it creates.
        findViews(root);
        setListeners();

        // Both arguments are read without a null check on the bundle; a missing points entry shows
        // as "-1 total points", and a missing id gives 0.
        userId = getArguments().getInt("id");
        tvTitle.setText(getArguments().getInt("points", -1) + " total points");
        activities = new ArrayList<>();
        pointsAdapter = new TotalPointsAdapter(context, activities);
        pointsRecycler.setAdapter(pointsAdapter);
        pointsRecycler.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                Log.d("TAG", "edge: " + edge);
                // Edge 1 only flashes the top indicator for two seconds; any other edge value
                // moves offset forward by 25 and starts its own request for the next page.
                if (edge == 1) {
                    displayLoadingIndicator(topLoading);
                } else {
                    displayLoadingIndicator(bottomLoading);
                    offset += 25;
                    Runtime.getRuntime().gc();
                    loadData();
                }
            }
        }));

        return root;
    }

    private void getData(int userId) {
        new WNDhttpRequest.Builder(context, "list_activities", HttpMethod.GET)
                .addParams("types", "20")
                .addParams("offset", offset)
                .addParams("notifications_for", userId)
                .sendCookie()
                .build(new OnServerResponseListener()
                {
                    @Override
                    public void onSuccess(JSONObject response, final Handler handler)
                    {
                        ArrayList<Activity> parsed = new ArrayList<>();
                        try
                        {
                            Log.d("TAG", "getData onSuccess");
                            JSONArray arr = response.getJSONArray("activities");
                            Type listType = new TypeToken<ArrayList<Activity>>() {}.getType();
                            // The parsed page goes into a local list rather than straight into
                            // activities, so the UI thread appends it inside the posted runnable
                            // below.
                            parsed = new Gson().fromJson(arr.toString(), listType);
                        }
                        catch (JSONException e)
                        {
                            // On a missing or malformed activities array the page stays empty, but
                            // the runnable below still runs so the empty state can still appear.
                            Log.d("TAG", "getData catch error: " + e);
                            e.printStackTrace();
                        }
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final ArrayList<Activity> page = parsed;
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                activities.addAll(page);
                                // Checks the whole accumulated list, not the page, so an empty
                                // later page keeps the existing rows; only when no activity has
                                // ever arrived does the empty container replace the recycler.
                                if (activities.size() == 0) {
                                    Log.d("TAG", "getData empty list");
                                    noPointsContainer.setVisibility(View.VISIBLE);
                                    pointsRecycler.setVisibility(View.GONE);
                                } else {
                                    Log.d("TAG", "getData full list");
                                    pointsAdapter.refreshActivities(activities);
                                    pointsAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject errorResponse)
                    {
                        // Failures are only logged: the list and offset are left as they are, and
                        // no empty state is shown.
                        Log.d("TAG", "getData onFailure error: " + errorResponse);
                    }
                });
    }

    private void findViews(View root)
    {
        tvTitle = (TextView)root.findViewById(R.id.tvTitle);
        btn_cancel = (ImageView)root.findViewById(R.id.btn_cancel);
        rulesBtn = (TextView)root.findViewById(R.id.rulesBtn);
        noPointsContainer = (LinearLayout)root.findViewById(R.id.noPointsContainer);
        postBtn = (Button) root.findViewById(R.id.postBtn);
        pointsRecycler = (RecyclerView) root.findViewById(R.id.pointsRecycler);
        topLoading = root.findViewById(R.id.top_loading);
        bottomLoading = root.findViewById(R.id.bottom_loading);
        handler = new Handler();
    }

    private void setListeners()
    {
        btn_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // needToGetPermission decides whether the camera and storage permissions still
                // have to be obtained; when it returns true, this click does nothing further here.
                if(!PermissionManager.needToGetPermission(
                        getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    startActivity(new Intent(context, CreatePostActivity.class));
                }
            }
        });

        rulesBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LeaderboardRulesFragment rulesFragment = new LeaderboardRulesFragment();
                changeFragment(rulesFragment, true, true, false);
            }
        });
    }
    /**
     * Shows the given indicator and hides it after a fixed 2000 ms, whether or not the request has
     * finished.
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
