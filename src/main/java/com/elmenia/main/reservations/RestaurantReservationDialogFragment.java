/*
 * Lets the user pick a party size from 2 to 6 and a day from today to seven days ahead. Every
 * change reloads the reservable times from the provider chosen at creation. getNewReservableHours
 * clears the shared selected flag and bumps requestCounter before each request. Each callback
 * compares its captured id with requestCounter, so only the newest reply reaches the list and the
 * views. Replies are parsed on the callback thread and applied in a runnable posted to the given
 * Handler, by refilling the list the adapter holds. book acts only when selected is true, and
 * passes the party size, API date and day label to the container fragment.
 */
package com.elmenia.main.reservations;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.ResyHttpRequest;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.ResyReservationTime;
import com.elmenia.util.models.TimeSlot;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog for choosing a party size and date and fetching reservable times from Resy or SevenRooms,
 * picked by the RESY_RESERVATION argument. setRestaurant and setContainerFragment must be called
 * before it is shown, because building the dialog reads both; a recreated dialog takes them from
 * the RESTAURANT argument and its target fragment.
 */
public class RestaurantReservationDialogFragment extends DialogFragment {

    /**
     * Argument key for the boolean that picks Resy; a missing value means SevenRooms.
     */
    public static final String RESY_RESERVATION = "resy_reservation";
    /**
     * Argument key for the Serializable restaurant that onCreateDialog reads when no setter ran.
     */
    public static final String RESTAURANT = "restaurant";
    /**
     * Static, so it is shared by every instance. It is reset to false on each reload, and book
     * does nothing while it is false.
     */
    public static boolean selected = false;

    private RestaurantFragment containerFragment;
    private Restaurant restaurant;

    private RecyclerView hoursRecycler;
    private LinearLayout noResultContainer;
    private RelativeLayout loadingContainer;
    private ImageView ivMinusPeople;
    private ImageView ivPlusPeople;
    private ImageView ivNextDate;
    private ImageView ivPreviousDate;
    private ImageView ivClose;

    private TextView tvDate;
    private TextView tvNumOfPeople;

    private Button bookBtn;

    private SevenRoomsReservableHoursAdapter sevenRoomsHoursAdapter;
    private ResyReservableHoursAdapter resyHoursAdapter;
    private ArrayList<TimeSlot> sevenRoomsTimes;
    private ArrayList<ResyReservationTime> resyTimes;

    private boolean resyReservation;

    private SimpleDateFormat resySimpleDateFormat;
    private SimpleDateFormat sevenRoomsSimpleDateFormat;

    private String chosenDate;

    /**
     * Kept between 2 and 6 only by hiding the plus or minus button when a bound is reached.
     */
    private int numOfPeople = 2;
    /**
     * Days after today, kept between 0 and 7 by the date buttons. It indexes dates for the label
     * and offsets the Calendar for the API date.
     */
    private int dateCounter = 0;
    /**
     * Bumped on every reload; a response is applied only if it belongs to the latest request.
     */
    private volatile int requestCounter = 0;

    /**
     * Replaced by loadDates with ten labels. Index 0 is "Today", index 1 is "Tomorrow" and indexes
     * 2 to 9 are "LLL dd" dates for that many days ahead. dateCounter only reaches 7.
     */
    private String[] dates = new String[9];

    public void setContainerFragment(RestaurantFragment fragment) {
        containerFragment = fragment;
    }

    public void setRestaurant(Restaurant r) {
        restaurant = r;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        resyReservation = getArguments().getBoolean(RESY_RESERVATION, false);
        // A dialog that the framework recreated got no setter calls.
        if (restaurant == null) {
            restaurant = (Restaurant) getArguments().getSerializable(RESTAURANT);
            containerFragment = (RestaurantFragment) getTargetFragment();
        }
        return getRestaurantReservationDialog();
    }

    private Dialog getRestaurantReservationDialog() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(R.layout.reservation_restaurant_dialog, null);

        AlertDialog.Builder restaurantReservationDialogBuilder = new AlertDialog.Builder(getActivity());

        // "yyyy-MM-dd" is the request date for both providers and the format of chosenDate. "LLL
        // dd" is used only for the labels built in loadDates.
        sevenRoomsSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        resySimpleDateFormat = new SimpleDateFormat("LLL dd");
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Starts as today, which matches dateCounter 0.
        chosenDate = sevenRoomsSimpleDateFormat.format(date);
        Log.d("TAG", "default chosen date: " + chosenDate);


        findViews(view);
        setListeners();
        loadDates();

        ((SimpleItemAnimator) hoursRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        hoursRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        if (resyReservation) {
            resyTimes = new ArrayList<>();
            // The adapter gets numOfPeople and chosenDate as they are now. Reassigning these
            // fields later does not change what was passed here, because an int is copied and a
            // String reference is copied.
            resyHoursAdapter = new ResyReservableHoursAdapter(getActivity(), resyTimes, numOfPeople, chosenDate, restaurant, containerFragment);
            hoursRecycler.setAdapter(resyHoursAdapter);

        } else {
            sevenRoomsTimes = new ArrayList<>();
            sevenRoomsHoursAdapter = new SevenRoomsReservableHoursAdapter(getActivity(), sevenRoomsTimes, numOfPeople, chosenDate, restaurant, containerFragment);
            hoursRecycler.setAdapter(sevenRoomsHoursAdapter);

        }
        // The first load runs while the dialog is built, for today and a party of 2.
        getNewReservableHours();

        restaurantReservationDialogBuilder.setView(view);
        return restaurantReservationDialogBuilder.create();
    }

    private void findViews(View view) {
        hoursRecycler = (RecyclerView) view.findViewById(R.id.hoursRecycler);
        ivMinusPeople = (ImageView) view.findViewById(R.id.ivMinusPeople);
        ivPlusPeople = (ImageView) view.findViewById(R.id.ivPlusPeople);
        ivNextDate = (ImageView) view.findViewById(R.id.ivNextDate);
        ivPreviousDate = (ImageView) view.findViewById(R.id.ivPreviousDate);
        ivClose = (ImageView) view.findViewById(R.id.ivClose);
        tvDate = (TextView) view.findViewById(R.id.tvDate);
        tvNumOfPeople = (TextView) view.findViewById(R.id.tvNumOfPeople);
        bookBtn = (Button) view.findViewById(R.id.btn_book);
        noResultContainer = (LinearLayout) view.findViewById(R.id.noResultContainer);
        loadingContainer = (RelativeLayout) view.findViewById(R.id.loading_container);
    }

    private void setListeners() {
        ivMinusPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNumOfPeopleContainer(false);
            }
        });

        ivPlusPeople.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setNumOfPeopleContainer(true);
            }
        });

        ivPreviousDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDateContainer(false);
            }
        });

        ivNextDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDateContainer(true);
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        bookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book();
            }
        });
    }

    /**
     * The old selection belonged to the previous party size or date, so it is cleared. The counter
     * is bumped before the request so that the request captures the new id. For example, two quick
     * taps take the counter to 3 and then 4, and the reply for 3 is then dropped.
     */
    private void getNewReservableHours() {
        selected = false;
        requestCounter++;
        if (resyReservation) {
            getResyHours();
        } else {
            getSevenRoomsHours();
        }
    }

    /**
     * Asks Resy for the venue by its Foursquare id, using provider "foursquare". The day is today
     * plus dateCounter, formatted like chosenDate, e.g. dateCounter 2 gives the date two days from
     * today.
     */
    private void getResyHours() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dateCounter);
        Date date = calendar.getTime();
        String dateStr = sevenRoomsSimpleDateFormat.format(date);

        Log.d("TAG", "fourSquare id: " + restaurant.getFoursquare_id() + " day: " + dateStr + " num_seats: " + numOfPeople);

        toggleLoading(true);
        // Captured so the callbacks can tell whether a newer request was sent since this one.
        final int requestId = requestCounter;

        new ResyHttpRequest.Builder(getActivity(), "https://platform.resy.com/1/venue/find", HttpMethod.GET)
                .addParams("id", restaurant.getFoursquare_id())
                .addParams("provider", "foursquare")
                .addParams("day", dateStr)
                .addParams("num_seats", numOfPeople)
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, final Handler handler) {
                        Log.d("TAG", jsonObject.toString());
                        // The first check skips parsing for a stale reply. The runnable checks
                        // again because a newer request can start between posting and running.
                        // Being volatile, requestCounter shows the latest value on the callback
                        // thread.
                        if (requestId != requestCounter) return;
                        try {
                            // An empty "available" array is read as no reservations, so the
                            // no-results view is shown.
                            JSONArray available = jsonObject.getJSONArray("available");
                            // Only the first entry of "available" is read, and its "reservations"
                            // array supplies the times.
                            JSONObject firstObject = available.length() > 0 ? (JSONObject) available.get(0) : null;
                            JSONArray jsonArray = firstObject != null ? firstObject.getJSONArray("reservations") : new JSONArray();
                            final ArrayList<ResyReservationTime> tempResyTimes = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each reservation is parsed on its own with Gson into a
                                // ResyReservationTime.
                                ResyReservationTime resyReservationsTime = new Gson().fromJson(jsonArray.get(i).toString(), ResyReservationTime.class);
                                tempResyTimes.add(resyReservationsTime);
                            }
                            // resyTimes is the list given to the adapter, so it is refilled in
                            // place before notifyDataSetChanged, unless a newer request was sent.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestId != requestCounter) return;
                                    resyTimes.clear();
                                    resyTimes.addAll(tempResyTimes);
                                    if (resyTimes.size() > 0) {
                                        resyHoursAdapter.notifyDataSetChanged();
                                        hoursRecycler.setVisibility(View.VISIBLE);
                                        noResultContainer.setVisibility(View.GONE);
                                    } else {
                                        hoursRecycler.setVisibility(View.GONE);
                                        noResultContainer.setVisibility(View.VISIBLE);
                                    }
                                    toggleLoading(false);
                                }
                            });
                        } catch (JSONException e) {
                            // A missing key, for example no "available" array, leaves the list and
                            // the views unchanged; only the loading overlay is hidden.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoading(false);
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        // A stale failure leaves the overlay alone, because a newer request is
                        // still loading.
                        if (requestId == requestCounter) toggleLoading(false);
                    }
                });
    }

    /**
     * Asks the app's own backend for SevenRooms availability, sending the session cookie, with the
     * restaurant id, party size and today plus dateCounter as "yyyy-MM-dd".
     */
    private void getSevenRoomsHours() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dateCounter);
        Date date = calendar.getTime();
        final String dateStr = sevenRoomsSimpleDateFormat.format(date);

        Log.d("TAG", "seven rooms availability rest id: " + restaurant.getId() + " numPeople: " + numOfPeople + " date: " +
                dateStr);

        toggleLoading(true);
        final int requestId = requestCounter;

        new WNDhttpRequest.Builder(getActivity(), "search_sevenrooms_availability", HttpMethod.GET)
                .addParams("restaurant_id", restaurant.getId())
                .addParams("party_size", numOfPeople)
                .addParams("date", dateStr)
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject jsonObject, final Handler handler) {
                        Log.d("TAG", "getSevenRoomsTimes onSuccess");
                        if (requestId != requestCounter) return;
                        try {
                            JSONArray jsonArray = jsonObject.getJSONArray("restaurants");
                            Type type = new TypeToken<ArrayList<Restaurant>>() {
                            }.getType();
                            List<Restaurant> restList = new Gson().fromJson(jsonArray.toString(), type);

                            // An empty "restaurants" array is read as no slots, so the
                            // no-results view is shown.
                            JSONObject firstRestaurantJObject = jsonArray.length() > 0 ? jsonArray.getJSONObject(0) : null;
                            // Only the first restaurant's "timeslots" array is read.
                            JSONArray timeSlotsArray = firstRestaurantJObject != null ? firstRestaurantJObject.getJSONArray("timeslots") : new JSONArray();
                            final ArrayList<TimeSlot> timeSlots = new ArrayList<>();
                            for (int i = 0; i < timeSlotsArray.length(); i++) {
                                TimeSlot timeSlot = new Gson().fromJson(timeSlotsArray.get(i).toString(), TimeSlot.class);
                                timeSlots.add(timeSlot);
                            }
                            if (!restList.isEmpty()) restList.get(0).setTimeSlots(timeSlots);

                            // Replaced only after every slot has parsed, so a parse failure keeps
                            // the current list, and not after a newer request was sent.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (requestId != requestCounter) return;
                                    sevenRoomsTimes.clear();
                                    sevenRoomsTimes.addAll(timeSlots);
                                    if (sevenRoomsTimes.size() > 0) {
                                        sevenRoomsHoursAdapter.notifyDataSetChanged();
                                        hoursRecycler.setVisibility(View.VISIBLE);
                                        noResultContainer.setVisibility(View.GONE);
                                    } else {
                                        hoursRecycler.setVisibility(View.GONE);
                                        noResultContainer.setVisibility(View.VISIBLE);
                                    }
                                    toggleLoading(false);
                                }
                            });

                            Log.d("TAG", "seven rooms time slots: " + timeSlots.toString());

                        } catch (JSONException e) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    toggleLoading(false);
                                }
                            });
                            Log.d("TAG", "getSevenRoomsTimes catch error: " + e);
                        }
                    }

                    @Override
                    public void onFailure(JSONObject jsonObject) {
                        // As in the Resy path, only the newest request may hide the overlay.
                        if (requestId == requestCounter) toggleLoading(false);
                        Log.d("TAG", "getSevenRoomsTimes onFailure error: " + jsonObject);
                    }
                });
    }

    /**
     * true adds one guest and false removes one. Going from 5 to 6 hides the plus button, and
     * going from 3 to 2 hides the minus button, so the count stays within 2 to 6. The opposite
     * button is always shown again. The party label is updated, then the hours reload.
     */
    private void setNumOfPeopleContainer(boolean flag) {
        if (flag) {
            numOfPeople++;
            if (numOfPeople == 6) {
                ivPlusPeople.setVisibility(View.GONE);
            }
            ivMinusPeople.setVisibility(View.VISIBLE);
        } else {
            numOfPeople--;
            if (numOfPeople == 2) {
                ivMinusPeople.setVisibility(View.GONE);
            }
            ivPlusPeople.setVisibility(View.VISIBLE);
        }

        updateText(false);
        getNewReservableHours();
    }

    /**
     * Moves the day forward when the flag is true and back when it is false. Reaching 7 hides
     * next, reaching 0 hides previous, and the opposite button is shown again. chosenDate is
     * recomputed from the current time plus dateCounter, the day label is set, and the hours
     * reload.
     */
    private void setDateContainer(boolean flag) {
        if (flag) {
            dateCounter++;
            if (dateCounter == 7) {
                ivNextDate.setVisibility(View.GONE);
            }
            ivPreviousDate.setVisibility(View.VISIBLE);
        } else {
            dateCounter--;
            if (dateCounter == 0) {
                ivPreviousDate.setVisibility(View.GONE);
            }
            ivNextDate.setVisibility(View.VISIBLE);
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, dateCounter);
        Date date = calendar.getTime();
        chosenDate = sevenRoomsSimpleDateFormat.format(date);
        Log.d("TAG", "chosen date: " + chosenDate);
        updateText(true);
        getNewReservableHours();
    }

    /**
     * The Calendar starts two days ahead and advances one day per iteration, so eight iterations
     * add the labels for days 2 to 9 after "Today" and "Tomorrow". Joining with commas and
     * splitting gives the ten-entry array.
     */
    private void loadDates() {
        String s = "Today,Tomorrow";
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        for (int i = 0; i < 8; i++) {
            Date date = calendar.getTime();
            s += "," + resySimpleDateFormat.format(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        dates = s.split(",");
    }

    /**
     * Sets only one label. true shows dates[dateCounter], e.g. counter 1 shows "Tomorrow"; false
     * shows "Party of N".
     */
    private void updateText(boolean dateChanged) {
        if (dateChanged) {
            tvDate.setText(dates[dateCounter]);
        } else {
            tvNumOfPeople.setText("Party of " + numOfPeople);
        }
        Log.d("TAG", "rest id: " + restaurant.getId() + " date: " + chosenDate + " numOfPeople: " +
                numOfPeople);
    }

    /**
     * Does nothing until a time has been selected since the last reload. Otherwise it logs an
     * analytics event and hands the party size, the "yyyy-MM-dd" date and the day label to the
     * container fragment. The Resy path also passes this dialog.
     */
    private void book() {
        if (selected) {
            RestaurantFragment.mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Restaurant")
                    .setAction("ClickedBookReservation")
                    .build());
            if (resyReservation) {
                containerFragment.openResyDialog(numOfPeople, chosenDate, dates[dateCounter], this);
            } else {
                containerFragment.openSevenRoomsDialog(numOfPeople, chosenDate, dates[dateCounter]);
            }
        }
    }

    /**
     * Shows or hides the overlay that covers the hours while a request is in flight.
     */
    private void toggleLoading(boolean show) {
        loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
