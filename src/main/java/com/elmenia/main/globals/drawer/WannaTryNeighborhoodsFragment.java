/*
 * Lets the user pick neighborhoods for a city and a set of cuisines, filter them with a search
 * box, and send the chosen ids back to a WannaTryFragment. onFirstTime reads the arguments,
 * connects the adapter to the neighborhoods list and calls loadNeighborhood 300 ms later. That
 * response fills temp, the full list, and then refills neighborhoods, the filtered list shown on
 * screen. Both lists hold the same Neighborhood objects, so a selected flag set on a visible row
 * is also seen in temp. The confirm button scans temp to build a comma-separated id string for
 * setHoods. setWannaTryFragment must be called before confirm is tapped.
 */
package com.elmenia.main.globals.drawer;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Neighborhood;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WannaTryNeighborhoodsFragment extends BaseFragment{
    private WannaTryFragment wannaTryFragment;
    private ImageView ivClear, ivSearch;
    private EditText etSearch;
    private RecyclerView neighborhoodsRecycler;
    private FloatingActionButton ivConfirm;
    /**
     * The filtered list given to the adapter; it is only cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<Neighborhood> neighborhoods;
    /**
     * Full list from the server; every filter and the confirm button read from it, and it holds
     * the same objects as neighborhoods.
     */
    private ArrayList<Neighborhood> temp;
    private NeighborhoodsAdapter neighborhoodsAdapter;
    private Handler handler;
    private String cuisineIds;
    private String cityId;
    /**
     * Comma-separated ids of preselected neighborhoods taken from the arguments; confirm
     * overwrites it with the new selection.
     */
    private String hood;


    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_wanna_try_neighborhoods, container, false);

        findViews(mainView);
        setListeners();

        temp = new ArrayList<>();
        neighborhoods = new ArrayList<>();

        // Reads the three argument keys the caller must set; cityId arrives as an int and becomes
        // a string for the request, so a missing key gives "0".
        cuisineIds = getArguments().getString("cuisine_ids");
        cityId = String.valueOf(getArguments().getInt("cityId"));
        hood = getArguments().getString("neighborhood_ids");

        neighborhoodsAdapter = new NeighborhoodsAdapter(context, neighborhoods);
        neighborhoodsRecycler.setLayoutManager(new LinearLayoutManager(context));
        neighborhoodsRecycler.setAdapter(neighborhoodsAdapter);

        // A Handler built with no looper binds to the current thread's looper; the load starts 300
        // ms after the view is built.
        handler = new Handler();
       handler. postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNeighborhood();
            }
        },300);

        return mainView;
    }

    private void loadNeighborhood() {
        new WNDhttpRequest.Builder(context, "list_wanted_neighborhoods", HttpMethod.GET)
                .addParams("city_id", cityId)
                .addParams("cuisine_ids", cuisineIds)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject data, Handler handler) {
                        try {
                            JSONArray array = data.getJSONArray("neighborhoods");

                            // The TypeToken keeps the generic element type, so Gson builds
                            // Neighborhood objects rather than maps.
                            Type listType = new TypeToken<ArrayList<Neighborhood>>() {}.getType();
                            temp = new Gson().fromJson(array.toString(), listType);
                            // List updates run on the handler the callback supplies. The current
                            // search text is applied again, so a query typed before the response
                            // arrived still filters the new list.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    neighborhoods.clear();
                                    String query = etSearch.getText().toString().toLowerCase();
                                    for (int i = 0; i < temp.size(); i++){
                                        if (temp.get(i).getName().toLowerCase().contains(query)){
                                            neighborhoods.add(temp.get(i));
                                        }
                                    }
                                    // Marks the preselected ids and refreshes the adapter, which
                                    // also covers the rows added just above.
                                    addCheckedNeighborhoods();
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(JSONObject data) {

                    }
                });
    }

    @Override
    protected void loadData() {

    }

    /**
     * Splits hood on commas and compares each piece to every neighborhood id as text, so "3,7"
     * selects the items with ids 3 and 7 while a piece such as " 7" matches nothing. It only sets
     * flags and never clears them.
     */
    private void addCheckedNeighborhoods() {
        String[] ids = hood.split(",");
        for (int i = 0; i < temp.size(); i++){
            for (int j = 0; j < ids.length; j++){
                if (ids[j].equalsIgnoreCase(temp.get(i).getId() + "")){
                    temp.get(i).setSelected(true);
                }
            }
        }
        neighborhoodsAdapter.notifyDataSetChanged();
    }

    private void findViews(View mainView){
        ivClear = (ImageView) mainView.findViewById(R.id.ivClear);
        etSearch = (EditText) mainView.findViewById(R.id.etSearch);
        ivSearch = (ImageView) mainView.findViewById(R.id.ivSearch);
        neighborhoodsRecycler = (RecyclerView) mainView.findViewById(R.id.neighborhoodsRecycler);
        ivConfirm = (FloatingActionButton) mainView.findViewById(R.id.ivConfirm);
    }

    private void setListeners() {
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears selection only on rows the current filter shows; a selected item hidden
                // by the search stays selected and is still sent on confirm.
                for (int i = 0; i < neighborhoods.size(); i++){
                    neighborhoods.get(i).setSelected(false);
                }
                neighborhoodsAdapter.notifyDataSetChanged();
            }
        });

        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rebuilds hood from temp rather than the filtered list, so hidden selections
                // count. Ids join in list order: selected ids 3 and 7 give "3,7," and the trailing
                // comma is cut to "3,7". With nothing selected, the empty string is passed on.
                hood = "";
                for (int i = 0; i < temp.size(); i++){
                    if (temp.get(i).isSelected()){
                        hood += temp.get(i).getId() + ",";
                    }
                }
                if (!hood.isEmpty()){
                    hood = hood.substring(0, hood.length() - 1);
                }
                wannaTryFragment.setHoods(hood);
                closeFragment();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the visible list from temp on every keystroke. An empty query shows
                // everything; otherwise the name must contain the query, ignoring case, so "town"
                // keeps "Downtown".
                neighborhoods.clear();
                if(s.toString().isEmpty()){
                    neighborhoods.addAll(temp);
                }else {

                    for (int i =0; i < temp.size();i++){
                        Neighborhood neighborhood = temp.get(i);
                        if (neighborhood.getName().toLowerCase().contains((s.toString().toLowerCase()))){
                            neighborhoods.add(neighborhood);
                        }
                    }
                }
                neighborhoodsAdapter.notifyDataSetChanged();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setWannaTryFragment(WannaTryFragment wannaTryFragment) {
        this.wannaTryFragment = wannaTryFragment;}
}
