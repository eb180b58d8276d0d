/*
 * Lets the user pick neighbourhoods of one city for a new reservation. The city id and the already
 * chosen ids (comma-separated) come from the fragment arguments. Neighbourhoods are fetched from
 * the list_neighborhoods endpoint into temp, copied into the list that HoodsAdapter shows, and
 * marked selected when their id is in hood_ids. Typing in the search box either filters temp
 * locally or asks the server again, depending on whether hood_ids is empty. Confirm rebuilds
 * hood_ids from the ticked rows and passes it to the NewReservationFragment given through
 * setNewReservationFragment, which must be set before confirm is tapped.
 */
package com.elmenia.main.reservations;

import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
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
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.Methods;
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

public class HoodFilterFragment extends BaseFragment{

    private EditText etSearch;
    private RecyclerView filtersRecycler;
    private FloatingActionButton ivConfirm;
    private ProgressBar largeProgressBar;
    private String wndCityId;
    /**
     * Rows currently shown. HoodsAdapter holds this same list object, so it is cleared and
     * refilled in place and never reassigned.
     */
    private ArrayList<Neighborhood> neighborhoods;
    private HoodsAdapter hoodsAdapter;
    private  ImageView ivClear;
    /**
     * Comma-separated selected ids such as "3,7". It starts from the "hood_ids" argument and is
     * rewritten on confirm.
     */
    private String hood_ids;
    /**
     * Search text of the most recent request; replies to any other search are dropped when they
     * arrive.
     */
    private String lastSearch;
    private NewReservationFragment reservationFragment;
    /**
     * Unfiltered rows from the last accepted server reply; local filtering always starts from this
     * list.
     */
    ArrayList<Neighborhood> temp;

    @Override
    protected void loadData() {
        // An empty search asks for the whole city, capped by the limit of 1000 sent in getHoods.
        getHoods("");
    }

    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.hood_filter_fragment, container,
                false);
        findViews(v);
        setListeners();
        // The arguments bundle must be set before the view is created, or these reads fail.
        wndCityId = getArguments().getString("wnd_city_id");
        hood_ids = getArguments().getString("hood_ids");
        neighborhoods = new ArrayList<>();
        temp = new ArrayList<>();
        filtersRecycler.setLayoutManager(new LinearLayoutManager(context));
        hoodsAdapter = new HoodsAdapter(context, neighborhoods);
        filtersRecycler.setAdapter(hoodsAdapter);

        return v;
    }

    private void findViews(View view) {
        etSearch = (EditText) view.findViewById(R.id.etSearch);
        filtersRecycler = (RecyclerView) view.findViewById(R.id.filtersRecycler);
        ivConfirm = (FloatingActionButton) view.findViewById(R.id.ivConfirm);
        ivClear = (ImageView) view.findViewById(R.id.ivClear);
        largeProgressBar = (ProgressBar) view.findViewById(R.id.large_progress_bar);
    }

    private void setListeners() {

        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });

        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built from the selection flags that HoodsAdapter writes into the rows. For
                // example, ticked ids 3 and 7 give "3,7,", and the trailing comma is then cut to
                // leave "3,7". With nothing ticked it stays "".
                hood_ids = "";
                for(int i=0; i<neighborhoods.size(); i++){
                    if(neighborhoods.get(i).isSelected()){
                        hood_ids+=neighborhoods.get(i).getId()+",";
                    }
                }
                if(!hood_ids.isEmpty()){
                    hood_ids = hood_ids.substring(0, hood_ids.length()-1);
                }
                // reservationFragment must already have been set through
                // setNewReservationFragment.
                reservationFragment.setHoodIds(hood_ids);
                Methods.hideKeyboard(context, v);
                closeFragment();
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // When no ids were preselected, the list is filtered from temp by a
                // case-insensitive substring of the name, so "north" keeps "Northside". Otherwise
                // each keystroke sends a new server search, and its reply replaces the list later.
                if(hood_ids.isEmpty()){
                    neighborhoods.clear();
                    if(s.toString().isEmpty()){
                        neighborhoods.addAll(temp);
                    }else{
                        for (int i=0; i<temp.size(); i++){
                            Neighborhood hood = temp.get(i);
                            if(hood.getName().toLowerCase().contains(s.toString().toLowerCase())){
                                neighborhoods.add(hood);
                            }
                        }
                    }

                }else{
                    getHoods(s.toString());
                }
                // In the server branch this redraws the unchanged list; the new rows are filled in
                // by getHoods once the reply is handled.
                hoodsAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    private void showProgressBar(boolean show){
        largeProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Records the search as the latest one, shows the spinner and sends a GET with the city, a
     * limit and the search text. The reply is parsed with Gson and applied through the response
     * handler.
     */
    private void getHoods(final String search){
        lastSearch = search;
        showProgressBar(true);
        new WNDhttpRequest.Builder(context, "list_neighborhoods", HttpMethod.GET)
                .addParams("city_id", wndCityId)
                .addParams("limit", 1000)
                .addParams("search", search)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject resultObject, final Handler handler) {
                        Log.d("TAG", "getHoods onSuccess");
                        try {
                            JSONArray jsonArray = resultObject
                                    .getJSONArray("neighborhoods");
                            Type listType = new TypeToken<ArrayList<Neighborhood>>() {
                            }.getType();
                            final ArrayList<Neighborhood> found = new Gson().fromJson(jsonArray.toString(),
                                    listType);
                            // Only the reply to the newest search changes the list. That, restoring
                            // the selection and hiding the spinner go through the handler supplied
                            // with the response.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!search.equals(lastSearch)) {
                                        return;
                                    }
                                    // temp now points to this reply's rows, so later local
                                    // filtering works on them.
                                    temp = found;
                                    neighborhoods.clear();
                                    neighborhoods.addAll(temp);
                                    // The list now holds the objects parsed from this reply, so
                                    // the selection is applied again from hood_ids.
                                    addCheckedNeighborhoods();
                                    showProgressBar(false);
                                }
                            });
                        } catch (JSONException e) {
                            // On a parse error the list is left as it was and only the spinner is
                            // hidden.
                            Log.d("TAG", "getHoods catch error: " + e);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showProgressBar(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject resultObject) {
                        Log.d("TAG", "getHoods onFailure error: " + resultObject);
                        showProgressBar(false);
                    }
                });
    }

    /**
     * Compares each shown row's id, as a string, with every entry of hood_ids split on commas. For
     * example, "3,7" gives ["3","7"], which selects the rows with ids 3 and 7. It only sets flags
     * and never clears them.
     */
    private void addCheckedNeighborhoods(){
        String[] hoods_array = hood_ids.split(",");
        for(int i=0; i<neighborhoods.size(); i++){
            for(int j=0; j<hoods_array.length; j++){
                if(hoods_array[j].equalsIgnoreCase(""+neighborhoods.get(i).getId())){
                    neighborhoods.get(i).setSelected(true);
                }
            }
        }
        hoodsAdapter.notifyDataSetChanged();
    }

    public void setNewReservationFragment(NewReservationFragment reservationFragment){
        this.reservationFragment = reservationFragment;
    }

    public void setReservationFragment(ReservationsFragment reservationFragment){

    }

}
