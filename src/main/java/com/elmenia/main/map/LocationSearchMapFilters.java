/*
 * Full-screen picker that lets the user choose cuisines or a friend as a filter and hands the
 * choice back to the screen that opened it. The "type" argument picks the mode. In the cuisine
 * modes it loads a cuisine list from the server, pre-checks the ids passed in, filters the list as
 * the user types and, on confirm, sends a comma-separated id string to the map, wanna-try or
 * new-reservation fragment. In the friends mode it pages through members the current user follows,
 * filters them by name and reports a chosen user to the map fragment. Each button uses the
 * fragment set for its mode, so the owner sets that fragment before the button can be pressed.
 */
package com.elmenia.main.map;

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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.login.activities.SuggestedUsersAdapterNewRecycler;
import com.elmenia.main.globals.adapters.CuisinesAdapter;
import com.elmenia.main.my_profile.wanna_try.WannaTryFragment;
import com.elmenia.main.reservations.NewReservationFragment;
import com.elmenia.main.reservations.ReservationsFragment;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.custom_views.lists.EdgeDetectionLinearLayoutManager;
import com.elmenia.util.custom_views.lists.EdgeDetectionListener;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Cuisine;
import com.elmenia.util.models.Member;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationSearchMapFilters extends BaseFragment {

    private ImageView ivClose , ivSearch , ivDelete;
    private TextView ivClear , clearBtn;
    private EditText etSearch;
    private RecyclerView filtersRecycler ,filtersSuggestedUsersRecyclerView;
    private FloatingActionButton ivConfirm;
    private RelativeLayout selectedUserContainer ;
    private CircleImageView choosed_circle_image;
    private TextView tvChoosedUserName , tvChoosedFullName;
    private CuisinesAdapter cuisinesAdapter;
    private SuggestedUsersAdapterNewRecycler usersAdapter;
    private ArrayList<Cuisine> cuisines;
    private ArrayList<Member>  members ;
    /**
     * Last cuisine list parsed from the server; the local text filter copies from it while no ids
     * are checked.
     */
    private ArrayList<Cuisine> temp;
    /**
     * Every member loaded so far across all pages; members holds only the rows shown for the
     * current search text.
     */
    private ArrayList<Member>  tempMembers;
    private Handler handler;
    /**
     * Offset of the next members page: the first page is 0 and it grows by 25 at each bottom edge.
     */
    private int offsetMembers = 0;
    private ProgressBar bottomLoadingPb;
    private LinearLayout noResultContainer ;

    /**
     * Comma-separated ids of the checked cuisines, such as "3,7"; they arrive as an argument and
     * are rebuilt on confirm.
     */
    private String cuisineIds , hood;
    /**
     * Mode string from the arguments, one of "cuisine", "reservationCuisine", "wannaTryCuisine" or
     * "friends"; every handler below branches on it.
     */
    private String type;
    private String selectedImageUrl , selectedUserName , selectedFullName , userID;
    private EdgeDetectionLinearLayoutManager edgeDetectionLinearLayoutManager;
    private MapFragment mapFragment ;
    private WannaTryFragment wannaTryFragment ;
    private int cityId ;
    private NewReservationFragment reservationFragment ;

    public LocationSearchMapFilters() {

    }

    @Override
    protected void loadData() {
    }

    @Override
    public View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_location_search_map_filters, container, false);
        // findViews has to run before setListeners, which uses the views. setListeners also
        // creates edgeDetectionLinearLayoutManager, which the friends branch installs below, so
        // this order must stay.
        findViews(rootView);
        setListeners(rootView);
        type = getArguments().getString("type");
        if (type.equals("cuisine") || type.equals("reservationCuisine")) {
            cuisines = new ArrayList<>();
            temp = new ArrayList<>();
            cuisineIds = getArguments().getString("cuisine_ids");
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            filtersRecycler.setLayoutManager(layoutManager);
            cuisinesAdapter = new CuisinesAdapter(context, cuisines, false);
            filtersSuggestedUsersRecyclerView.setVisibility(View.GONE);
            filtersRecycler.setVisibility(View.VISIBLE);
            filtersRecycler.setAdapter(cuisinesAdapter);
            handler = new Handler();
            // The first load runs 300 ms after the view is built, not inside this call; the list
            // and adapter are already attached, so the result fills them in place.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCuisines("");
                }
            }, 300);
        } else if (type.equals("wannaTryCuisine")) {
            {
                cuisines = new ArrayList<>();
                temp = new ArrayList<>();
                cuisineIds = getArguments().getString("cuisine_ids");
                // A missing city id comes through as -1.
                cityId = getArguments().getInt("cityId",-1);
                hood = getArguments().getString("neighborhood_ids");
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                filtersRecycler.setLayoutManager(layoutManager);
                cuisinesAdapter = new CuisinesAdapter(context, cuisines, true);
                filtersSuggestedUsersRecyclerView.setVisibility(View.GONE);
                filtersRecycler.setVisibility(View.VISIBLE);
                filtersRecycler.setAdapter(cuisinesAdapter);
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getWannaTryCuisines();
                    }
                }, 300);
            }
        } else if (type.equals("friends")) {
            selectedImageUrl = getArguments().getString("imageUrl");
            selectedUserName = getArguments().getString("userName");
            selectedFullName = getArguments().getString("fullName");

            ivClear.setVisibility(View.GONE);
            // The selected-user card is shown only when the caller passed a user name.
            if (selectedUserName != null) {
                selectedUserContainer.setVisibility(View.VISIBLE);
                String newSelectedImageUrl = selectedImageUrl;
                if (!newSelectedImageUrl.startsWith("http://") && !newSelectedImageUrl.startsWith("https://")) {
                    selectedImageUrl = "http://" + newSelectedImageUrl;
                }
                Glide.with(context).load(selectedImageUrl).into(choosed_circle_image);
                tvChoosedFullName.setText(selectedFullName);
                tvChoosedUserName.setText(selectedUserName);
            }
            etSearch.setHint("Friends");
            members = new ArrayList<>();
            tempMembers = new ArrayList<>();
            usersAdapter = new SuggestedUsersAdapterNewRecycler(context, R.layout.suggested_users_list_item, members,
                    false, false, true,false, this);
            // Friends mode has no confirm button; a chosen user is reported through setUserID and
            // setSelectedUserInfo instead.
            ivConfirm.setVisibility(View.GONE);

            filtersRecycler.setVisibility(View.GONE);
            filtersSuggestedUsersRecyclerView.setVisibility(View.VISIBLE);
            // The edge-detecting layout manager is what triggers loading of the next members page.
            filtersSuggestedUsersRecyclerView.setLayoutManager(edgeDetectionLinearLayoutManager);
            filtersSuggestedUsersRecyclerView.setAdapter(usersAdapter);
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getMembers();
                }
            }, 300);
        }
        return rootView;
    }
    /**
     * Loads the cuisines wanted in the given city and neighbourhoods, sending the session cookie.
     * It parses the "cuisines" array with Gson into temp and appends it to the shown list. It then
     * re-checks the passed ids on the posted runnable. A JSON error or a failure is only logged.
     */
    private void getWannaTryCuisines(){
        new WNDhttpRequest.Builder(context, "list_wanted_cuisines", HttpMethod.GET)
                .addParams("city_id", cityId)
                .addParams("neighborhood_ids", hood)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject, final Handler responseHandler) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("cuisines");
                            Type listType = new TypeToken<ArrayList<Cuisine>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), listType);
                            cuisines.addAll(temp);
                            responseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("TAG", "onSuccess entered handler");
                                    addCheckedCuisines();
                                    cuisinesAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            Log.d("TAG", "getCuisines onSuccess catch error: " + e);
                        }
                    }

                    @Override
                    public void onFailure(JSONObject reason) {
                        Log.d("TAG", "getCuisines onFailure error: " + reason);
                    }

                });
    }

    /**
     * Marks as selected each shown cuisine whose id, compared as text, equals one of the
     * comma-separated entries in cuisineIds. With cuisineIds "3,7", the cuisines with ids 3 and 7
     * get checked. It only sets flags to true and never clears one.
     */
    private void addCheckedCuisines() {
        String[] ids = cuisineIds.split(",");

        for (int i = 0; i < cuisines.size(); i++) {

            for (int j = 0; j < ids.length; j++) {
                if (ids[j].equalsIgnoreCase("" + cuisines.get(i).getId())) {
                    cuisines.get(i).setSelected(true);
                }
            }

        }
        cuisinesAdapter.notifyDataSetChanged();
    }

    /**
     * Asks the server, without the cookie, for cuisines matching search, which is empty for the
     * full list. The parsed list replaces temp; on the posted runnable it then replaces the shown
     * list and re-applies the checks from cuisineIds. A failure is ignored.
     */
    private void getCuisines(String search) {
        new WNDhttpRequest.Builder(context, "list_cuisines", HttpMethod.GET)
                .addParams("search", search)
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(final JSONObject jsonObject, final Handler responseHandler) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("cuisines");
                            Type listType = new TypeToken<ArrayList<Cuisine>>() {
                            }.getType();
                            temp = new Gson().fromJson(jsonArray.toString(), listType);
                            // Kept in a final local so the runnable uses this response's list even
                            // if a later call reassigns temp before it runs.
                            final ArrayList<Cuisine> found = temp;

                            responseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cuisines.clear();
                                    cuisines.addAll(found);
                                    addCheckedCuisines();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(JSONObject reason) {
                    }
                });
    }

    /**
     * Fetches one page of the members followed by the current member, starting at offsetMembers.
     * On the posted runnable it appends the page to both tempMembers and the shown list. The
     * bottom spinner is hidden on success, on a parse error and on failure.
     */
    private void getMembers() {
        bottomLoadingPb.setVisibility(View.VISIBLE);
        int followed_by = Member.getCurrentMember().getId();
        // The offset sent is remembered so a failure can tell whether a later edge has already
        // moved offsetMembers on.
        final int requestedOffset = offsetMembers;
        new WNDhttpRequest.Builder(context, "list_activity_members", HttpMethod.GET)
                .addParams("followed_by", followed_by)
                .addParams("offset", offsetMembers)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, final Handler responseHandler) {
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("members");
                            Type listType = new TypeToken<ArrayList<Member>>(){}.getType();
                            ArrayList<Member> page = new Gson().fromJson(jsonArray.toString(), listType);

                            final ArrayList<Member> found = page;
                            responseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    tempMembers.addAll(found);
                                    members.addAll(found);
                                    bottomLoadingPb.setVisibility(View.GONE);
                                    usersAdapter.notifyDataSetChanged();
                                }
                            });
                        } catch (JSONException e) {
                            Log.d("TAG", "getMembers onSuccess catch error: " + e);
                            responseHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    bottomLoadingPb.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    @Override
                    public void onFailure(JSONObject reason) {
                        Log.d("TAG", "getMembers onFailure error: " + reason);
                        // A failed page gives its offset back, so the next edge asks for it again.
                        if (requestedOffset > 0 && offsetMembers == requestedOffset)
                            offsetMembers -= 25;
                        bottomLoadingPb.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Wires every control on the screen, and creates the layout manager that pages the members
     * list.
     */
    private void setListeners(View rootView) {

        // Unchecks every cuisine in the list; nothing reaches the caller until confirm.
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("TAG", "ivClear clicked");
                for (int i = 0; i < cuisines.size(); i++) {
                    cuisines.get(i).setSelected(false);
                }
                cuisinesAdapter.notifyDataSetChanged();
            }
        });
        // When the listener reports edge 0, it adds 25 to the offset and loads that page.
        edgeDetectionLinearLayoutManager = new EdgeDetectionLinearLayoutManager(context, new EdgeDetectionListener() {
            @Override
            public void handleEdge(int edge) {
                if (edge ==0){
                    offsetMembers += 25;
                    getMembers();
                }
            }
        });
        ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etSearch.setText("");
            }
        });
        // Closing skips the confirm step, so unconfirmed checks are dropped.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Methods.hideKeyboard(context, v);
                closeFragment();
            }
        });
        // For cuisines this only unchecks the list until confirm. For friends it clears the map
        // fragment's chosen user at once, with null info and an empty id.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type.equals("cuisine") || type.equals("wannaTryCuisine") || type.equals("reservationCuisine")) {
                    for (int i = 0; i < cuisines.size(); i++) {
                        cuisines.get(i).setSelected(false);
                    }
                    cuisinesAdapter.notifyDataSetChanged();
                } else if (type.equals("friends")) {
                    selectedUserContainer.setVisibility(View.GONE);
                    mapFragment.setSelectedUserInfo(null,null,null);
                    mapFragment.setUserID("");
                }
            }
        });
        ivConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id string is rebuilt from the checked rows. Checking ids 3 and 7 gives
                // "3,7,", and the trailing comma is then cut to leave "3,7". With no checks an
                // empty string is left, and it is still sent.
                cuisineIds = "";
                for (int i = 0; i < cuisines.size(); i++) {
                    if (cuisines.get(i).isSelected()) {
                        cuisineIds = cuisineIds + cuisines.get(i).getId() + ",";
                    }
                }
                if (!cuisineIds.isEmpty()) {
                    cuisineIds = cuisineIds.substring(0, (cuisineIds.length() - 1));
                }
                // The result goes to the fragment that matches the mode.
                if (type.equals("cuisine")) {
                    mapFragment.setCuisine_ids(cuisineIds);
                } else if (type.equals("wannaTryCuisine")){
                    wannaTryFragment.setCuisine_ids(cuisineIds);
                } else if (type.equals("reservationCuisine")) {
                    reservationFragment.setCuisine_ids(cuisineIds);
                }
                Methods.hideKeyboard(context, v);
                closeFragment();
            }
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence searchText, int start, int before, int count) {
                // While no cuisine is checked, the list is filtered locally from temp by
                // case-insensitive substring of the name, so "ita" keeps "Italian". Once ids
                // exist, the search goes back to the server so the checks are re-applied to the
                // new list.
                if (type.equals("cuisine") || type.equals("wannaTryCuisine") || type.equals("reservationCuisine")) {
                    cuisines.clear();
                    if (cuisineIds.isEmpty()) {
                        if (searchText.toString().isEmpty()) {
                            cuisines.addAll(temp);
                        } else {
                            for (int i = 0; i < temp.size(); i++) {
                                Cuisine cuisine = temp.get(i);
                                if (cuisine.getName().toLowerCase().contains(searchText.toString().toLowerCase())) {
                                    cuisines.add(cuisine);
                                }
                            }
                        }
                        cuisinesAdapter.notifyDataSetChanged();
                    } else {
                        getCuisines(searchText.toString());
                    }
                } else if (type.equals("friends")) {
                    // Friends are filtered against all loaded pages by "first last" in lower case.
                    // The delete icon replaces the search icon while there is text, and the
                    // no-result view replaces the list when nothing matches.
                    members.clear();
                    if (searchText.toString().isEmpty()) {
                        ivDelete.setVisibility(View.GONE);
                        ivSearch.setVisibility(View.VISIBLE);
                        members.addAll(tempMembers);
                    } else {
                        ivDelete.setVisibility(View.VISIBLE);
                        ivSearch.setVisibility(View.GONE);
                        for (int i = 0; i < tempMembers.size(); i++) {
                            Member member = tempMembers.get(i);
                            String fullName = member.getFirst_name() + " " + member.getLast_name();
                            if (fullName.toLowerCase().contains(searchText.toString().toLowerCase())) {
                                members.add(member);
                            }
                        }
                    }
                    if (members.size() > 0) {
                        usersAdapter.notifyDataSetChanged();
                        filtersSuggestedUsersRecyclerView.setVisibility(View.VISIBLE);
                        noResultContainer.setVisibility(View.GONE);
                    } else {
                        noResultContainer.setVisibility(View.VISIBLE);
                        filtersSuggestedUsersRecyclerView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void findViews(View rootView) {
        ivClose = rootView.findViewById(R.id.ivClose);
        ivSearch = rootView.findViewById(R.id.ivSearch);
        ivDelete = rootView.findViewById(R.id.ivDelete);
        ivClear = rootView.findViewById(R.id.ivClear);
        clearBtn = rootView.findViewById(R.id.clearBtn);
        etSearch = rootView.findViewById(R.id.etSearch);
        filtersRecycler = rootView.findViewById(R.id.filtersRecycler);
        filtersSuggestedUsersRecyclerView = rootView.findViewById(R.id.filtersSuggestedUsersRecyclerView);
        ivConfirm = rootView.findViewById(R.id.ivConfirm);
        selectedUserContainer = rootView.findViewById(R.id.selectedUserContainer);
        bottomLoadingPb = rootView.findViewById(R.id.bottom_loading);
        noResultContainer = rootView.findViewById(R.id.noResultContainer);
        choosed_circle_image = rootView.findViewById(R.id.choosed_circle_image);
        tvChoosedUserName = rootView.findViewById(R.id.tvChoosedUserName);
        tvChoosedFullName = rootView.findViewById(R.id.tvChoosedFullName);
    }

    /**
     * Receives cuisine results in cuisine mode and the chosen user in friends mode.
     */
    public void setMapFragment(MapFragment mapFragment) {
        this.mapFragment = mapFragment;
    }

    public void setReservationFragment(ReservationsFragment reservationFragment) {

    }

    /**
     * Records the chosen user id, passes it on to the map fragment and closes this screen.
     */
    public void setUserID(String userID) {
        this.userID = userID;
        mapFragment.setUserID(userID);
        closeFragment();
    }

    /**
     * Passes the chosen user's image URL, full name and user name to the map fragment, in that
     * order.
     */
    public void setSelectedUserInfo(String selectedImageUrl, String selectedFullName, String selectedUserName) {
        mapFragment.setSelectedUserInfo(selectedImageUrl,selectedFullName,selectedUserName);
    }

    /**
     * Receives the id string in the wanna-try mode.
     */
    public void setWaanaTryFragment(WannaTryFragment wannaTryFragment) {
        this.wannaTryFragment = wannaTryFragment;
    }

    /**
     * Receives the id string in the reservation-cuisine mode.
     */
    public void setNewReservationFragment(NewReservationFragment instance) {
        this.reservationFragment = instance;
    }
}
