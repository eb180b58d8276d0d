/*
 * Shows one restaurant's detail screen. The restaurant is fetched by id, its header views are
 * filled, and the parsed restaurant is handed to three tab fragments. The screen also offers
 * check-in, want and unwant, sharing, a weekly hours list and several reservation routes.
 * onFirstTime builds and wires the views, and loadData starts the get_restaurant request. Its
 * success callback stores the restaurant and posts every view update to the supplied handler.
 * openResyDialog and openSevenRoomsDialog read fields that only setResyReservationTime and
 * setTimeSlot assign, so those setters must run first.
 */
package com.elmenia.main.globals.restaurant;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.main.globals.restaurant.inner.FriendsPostedInRestuarantFragment;
import com.elmenia.main.globals.restaurant.inner.ResturantInfoTab;
import com.elmenia.main.globals.restaurant.inner.ResturantMenuTab;
import com.elmenia.main.globals.restaurant.inner.ResturantRecentTab;
import com.elmenia.main.reservations.OpenTableFragment;
import com.elmenia.main.reservations.RestaurantReservationDialogFragment;
import com.elmenia.main.reservations.ResyConfirmationDialog;
import com.elmenia.main.reservations.ResyFragment;
import com.elmenia.main.reservations.SevenRoomsDialogFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.GlideApp;
import com.elmenia.util.base.BaseContainerFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Member;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.ResyReservationTime;
import com.elmenia.util.models.TimeSlot;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

/**
 * Works as a tab container. setFragments, setTabLayout and setFrameLayoutId supply the base class
 * with three tabs, their TabLayout and the frame id. The inherited fragments list is later read by
 * position in the load callback, so tab order is part of the contract.
 */
public class RestaurantFragment extends BaseContainerFragment implements View.OnClickListener {

    /**
     * Argument key for the restaurant id. getInstance writes it, and loadData and setFragments
     * read it back.
     */
    public static final String RESTAURANT_ID = "restaurant_id";
    /**
     * Static, so every instance shares one value; findViews sets it back to 0 whenever a view is
     * built.
     */
    public static int fixedHeight = 0;
    private TextView tvRestaurantName;
    private TextView tvRestaurantCusine;
    private TextView tvRestaurantPostsCount;
    private TextView tvFriendsCount;
    private TextView tvLocation;
    /**
     * Null until get_restaurant succeeds. It is assigned inside onSuccess before any view work is
     * posted, and most handlers dereference it without a check.
     */
    private Restaurant restaurant;
    /**
     * Static and assigned in onResume. The click handlers, the load callback and
     * checkIfResturantOpen all send events through it.
     */
    public static Tracker mTracker;

    private ImageView showOpenTimeBtn;
    private ImageView btnBack;
    private ImageView btnShare;
    private ImageView btnWant;
    private ImageView ivChefHat;
    private AnimationDrawable animationDrawable;
    private LinearLayout checkInBtn;
    private LinearLayout reservationBtn;
    private RelativeLayout friendsBtn;
    private CircleImageView circleImageLastFriend;
    private Menu menu;
    private CollapsingToolbarLayout collapse;
    private FrameLayout resturantFrameLayout;
    private TabLayout resturantTabLayout;
    /**
     * Read by openSevenRoomsDialog; only setTimeSlot assigns it.
     */
    private TimeSlot timeSlot;
    /**
     * Read by openResyDialog; only setResyReservationTime assigns it.
     */
    private ResyReservationTime resyReservationTime;

    private AnalyticsApplication analytics;

    /**
     * Stores the id in the arguments bundle rather than a field, so loadData and setFragments can
     * read it from getArguments.
     */
    public static BaseFragment getInstance(int restaurantId) {
        Bundle bundle = new Bundle();
        Log.d("TAG", "restaurantId: " + restaurantId);

        bundle.putInt(RESTAURANT_ID, restaurantId);
        RestaurantFragment fragment = new RestaurantFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Fetches the tracker from the application, so the activity's application must be an
     * AnalyticsApplication. A screen view and an Entered event are sent on every resume, so coming
     * back to this screen counts again.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        mTracker.setScreenName("Restaurant");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Restaurant")
                .setAction("Entered")
                .build());
    }

    /**
     * Reads the id placed by getInstance; a fragment built without those arguments would have no
     * bundle to read.
     */
    @Override
    protected void loadData() {
        int restaurantId = getArguments().getInt(RESTAURANT_ID);
        getInfoOfResturant(restaurantId);
    }

    /**
     * findViews has to run first, because setListeners and setTabsFont dereference the view fields
     * it fills.
     */
    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restaurant, container, false);
        findViews(view);
        setListeners();
        setTabsFont();
        return view;
    }

    /**
     * Replaces each tab's view with a centred TextView that copies the tab text and uses the bold
     * font asset, loaded again for every tab. Only tabs that exist when this runs get the custom
     * view.
     */
    private void setTabsFont() {
        for (int i = 0; i < resturantTabLayout.getTabCount(); i++) {

            TextView tv = new TextView(context);

            tv.setGravity(Gravity.CENTER);
            tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/apercu_bold.ttf"));
            tv.setText(resturantTabLayout.getTabAt(i).getText());
            resturantTabLayout.getTabAt(i).setCustomView(tv);

        }
    }

    /**
     * Besides looking up views, it installs the toolbar as the support action bar with an empty
     * title. That cast needs context to be a MainActivity.
     */
    private void findViews(View view) {
        fixedHeight = 0;
        this.btnBack = (ImageView) view.findViewById(R.id.btn_back);
        this.btnShare = (ImageView) view.findViewById(R.id.btn_share);
        this.btnWant = (ImageView) view.findViewById(R.id.btn_want);
        this.showOpenTimeBtn = (ImageView) view.findViewById(R.id.showOpenTimeBtn);
        this.tvRestaurantName = (TextView) view.findViewById(R.id.tvRestaurantName);
        this.ivChefHat = (ImageView) view.findViewById(R.id.ivChefHat);
        this.circleImageLastFriend = (CircleImageView) view.findViewById(R.id.circleImageLastFriend);
        this.checkInBtn = (LinearLayout) view.findViewById(R.id.checkInBtn);
        this.reservationBtn = (LinearLayout) view.findViewById(R.id.reservationBtn);
        this.tvFriendsCount = (TextView) view.findViewById(R.id.tvFriendsCount);
        this.tvRestaurantCusine = (TextView) view.findViewById(R.id.tvRestaurantCusine);
        this.tvRestaurantPostsCount = (TextView) view.findViewById(R.id.tvRestaurantPostsCount);
        this.friendsBtn = (RelativeLayout) view.findViewById(R.id.friendsBtn);
        this.tvLocation = (TextView) view.findViewById(R.id.tvLocation);
        this.resturantFrameLayout = (FrameLayout) view.findViewById(R.id.resturantFrameLayout);
        this.collapse = (CollapsingToolbarLayout) view.findViewById(R.id.collapse);
        this.resturantTabLayout = (TabLayout) view.findViewById(R.id.resturantTabLayout);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((MainActivity) context).setSupportActionBar(toolbar);
    }

    /**
     * Share, want, back and the hours icon all go through this fragment's onClick, which
     * dispatches on view id. Check-in, friends and reservation each get their own listener.
     */
    private void setListeners() {
        this.btnShare.setOnClickListener(this);
        this.btnWant.setOnClickListener(this);
        this.btnBack.setOnClickListener(this);

        this.showOpenTimeBtn.setOnClickListener(this);

        this.checkInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkInRestuarant();
            }
        });

        this.friendsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads restaurant.getId(), so the friends screen can only open once the load has
                // filled restaurant.
                int userId = Member.getCurrentMember().getId();

                final BaseFragment fragment = new FriendsPostedInRestuarantFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("rest_id", restaurant.getId());
                bundle.putInt("user_id", userId);
                fragment.setArguments(bundle);
                changeFragment(fragment, true, true, false);

            }
        });

        this.reservationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Route order is SevenRooms, then Resy, then OpenTable. A non-empty SevenRooms id
                // opens the dialog in non-Resy mode. Otherwise a nonzero Resy id opens the dialog
                // when the member has a Resy token, or ResyFragment when not. For example, an
                // empty SevenRooms id and Resy id 0 fall through to OpenTable with the
                // restaurant's OpenTable id.
                if (restaurant.getSevenrooms_id() != null && !restaurant.getSevenrooms_id().isEmpty()) {
                    openReservationDialog(false);
                } else if (restaurant.getResy_id() != 0) {
                    if (Member.getCurrentMember().getResy_token() != null && !Member.getCurrentMember().getResy_token().isEmpty()) {
                        openReservationDialog(true);
                    } else {
                        // ResyFragment is given this container through setContainerFragment before
                        // it is pushed.
                        ResyFragment resyFragment = new ResyFragment();
                        resyFragment.setContainerFragment(RestaurantFragment.this);
                        changeFragment(resyFragment, true, false, false);
                    }

                } else {
                    // The OpenTable branch is the only reservation route here that sends an
                    // analytics event.
                    changeFragment(OpenTableFragment.getInstance(restaurant.getOpentable_id()), true, false, false);
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Restaurant")
                            .setAction("OpenTableOpened")
                            .build());
                }
            }
        });
    }

    /**
     * The flag is true only on the Resy branch of the reservation click; it travels to the dialog
     * in its arguments under RESY_RESERVATION.
     */
    public void openReservationDialog(boolean resyReservation) {

        // The restaurant and this container are handed over by setters. The arguments and the
        // target fragment carry them too, for a dialog that the framework recreates.
        DialogFragment fragment = new RestaurantReservationDialogFragment();
        ((RestaurantReservationDialogFragment) fragment).setContainerFragment(this);
        ((RestaurantReservationDialogFragment) fragment).setRestaurant(restaurant);
        fragment.setTargetFragment(this, 0);
        Bundle bundle = new Bundle();
        bundle.putBoolean(RestaurantReservationDialogFragment.RESY_RESERVATION, resyReservation);
        bundle.putSerializable(RestaurantReservationDialogFragment.RESTAURANT, restaurant);
        fragment.setArguments(bundle);
        // Shown with a null tag, so the fragment manager cannot look this dialog up by tag later.
        fragment.show(getFragmentManager(), null);
    }

    private void checkInRestuarant() {
        // A missing member location or restaurant coordinate goes straight to the retry dialog
        // instead of sending a check-in.
        if (Member.getMemberLocation() != null && restaurant.getLat() != null && restaurant.getLng() != null) {
            double startLatitude = Member.getMemberLocation().getLatitude();
            double startLongitude = Member.getMemberLocation().getLongitude();
            Log.i("TAG", startLatitude + " " + startLongitude);
            Log.i("TAG", restaurant.getLat() + " " + restaurant.getLng());

            Location memberLocation = new Location("l1");
            memberLocation.setLatitude(startLatitude);
            memberLocation.setLongitude(startLongitude);
            Location restaurantLocation = new Location("l2");
            // Latitude and longitude arrive as strings and are parsed here; text that is not a
            // number makes parseDouble throw.
            restaurantLocation.setLatitude(Double.parseDouble(restaurant.getLat()));
            restaurantLocation.setLongitude(Double.parseDouble(restaurant.getLng()));
            // metres to miles
            double distanceInMiles = (memberLocation.distanceTo(restaurantLocation)) * 0.000621371;

            // distanceTo returns metres, which are scaled to miles before the 0.3 mile limit. For
            // example, 400 m gives about 0.249 miles and sends the check-in, while 500 m gives
            // about 0.311 miles and opens the retry dialog.
            if (distanceInMiles < 0.3) {
                // Sends restaurant_id with the session cookie; nothing on screen changes until a
                // callback answers.
                new WNDhttpRequest.Builder(context, "create_checkin", HttpMethod.POST)
                        .addParams("restaurant_id", restaurant.getId())
                        .sendCookie()
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, Handler handler) {
                                Log.d("TAG", "check in onSuccess");

                                // onSuccess supplies a handler, and the success dialog is built
                                // and shown inside the posted runnable.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        View dialoglayout = ((Activity) context).getLayoutInflater().inflate(R.layout.check_in_success_dialog_layout, null);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                        builder.setView(dialoglayout);

                                        final AlertDialog dialog = builder.create();

                                        dialoglayout.findViewById(R.id.btn_okay).setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                dialog.dismiss();
                                            }
                                        });

                                        dialog.show();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject response) {
                                // onFailure gets no handler, so the toast is routed through the
                                // activity's runOnUiThread instead.
                                Log.d("TAG", "check in onFailure error: " + response);
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, "Check-in failed, please try again", Toast.LENGTH_SHORT).show();
                                    }
                                });

                            }
                        });
            } else {
                // The member is more than 0.3 miles away.
                showCheckInRetryDialog();

            }
        }else{
            // The member location or a restaurant coordinate is missing.
            showCheckInRetryDialog();
        }
    }

    /**
     * Both the too-far case and the missing-data case end here. The dialog's title and confirm
     * button text are set in code, over the layout.
     */
    private void showCheckInRetryDialog() {
        View dialoglayout = ((Activity) context).getLayoutInflater().inflate(R.layout.check_in_dialog_layout, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialoglayout);

        final AlertDialog dialog = builder.create();

        TextView tv_dialog_title = (TextView) dialoglayout.findViewById(R.id.tv_dialog_title);
        tv_dialog_title.setText("Uh oh...");

        dialoglayout.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button okBtn = (Button) dialoglayout.findViewById(R.id.btn_okay);
        okBtn.setText("Retry");
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first keeps this dialog from staying under a new one.
                // checkInRestuarant then reads the member location again, so a moved member may
                // now pass.
                dialog.dismiss();
                checkInRestuarant();
            }
        });

        dialog.show();
    }

    /**
     * Asks for the restaurant plus already_wanted, details and personalization data. The header
     * fields and the want icon below rely on those includes.
     */
    private void getInfoOfResturant(int id) {
        new WNDhttpRequest.Builder(context, "get_restaurant", HttpMethod.GET)
                .addParams("id", id)
                .addParams("includes", "already_wanted,details,personalization")
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject object, Handler handler) {
                        Log.d("TAG", "getRestInfo onSuccess");
                        // Gson parsing happens in the callback before anything is posted, so
                        // restaurant is already set when the runnable runs.
                        restaurant = new Gson().fromJson(object.toString(), Restaurant.class);
                        // The casts inside depend on setFragments adding the tabs in order: menu
                        // at 0, recent at 1, info at 2. Only the recent tab receives just the id
                        // instead of the whole restaurant.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((ResturantMenuTab) fragments.get(0)).setResturant(restaurant);
                                ((ResturantRecentTab) fragments.get(1)).setResturantId(restaurant.getId());
                                ((ResturantInfoTab) fragments.get(2)).setResturant(restaurant);
                                tvRestaurantName.setText(restaurant.getName());

                                // The verified flag sets check-in visibility first, but the
                                // coordinate check further down can show the button again.
                                if (restaurant.isVerified()) {
                                    checkInBtn.setVisibility(View.VISIBLE);
                                } else
                                    checkInBtn.setVisibility(View.GONE);


                                // Builds the location from the neighborhood, followed by a space,
                                // then the address, the character with code point 183, and the
                                // city name. Address and city must both be non-null to be added. A
                                // neighborhood alone yields "Soho " with a trailing space, and
                                // when nothing is present the view is hidden.
                                String location = "";
                                if (restaurant.getNeighborhood_name() != null && !restaurant.getNeighborhood_name().isEmpty())
                                    location += restaurant.getNeighborhood_name() + " ";
                                if (restaurant.getAddress() != null && restaurant.getCity() != null)
                                    location += restaurant.getAddress() + new String(Character.toChars(183)) +
                                            restaurant.getCity().getName();

                                if (!location.isEmpty())
                                    tvLocation.setText(location);
                                else
                                    tvLocation.setVisibility(View.GONE);

                                // Only the first cuisine is shown; an empty array hides both the
                                // cuisine text and the chef hat icon.
                                if (restaurant.getCuisines().length > 0)
                                    tvRestaurantCusine.setText(restaurant.getCuisines()[0].getName());
                                else {
                                    tvRestaurantCusine.setVisibility(View.GONE);
                                    ivChefHat.setVisibility(View.GONE);

                                }

                                tvRestaurantPostsCount.setText(restaurant.getNum_posts() + " Posts");

                                // The icon follows the server's already_wanted value, and an event
                                // records which state the screen opened in on every load.
                                if (restaurant.isAlready_wanted()) {
                                    btnWant.setImageResource(R.drawable.wanna_try_activated);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Restaurant")
                                            .setAction("WannaTryRestaurant")
                                            .build());
                                } else {
                                    btnWant.setImageResource(R.drawable.want_rest);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Restaurant")
                                            .setAction("UnWannaTryRestaurant")
                                            .build());
                                }

                                // The open-now check and the hours button depend on hours having
                                // been synced; otherwise the button keeps its layout visibility.
                                if (restaurant.getHours_last_synced() != null) {
                                    showOpenTimeBtn.setVisibility(View.VISIBLE);
                                    checkIfResturantOpen();
                                }

                                // The friends row appears only when at least one followee has
                                // posted here, with the last poster's picture loaded through
                                // Glide.
                                if (restaurant.getPersonalization().getNum_posted_followees() > 0) {
                                    friendsBtn.setVisibility(View.VISIBLE);
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Restaurant")
                                            .setAction("Friends")
                                            .build());
                                    String imageUrl = restaurant.getPersonalization().getLast_posted_followee().getImage_url();
                                    if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                                        imageUrl = "http://" + imageUrl;
                                    }
                                    GlideApp.with(context).load(imageUrl).placeholder(R.drawable.user_place_holder).error(R.drawable.user_place_holder).into(circleImageLastFriend);
                                    // A count of 1 gives "+1 friend"; any other count uses
                                    // "friends", such as "+3 friends".
                                    if (restaurant.getPersonalization().getNum_posted_followees() == 1)
                                        tvFriendsCount.setText("+" + restaurant.getPersonalization().getNum_posted_followees() + " friend");
                                    else
                                        tvFriendsCount.setText("+" + restaurant.getPersonalization().getNum_posted_followees() + " friends");
                                } else
                                    friendsBtn.setVisibility(View.GONE);

                                // Runs after the verified check, so an unverified restaurant that
                                // has both coordinates still shows check-in.
                                if (restaurant.getLat() != null && restaurant.getLng() != null)
                                    checkInBtn.setVisibility(View.VISIBLE);
                                // The button is shown for a positive Resy or OpenTable id, or a
                                // non-empty SevenRooms id.
                                if (restaurant.getResy_id() > 0 || restaurant.getOpentable_id() > 0
                                        || (restaurant.getSevenrooms_id() != null && !restaurant.getSevenrooms_id().isEmpty())) {
                                    reservationBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        });

                    }

                    // A failed load leaves restaurant null, so share and want stay inert and only
                    // the toast is shown.
                    @Override
                    public void onFailure(JSONObject object) {
                        Log.d("TAG", "getRestInfo onFailure error: " + object);
                        Log.wtf("TAG", "Restaurant Fragment");
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "Could not load the restaurant", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * The order here fixes the indexes the load callback casts to. Only the menu tab gets the id
     * at creation; the other two receive their data once the load finishes.
     */
    @Override
    protected void setFragments() {
        fragments.add(ResturantMenuTab.getInstance(getArguments().getInt(RESTAURANT_ID)));
        fragments.add(new ResturantRecentTab());
        fragments.add(new ResturantInfoTab());
    }

    @Override
    protected void setTabLayout(View view) {
        // Fills the base class's tabLayout field from the same view id that findViews uses.
        tabLayout = (TabLayout) view.findViewById(R.id.resturantTabLayout);

    }

    @Override
    protected void setFrameLayoutId() {
        // Points the base class at the frame that hosts the tab fragments.
        frameLayoutId = R.id.resturantFrameLayout;
    }

    @Override
    public void onClick(View v) {
        // Back, share, want and the hours icon are the only views registered with this listener,
        // so default handles the hours icon.
        switch (v.getId()) {
            case R.id.btn_back:
                closeFragment();
                break;
            case R.id.btn_share:
                // Tapping share before the load finishes does nothing.
                if (restaurant == null)
                    break;
                // Passes the lead thumbnail, the name and a link built from the restaurant id,
                // together with the fixed values shown, to MainActivity.checkIfCanShare.
                String imageUrl = restaurant.getLead_thumbnail_url();

                ((MainActivity) context).checkIfCanShare(imageUrl, 1591,
                        restaurant.getName(),
                        "https://www.elmenia.com/r/restaurant/" + restaurant.getId() + "?r=YZKZKXUI");

                break;
            case R.id.btn_want:
                // Tapping want before the load finishes does nothing.
                if (restaurant == null)
                    break;

                // Passes the current state, so wantBtnClicked sends the opposite request.
                wantBtnClicked(restaurant.isAlready_wanted());
                break;


            default:
                showHoursDialog();
                break;

        }
    }

    /**
     * Hours are keyed by Calendar day-of-week strings "1" to "7", with Sunday as 1. Each day lists
     * [open, close] pairs in HHMM form, which Gson parses into an untyped map as doubles, hence
     * the double-to-int casts. The current time uses the same form, so 21:45 becomes 2145.
     */
    private void checkIfResturantOpen() {
        final Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        int Day = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        int currentTime = hour * 100 + minute;

        LinkedTreeMap<Object, Object> Hours = (LinkedTreeMap<Object, Object>) restaurant.getHours();
        List<Object> value = (List<Object>) Hours.get(Day + "");
        int index = 0;
        int open;
        int close;
        boolean openNow = false;
        boolean closedNow = false;
        // yesterday's hours running past midnight
        List<Object> previous = (List<Object>) Hours.get((Day == 1 ? 7 : Day - 1) + "");
        if (previous != null) {
            for (Object range : previous) {
                open = (int) (double) (((ArrayList) range).get(0));
                close = (int) (double) (((ArrayList) range).get(1));
                if (open > close && currentTime <= close)
                    openNow = true;
            }
        }
        // Ranges that start later than now set neither flag, so before today's first opening no
        // event is sent.
        if (value != null && !value.isEmpty()) {
            while (index < value.size()) {
                open = (int) (double) (((ArrayList) value.get(index)).get(0));
                close = (int) (double) (((ArrayList) value.get(index)).get(1));

                // For example, [1700, 100] at 23:30: 2330 >= 1700, open > close lifts close to
                // 2500, and 2330 <= 2500 counts as open.
                if (currentTime >= open) {
                    // hours running past midnight
                    if (open > close) {
                        close += 2400;
                    }
                    // An open range wins over any range that has already ended, and one event is
                    // sent after all ranges are checked.
                    if (currentTime <= close) {
                        openNow = true;
                    } else {
                        closedNow = true;
                    }
                }
                index++;
            }

        }

        // Only the open case changes the icon; the closed case just records an event and leaves
        // the icon as it was.
        if (openNow) {
            showOpenTimeBtn.setImageResource(R.drawable.open);
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Restaurant")
                    .setAction("OpenNow")
                    .build());
        } else if (closedNow) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Restaurant")
                    .setAction("ClosedNow")
                    .build());
        }

    }

    /**
     * The endpoint follows the state captured when tapped. The icon and the stored flag flip only
     * in the success callback, and a failure is only logged, so the screen keeps its old state. A
     * second tap before the reply sends the same request again.
     */
    private void wantBtnClicked(final boolean already_wanted) {
        String url;
        if (already_wanted)
            url = "unwant_restaurant";
        else
            url = "want_restaurant";
        new WNDhttpRequest.Builder(context, url, HttpMethod.POST)
                .addParams("id", restaurant.getId())
                .sendCookie()
                .build(new OnServerResponseListener() {
                    @Override
                    public void onSuccess(JSONObject response, Handler handler) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!already_wanted)
                                    btnWant.setImageResource(R.drawable.wanna_try_activated);
                                else
                                    btnWant.setImageResource(R.drawable.want_rest);

                                restaurant.setAlready_wanted(!already_wanted);
                            }
                        });
                    }

                    @Override
                    public void onFailure(JSONObject response) {

                        Log.wtf("TAG", "Fail: " + response);

                    }
                });
    }

    /**
     * The dialog cannot be cancelled by the system, so the back icon is the only way to dismiss
     * it. Days are listed in the hours map's key order, with one row per day.
     */
    public void showHoursDialog() {

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Dialog);
        dialog.setCancelable(false);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.restaurant_time_list_container);
        final Dialog finalDialog = dialog;
        ImageView back_button = (ImageView) dialog.findViewById(R.id.iv_back);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });
        LinearLayout container1 = (LinearLayout) dialog.findViewById(R.id.container);
        // Gson's LinkedTreeMap keeps insertion order, so days appear in the order the server sent
        // them.
        LinkedTreeMap Hours = (LinkedTreeMap) restaurant.getHours();
        for (String key : (Set<String>) Hours.keySet()) {

            List<Object> value = (List<Object>) Hours.get(key);
            if (!value.isEmpty()) {

                int index = 0;
                int open;
                int close;

                View dateView = LayoutInflater.from(context).inflate(R.layout.resturant_opening_time_box, null);

                while (index < value.size()) {
                    open = (int) (double) (((ArrayList) value.get(index)).get(0));
                    close = (int) (double) (((ArrayList) value.get(index)).get(1));

                    // Turns 24-hour HHMM into 12-hour text. For example, 1730 becomes 530, padded
                    // to "0530", shown as "05:30" with pm because 1730 >= 1200. 1230 stays "1230"
                    // and gets pm, and 900 becomes "09:00am".
                    String openTime = open >= 1300 ? open - 1200 + "" : open + "";
                    String closeTime = close >= 1300 ? close - 1200 + "" : close + "";

                    while (openTime.length() < 4)
                        openTime = "0" + openTime;
                    String uiOpenTime = openTime.substring(0, 2) + ":" + openTime.substring(2, openTime.length());
                    uiOpenTime += open >= 1200 ? "pm" : "am";

                    while (closeTime.length() < 4)
                        closeTime = "0" + closeTime;
                    if (closeTime.equals("0"))
                        closeTime = "0000";
                    String uiCloseTime = closeTime.substring(0, 2) + ":" + closeTime.substring(2, closeTime.length());
                    uiCloseTime += close >= 1200 ? "pm" : "am";

                    uiOpenTime += "-" + uiCloseTime;
                    // Every range of one day writes into the same inflated row.
                    TextView tv2DateTime = (TextView) dateView.findViewById(R.id.tv2Date);

                    // The first range of a day goes beside the day name. Later ranges share the
                    // second line, separated by commas.
                    if (index == 0) {

                        TextView tvDay = (TextView) dateView.findViewById(R.id.tvDay);
                        TextView tvTime = (TextView) dateView.findViewById(R.id.tvTime);
                        Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_medium.ttf");
                        tvDay.setTypeface(font);
                        tvTime.setTypeface(font);
                        // The key is parsed as a 1-based day number to index the daysOfWeek array,
                        // so "1" selects its first entry.
                        tvDay.setText(getResources().getStringArray(R.array.daysOfWeek)[Integer.valueOf(key) - 1]);

                        tvTime.setText(uiOpenTime);
                        // A day with a single range hides the second line.
                        if (value.size() == 1) {
                            tv2DateTime.setVisibility(View.GONE);
                        }

                    } else if (index == 1)
                        tv2DateTime.setText(uiOpenTime);
                    else
                        tv2DateTime.setText(tv2DateTime.getText() + ", " + uiOpenTime);
                    index++;

                }

                container1.addView(dateView);


            } else {
                // A day with an empty range list still gets a row, which shows "close" with no
                // second line.
                View dateView = LayoutInflater.from(context).inflate(R.layout.resturant_opening_time_box, null);
                TextView tvDay = (TextView) dateView.findViewById(R.id.tvDay);
                TextView tvTime = (TextView) dateView.findViewById(R.id.tvTime);
                TextView tv2DateTime = (TextView) dateView.findViewById(R.id.tv2Date);
                tvDay.setText(getResources().getStringArray(R.array.daysOfWeek)[Integer.valueOf(key) - 1]);
                tvTime.setText("close");
                tv2DateTime.setVisibility(View.GONE);
                Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/apercu_medium.ttf");
                tvDay.setTypeface(font);
                tvTime.setTypeface(font);

                container1.addView(dateView);
            }

        }

        dialog.show();

    }


    /**
     * Reads resyReservationTime and restaurant, so setResyReservationTime and a finished load must
     * come first. The caller's dialog is handed to the confirmation dialog through
     * setParentDialog.
     */
    public void openResyDialog(int seatNo, String dateOfReservation, String dateToDisplay, DialogFragment parentDialog) {

        DialogFragment fragment = new ResyConfirmationDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("time_id", resyReservationTime.getId());
        bundle.putString("time_slot", resyReservationTime.getTime_slot());
        bundle.putInt("num_of_seats", seatNo);
        bundle.putString("date", dateOfReservation);
        bundle.putString("display_date", dateToDisplay);
        bundle.putString("restaurant_name", restaurant.getName());
        fragment.setArguments(bundle);
        ((ResyConfirmationDialog) fragment).setParentDialog(parentDialog);
        fragment.show(getFragmentManager(), null);
    }

    /**
     * Reads timeSlot and restaurant, so setTimeSlot and a finished load must come first.
     * Everything the SevenRooms dialog needs travels in its arguments.
     */
    public void openSevenRoomsDialog(int seatNo, String dateOfReservation, String dateToDisplay) {
        DialogFragment dialogFragment = new SevenRoomsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SevenRoomsDialogFragment.RESTAURANT_ID, restaurant.getId());
        bundle.putString(SevenRoomsDialogFragment.RESTAURANT_NAME, restaurant.getName());
        bundle.putInt(SevenRoomsDialogFragment.NUM_OF_SEATS, seatNo);
        bundle.putString(SevenRoomsDialogFragment.DATE_OF_RESERVATION, dateOfReservation);
        bundle.putString(SevenRoomsDialogFragment.TIME_SLOT, timeSlot.getTime_slot());
        bundle.putString(SevenRoomsDialogFragment.DISPLAY_DATE, dateToDisplay);

        dialogFragment.setArguments(bundle);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * Holds the slot that openSevenRoomsDialog reads its time text from.
     */
    public void setTimeSlot(TimeSlot timeSlot) {
        this.timeSlot = timeSlot;
    }

    /**
     * Holds the time whose id and slot text openResyDialog places in the confirmation arguments.
     */
    public void setResyReservationTime(ResyReservationTime resyReservationTime) {
        this.resyReservationTime = resyReservationTime;
    }
}
