/*
 * Lets the user pick a dish for a new post from the dishes the server lists for one restaurant,
 * narrowed by a search box. onFirstTime reads the fragment arguments, builds the views and
 * attaches an adapter to the dishes list. loadData then fetches the dishes for the restaurant id
 * read there, so it relies on onFirstTime having run first. The full response is kept in temp. The
 * search listener rebuilds dishes from temp on every keystroke and refreshes the adapter, and the
 * bitmap and filter name are passed through for later steps.
 */
package com.elmenia.main.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Dish;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseDishFragment extends BaseFragment {

    private RecyclerView dishesRecycler;
    private DishesAdapter dishesAdapter;
    /**
     * The adapter receives this list instance, so it is only cleared and refilled, never
     * reassigned; a new list here would not reach the adapter.
     */
    private ArrayList<Dish> dishes;
    /**
     * The full server list, which search filters from; it stays empty until the first successful
     * response, so searching before then shows only the typed entry.
     */
    private ArrayList<Dish> temp;
    private ImageView btnBack;
    private EditText etSearch;
    private String path;
    private int resturantId;
    private String restaurantName;
    private Handler handler;
    private ImageView btnClear;
    private View topLoading;
    private View bottomLoading;
    private boolean editPost;
    private boolean editedRestaurant;
    private boolean homeMade;
    private View largeProgressBar;
    /**
     * Handed to the adapter once in onFirstTime, so setBitmap must be called before the view is
     * first created for the image to reach it.
     */
    private Bitmap bitmap;
    private String filterName;

    private Tracker mTracker;
    private AnalyticsApplication analytics;

    @Override
    public void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Create Post - Enter Dish Name");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public ChooseDishFragment() {
        // Required empty public constructor
    }

    public void setBitmap (Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void loadData() {
        getDishes(resturantId);
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_dish, container, false);
        findViews(view);
        setListeners();
        path = getArguments().getString("path");
        // Defaults to -1 when the argument is absent, and that value is then sent to the server
        // unchanged as restaurant_id.
        resturantId = getArguments().getInt("restaurant_id", -1);
        restaurantName = getArguments().getString("restaurant_name");
        editPost = getArguments().getBoolean("edit_post", false);
        editedRestaurant = getArguments().getBoolean("edited_restaurant", false);
        homeMade = getArguments().getBoolean("home_made", false);
        // Kept only so callers can read it back through getFilterName.
        filterName = getArguments().getString("image_filter");
        dishes = new ArrayList<Dish>();
        temp = new ArrayList<Dish>();
        dishesRecycler.setLayoutManager(new LinearLayoutManager(context));
        dishesAdapter = new DishesAdapter(context, dishes, resturantId, restaurantName, path, this, editPost, editedRestaurant, homeMade);
        dishesAdapter.setBitmap(bitmap);
        dishesRecycler.setAdapter(dishesAdapter);
        return view;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Requests list_dishes with the session cookie and parses the "dishes" array into Dish objects
     * with Gson, replacing both the master list and the shown list.
     */
    private void getDishes(int restaurantId){
        new WNDhttpRequest.Builder(context, "list_dishes", HttpMethod.GET)
                .addParams("restaurant_id", restaurantId)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject json, Handler handler) {
                        try {
                            JSONArray dishesJSON = json.getJSONArray("dishes");
                            Type listType = new TypeToken<ArrayList<Dish>>() {}.getType();
                            // If "dishes" is missing, getJSONArray throws before this line, so
                            // both lists keep their previous contents.
                            temp = new Gson().fromJson(dishesJSON.toString(), listType);
                            // The adapter's list is refilled in place here, and the refresh is
                            // posted through the handler passed to the callback.
                            dishes.clear();
                            dishes.addAll(temp);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dishesAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject json) {
                        // A failure is only logged, so whatever was already shown stays on screen.
                        Log.d("TAG", "getDishes onFailure error: "+ json);
                    }
                });
    }

    private void findViews(View view){
        btnBack = (ImageView) view.findViewById(R.id.btn_back);
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        btnClear = (ImageView) view.findViewById(R.id.btn_clear);
        dishesRecycler = (RecyclerView) view.findViewById(R.id.newDishesRecycler);
        handler = new Handler();
        topLoading = view.findViewById(R.id.top_loading);
        bottomLoading = view.findViewById(R.id.bottom_loading);
        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) largeProgressBar.getLayoutParams();
        largeProgressBar.setLayoutParams(relativeParams);
    }

    private void setListeners() {
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etSearch.setText("");
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Each change rebuilds the shown list from temp; clearing the box restores the
                // full list with no extra row.
                dishes.clear();
                if (charSequence.toString().isEmpty()) {
                    dishes.addAll(temp);
                }
                else {
                    for (int index = 0; index < temp.size(); index++) {
                        Dish dish = temp.get(index);
                        // The match is a case-insensitive substring test. For example, with temp
                        // holding "Kofta" and "Koshari", typing "ko" keeps both, and typing "x"
                        // keeps neither.
                        if (dish.getName().toLowerCase().contains(charSequence.toString().toLowerCase()))
                            dishes.add(dish);
                    }
                    // The typed text is always added as a final Dish row, built with mostly null
                    // fields and zero numbers. So "ko" shows "Kofta", "Koshari", then "ko", and a
                    // name not on the server's list can still be chosen.
                    Dish newDish = new Dish(null, charSequence.toString(), null, null, null, 0, 0, 0, null, " ", false, false, null, null);
                    dishes.add(newDish);
                }
                dishesAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }
}
