/*
 * Shows the places the current member has posted as a paged list, fetching 25 restaurants per
 * request and appending each page to the adapter's list. onFirstTime builds the view, wires the
 * listeners and creates the empty list and adapter. loadData sends one request for the page at the
 * current offset. Reaching the bottom edge of the list raises the offset by 25 and calls loadData
 * again. A failed request lowers the offset again, and an empty first page switches the screen to
 * the empty-state container.
 */
package com.elmenia.main.my_profile.places;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.camera.CreatePostActivity;
import com.elmenia.main.camera.ResturantsAdapter;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.permissions.PermissionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is kept in fields: offset is the paging cursor, and restaurants is the list given
 * to the adapter and grown page by page.
 */
public class PlacesFragment extends BaseFragment {

    private LinearLayout noPlacesContainer;
    private Toolbar toolbar;
    private Button postBtn;
    private TextView tvToolbarTitle;
    private RecyclerView placesRecycler;
    private SharedPreferences preferences;
    private ImageView btnCancel;
    private int userId;
    private ResturantsAdapter adapter;
    private ArrayList<Restaurant> restaurants;
    private ArrayList<Restaurant> temp;
    /**
     * Counts items already requested, in steps of 25 to match the limit parameter; it starts at 0
     * for the first page.
     */
    private int offset = 0;
    private View topLoading;
    private View bottomLoading;
    /**
     * Created in findViews and used to hide loading indicators after a delay.
     */
    private Handler handler;


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_places, container, false);
        findViews(view);
        setListeners();
        userId = Member.getCurrentMember().getId();
        // Bundle.getInt returns 0 when the key is missing, so the title then reads "0 places"; a
        // count of 12 gives "12 places".
        int count = getArguments().getInt("count");
        tvToolbarTitle.setText(count+" places");
        restaurants = new ArrayList<>();
        adapter = new ResturantsAdapter(context, restaurants, null, false, false, this, false, false, false);
        placesRecycler.setAdapter(adapter);
        return view;
    }

    @Override
    public void loadData() {
        // The request asks for up to 25 restaurants posted by userId, starting at offset; the
        // offset is read when the builder is built, so it must be set before loadData is called.
        new WNDhttpRequest.Builder(context,
                "list_posted_restaurants",
                HttpMethod.GET)
                .addParams("offset", offset)
                .addParams("posted_by", userId)
                .addParams("limit", 25)
                .addParams("includes", "already_wanted")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            // Gson converts the "restaurants" array into temp; a missing or
                            // non-array key throws JSONException, and the early return leaves the
                            // list and views unchanged.
                            JSONArray jsonArray = response.getJSONArray("restaurants");
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }
                        // A non-empty page is appended and the list is shown. An empty page only
                        // switches to the empty state when nothing has been loaded yet. An empty
                        // page after earlier pages changes nothing, so the end of the list is
                        // silent.
                        if (temp.size() > 0) {
                            restaurants.addAll(temp);
                            // View changes go through the handler passed to the callback, which
                            // shadows the field of the same name.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                    placesRecycler.setVisibility(View.VISIBLE);
                                    noPlacesContainer.setVisibility(View.GONE);
                                }
                            });
                        } else if (restaurants.size() == 0) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    placesRecycler.setVisibility(View.GONE);
                                    noPlacesContainer.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        // Step the offset back so the next bottom-edge fetch asks for this page again.
                        if (offset >= 25) {
                            // The guard keeps offset from going negative: a failure at offset 0
                            // leaves it at 0, and a failure at offset 50 sets it to 25.
                            offset = offset - 25;
                        }
                    }
                });
    }

    private void findViews(View view) {
        noPlacesContainer = view.findViewById(R.id.noPlacesContainer);
        postBtn = view.findViewById(R.id.postBtn);
        btnCancel = view.findViewById(R.id.btn_cancel);
        tvToolbarTitle = view.findViewById(R.id.tvToolbarTitle);
        placesRecycler = view.findViewById(R.id.placesRecycler);
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        // The no-argument Handler is bound to the looper of the thread calling findViews.
        handler = new Handler();
    }


    private void setListeners() {

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CreatePostActivity only opens when needToGetPermission returns false for the
                // camera and storage permissions; otherwise this click does nothing further.
                if (!PermissionManager.needToGetPermission(getActivity(), PermissionManager.CREATE_POST_PERMISSIONS_REQUEST_CODE, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    startActivity(new Intent(context, CreatePostActivity.class));
                }
            }
        });
        placesRecycler.setLayoutManager(new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
                    @Override
                    public void handleEdge(int rvEdge) {
                        Log.d("TAG", "edge: " + rvEdge);
                        // An edge value equal to RecyclerView.VERTICAL is handled as the top edge
                        // and only flashes the top indicator. Any other value is handled as the
                        // bottom edge, which advances the page. Example: after the first page,
                        // offset goes from 0 to 25 and loadData asks for items 25 onward.
                        if (rvEdge == RecyclerView.VERTICAL) {
                            displayLoadingIndicator(topLoading);
                        } else {
                            displayLoadingIndicator(bottomLoading);
                            offset = offset + 25;
                            Runtime.getRuntime().gc();
                            loadData();
                        }
                    }
                }
        ));
    }

    /**
     * Shows the indicator for a fixed 2000 ms on the handler, regardless of when or whether the
     * request finishes.
     */
    private void displayLoadingIndicator(final View loadingView) {
        loadingView.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.GONE);
            }
        }, 2000);
    }


}
