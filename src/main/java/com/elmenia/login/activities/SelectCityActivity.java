/*
 * Lets the member pick a city after sign-up, either automatically from a device location fix or by
 * tapping a row in a list. onCreate loads the popular cities into the list the adapter already
 * holds. Typing in the search box queries "list_cities" and shows the results, and an empty box
 * restores the popular list. Each resume requests GPS and network updates. The first fix goes to
 * saveWNDcity, and on both success and failure the screen moves to SuggestedUsersActivity.
 * Location progress is shared through the status stored on Member.
 */
package com.elmenia.login.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.MemberLocationStatus;
import com.elmenia.util.models.City;
import com.elmenia.util.models.Member;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCityActivity extends AppCompatActivity {

    /**
     * This is the same instance given to the adapter. It is only refilled, never reassigned.
     */
    private ArrayList<City> popularCities;
    private EditText etSearch;
    private RecyclerView citiesRecycler;
    private ImageView btn_clear;
    /**
     * Reused across searches: each reply clears and refills this one list.
     */
    private ArrayList<City> searchedCities;
    private RelativeLayout currnetLocationContainer;
    private LocationManager locationManager;
    private boolean isFromFacebook;
    private PopularCitiesAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_city);
        findViews();
        setListeners();
        popularCities = new ArrayList<>();
        searchedCities = new ArrayList<>();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The flag is forwarded to SuggestedUsersActivity both by the adapter and by the location
        // path.
        isFromFacebook = getIntent().getBooleanExtra("isFromFacebook", false);

        adapter = new PopularCitiesAdapter(this, popularCities, isFromFacebook);
        citiesRecycler.setLayoutManager(new LinearLayoutManager(this));
        citiesRecycler.setAdapter(adapter);

        getListOfPopularCities();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Updates are requested on every resume and removed in onPause, so the listener is not
        // registered while the screen is in the background.
        requestUserLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once the status is LOCATION_ARRIVED, onLocationChanged has already removed the updates
        // itself.
        if (Member.getMemberLocationStatus() != MemberLocationStatus.LOCATION_ARRIVED)
            locationManager.removeUpdates(locationListener);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Removing the listener drops both provider registrations, so only the first fix
            // reaches saveWNDcity.
            locationManager.removeUpdates(this);

            com.elmenia.util.location.Location.saveWNDcity(SelectCityActivity.this, location.getLatitude(), location.getLongitude(),
                    new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response, Handler handler) {
                            // A reply that arrives after the screen has closed, for example after
                            // a city row was tapped, does nothing.
                            if (SelectCityActivity.this.isFinishing()) return;
                            Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ARRIVED);
                            Member.updateMemberLocation(new Gson().fromJson(response.toString(), City.class));
                            // Success moves on through the handler, while failure calls
                            // nextActivity directly. Both then show the next screen without
                            // waiting for a city tap.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    nextActivity();
                                }
                            });

                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            if (SelectCityActivity.this.isFinishing()) return;
                            Member.setMemberLocationStatus(MemberLocationStatus.LOCATION_ERROR);
                            nextActivity();
                        }

                        private void nextActivity() {
                            // Checked again because the posted Runnable may run after the activity
                            // has started finishing.
                            if (SelectCityActivity.this.isFinishing()) return;
                            Intent intent = new Intent(SelectCityActivity.this, SuggestedUsersActivity.class);
                            intent.putExtra("isFromFacebook", isFromFacebook);
                            startActivity(intent);
                            finish();
                        }
                    });

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

    };

    private void requestUserLocation() {
        Member.setMemberLocationStatus(MemberLocationStatus.PROVIDER_ENABLED);
        // Both providers use a minimum of 1000 ms and 1 m between updates and share one listener.
        // The status moves to PROVIDER_ENABLED, then to WAITING_FOR_LOCATION once both are
        // registered.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, locationListener);

        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);

        Member.setMemberLocationStatus(MemberLocationStatus.WAITING_FOR_LOCATION);
    }

    private void getListOfPopularCities() {
        new WNDhttpRequest.Builder(this, "list_popular_cities", HttpMethod.GET)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            JSONArray cities = response.getJSONArray("cities");
                            // The anonymous TypeToken subclass keeps the generic type
                            // ArrayList<City>, which Gson needs to build City elements despite
                            // erasure.
                            Type cityListType = new TypeToken<ArrayList<City>>() {
                            }.getType();
                            // popularCities is refilled in place so that the adapter's reference
                            // stays valid. The refill and redraw are posted through the handler.
                            final ArrayList<City> temp = new Gson().fromJson(cities.toString(), cityListType);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    popularCities.clear();
                                    popularCities.addAll(temp);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", response.toString());
                    }
                });
    }

    private void getListOfCities(final String search) {
        new WNDhttpRequest.Builder(this, "list_cities", HttpMethod.GET)
                .addParams("limit", 50)
                .addParams("search", search)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {
                        try {
                            JSONArray cities = response.getJSONArray("cities");
                            Type cityListType = new TypeToken<ArrayList<City>>() {
                            }.getType();
                            final ArrayList<City> temp = new Gson().fromJson(cities.toString(), cityListType);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Stale replies are dropped. For example, typing "ca" then
                                    // "cai" sends two requests, and the "ca" reply is ignored if
                                    // the box already reads "cai". Both sides are lowercased
                                    // before comparing.
                                    if (!search.equals(etSearch.getText().toString().toLowerCase())) return;
                                    searchedCities.clear();
                                    searchedCities.addAll(temp);
                                    // The adapter now points at searchedCities until the box is
                                    // emptied again.
                                    adapter.refreshCities(searchedCities);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject response) {
                        Log.wtf("TAG", response.toString());
                    }
                });
    }

    private void findViews() {
        citiesRecycler = (RecyclerView) findViewById(R.id.citiesRecycler);
        etSearch = (EditText) findViewById(R.id.etSearch);
        btn_clear = (ImageView) findViewById(R.id.btn_clear);
        currnetLocationContainer = (RelativeLayout) findViewById(R.id.currnetLocationContainer);
    }

    private void setListeners() {
        btn_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires onTextChanged with "", which restores the popular list
                // without a request.
                etSearch.setText("");
            }
        });

        currnetLocationContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text switches back to popularCities locally. Any other change, such as
                // each keystroke, sends a new lowercased search request.
                if (s.toString().isEmpty()) {
                    adapter.refreshCities(popularCities);
                    adapter.notifyDataSetChanged();
                } else {
                    getListOfCities(s.toString().toLowerCase());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onBackPressed() {
        // Back only closes the screen, and onPause removes any pending location updates on the way
        // out.
        finish();
    }
}
