/*
 * Shows a summary screen for a food post and either uploads a new post or updates an existing one,
 * depending on the "edit_post" argument. onFirstTime reads the arguments into fields, fills the
 * dish, restaurant and rating labels, and loads the photo. In create mode, the post button sends a
 * multipart upload on a worker thread and returns to the UI through the shared Handler. In edit
 * mode, it sends an "update_post" request instead. In edit mode, the three rows open child
 * screens, and onOtherTime copies their results back from the public static "updated" fields.
 */
package com.elmenia.main.camera;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.elmenia.R;
import com.elmenia.main.feed.FeedFragment;
import com.elmenia.util.AnalyticsApplication;
import com.elmenia.util.GlideApp;
import com.elmenia.util.Methods;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.MultipartUtility;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.models.Restaurant;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Create a new post or edit an existing one, such as add comments and change dish name and restaurant.
 * Open another fragment in order to change rating, dish name and restaurant.
 */

public class SummaryPostFragment extends BaseFragment {
    /**
     * Set in onResume. The post button later sends filter events through mTracker, so it relies on
     * onResume having run first.
     */
    private AnalyticsApplication analytics;
    private Tracker mTracker;

    public SummaryPostFragment() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        analytics = (AnalyticsApplication) getActivity().getApplication();
        mTracker = analytics.getDefaultTracker();
        // The same screen name is reported in both create and edit mode, and it is sent again on
        // every resume.
        mTracker.setScreenName("Create Post");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Must be set through setBitmap before the view is built in create mode. onFirstTime displays
     * it, and the upload thread sends it and reads its width and height.
     */
    private Bitmap bitmap;
    private File file;
    private String path;
    /**
     * Holds -1 when the arguments carry no "restaurant_id"; that value is then sent to the server
     * unchanged.
     */
    private int resturantId;
    private String dishName;
    private int rating;
    private String restaurantName;
    /**
     * Chooses the mode for the whole screen: upload versus update, and whether the three rows open
     * child screens.
     */
    private boolean editPost;
    private String postText;
    private int postId;
    /**
     * Only one of these flags is set, just before a child screen replaces this one. onOtherTime
     * uses it to decide which values to pull back, then clears it.
     */
    private boolean toRating;
    private boolean toDish;
    private boolean toRestaurant;

    /**
     * These static fields are shared by every instance. onOtherTime reads them when this screen is
     * shown again, so they must already hold the child screen's choice by then.
     */
    public static String updatedDishName;
    public static String updatedRestaurantName;
    public static int updatedRating;
    public static int updatedRestaurantId;

    public static boolean updatedHomeMade;
    /**
     * Decides whether a successful upload saves the restaurant name and thumbnail URL to
     * SharedPreferences. In edit mode it is replaced from updatedHomeMade after any child screen
     * returns.
     */
    private boolean homeMade;

    /**
     * Defaults to "NORMAL" when no filter was passed, which selects the no-filter analytics
     * action.
     */
    private String filterName;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    private EditText etCaption;

    private ImageView ivBack;
    private ImageView ivPost;
    private ImageView ivPostCreated;
    private TextView btnPost;
    private ImageView shareFacebook;
    private ImageView shareInstagram;
    private LinearLayout containerOfRating;
    private LinearLayout containerOfDishName;
    private LinearLayout containerOfRestaurantName;
    private TextView titleHeader;
    private TextView tvDishName;
    private TextView tvRestaurantName;
    private TextView tvRating;
    private View largeProgressBar;
    private Handler handler;


    @Override
    protected View onFirstTime(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_summary_post, container, false);

        findViews(view);
        setListeners();

        // Missing arguments fall back to these defaults: id and restaurant_id -1, rating 0,
        // edit_post and home_made false. A rating of 0 later shows as "OUT OF THIS WORLD", because
        // getRatingText maps every value other than 2, 3 or 4 to that text.
        path = getArguments().getString("path");
        resturantId = getArguments().getInt("restaurant_id", -1);
        dishName = getArguments().getString("name");
        rating = getArguments().getInt("rating");
        restaurantName = getArguments().getString("restaurant_name");
        editPost = getArguments().getBoolean("edit_post", false);
        postText = getArguments().getString("post_text", null);
        postId = getArguments().getInt("id", -1);
        homeMade = getArguments().getBoolean("home_made", false);
        filterName=getArguments().getString("image_filter","NORMAL");



        tvDishName.setText(dishName);
        tvRestaurantName.setText(restaurantName);
        tvRating.setText(getRatingText(rating));

        if (editPost) { // edit post
            // In edit mode the photo comes from the path argument rather than a bitmap, and
            // sharing is hidden.
            GlideApp.with(this)
                    .load(path)
                    .into(ivPost);
            etCaption.setText(postText);

            shareFacebook.setVisibility(View.GONE);
            shareInstagram.setVisibility(View.GONE);

            titleHeader.setText("Edit post");
            btnPost.setText("Done");

        } else { // create post

            // The hint quotes the label just set. For example, rating 4 gives "Share why this is a
            // MUST TRY".
            etCaption.setHint("Share why this is a " + tvRating.getText().toString());

            GlideApp.with(context)
                    .load(bitmap)
                    .into(ivPost);
        }

        return view;
    }

    private void findViews(View view) {
        ivBack = view.findViewById(R.id.iv_back);
        ivPost = view.findViewById(R.id.ivPost);
        ivPostCreated = view.findViewById(R.id.ivPostCreated);
        btnPost = view.findViewById(R.id.btn_post);
        shareFacebook = view.findViewById(R.id.shareFacebook);
        shareInstagram = view.findViewById(R.id.shareInstagram);
        etCaption = view.findViewById(R.id.etCaption);
        titleHeader = view.findViewById(R.id.title_header);
        tvDishName = view.findViewById(R.id.tv_dish_name);
        tvRestaurantName = view.findViewById(R.id.tv_restaurant_name);
        tvRating = view.findViewById(R.id.tv_rating);
        // The Handler is bound to the looper of the thread running findViews. The upload thread
        // and the delayed hide calls post their view updates through it.
        handler = new Handler();
        largeProgressBar = view.findViewById(R.id.large_progress_bar);
        containerOfRating = view.findViewById(R.id.containerOfRating);
        containerOfDishName = view.findViewById(R.id.containerOfDishName);
        containerOfRestaurantName = view.findViewById(R.id.containerOfRestaurantName);
    }

    private void setListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The indicator hides itself after two seconds, whether or not the request has
                // finished.
                displayLoadingIndicator(largeProgressBar);

                if (!editPost) { // create post
                    // The upload runs off the calling thread. Views are touched again only inside
                    // runnables posted to handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The width and height form fields are taken from this bitmap, and
                                // it is also the file part sent as "original".
                                Bitmap newBitmap = Bitmap.createBitmap(bitmap);

                                MultipartUtility multipart = new MultipartUtility(context, "UTF-8", "create_post");
                                multipart.addFormField("restaurant_id", String.valueOf(resturantId));
                                multipart.addFormField("name", dishName);
                                multipart.addFormField("rating", String.valueOf(rating));
                                multipart.addFormField("width", String.valueOf(newBitmap.getWidth()));
                                multipart.addFormField("height", String.valueOf(newBitmap.getHeight()));
                                // The caption is trimmed before sending. Appending "" leaves the
                                // text unchanged.
                                multipart.addFormField("text", etCaption.getText().toString().trim() + "");
                                multipart.addFilePart("original", newBitmap);

                                // finish returns the server's reply as a string, which is then
                                // parsed as JSON into a Restaurant to read its thumbnail URL.
                                String response = multipart.finish();
                                Log.d("TAG", "createPost try response: " + response);

                                Restaurant restaurant = new Gson().fromJson(response, Restaurant.class);
                                Log.d("TAG", "restaurant image urls: " + restaurant.getThumbnail_url());

                                // Only home-made posts record the last created restaurant. commit
                                // writes synchronously, which is acceptable here because this runs
                                // on the worker thread.
                                if (homeMade) {
                                    // store last created restaurant image and name in SharedPreferences
                                    SharedPreferences preferences = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("lastRestaurantsCreatedName", restaurantName);
                                    editor.putString("lastRestaurantsCreatedImageUrl", restaurant.getThumbnail_url());
                                    editor.commit();
                                }

                                // This block requires the hosting context to be a
                                // CreatePostActivity. It reports RESULT_OK and finishes that
                                // activity right after showing the confirmation icon.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPostCreated();
                                        ((CreatePostActivity)context).setResult(Activity.RESULT_OK);
                                        ((CreatePostActivity)context).finish();
                                    }
                                });

                            } catch (IOException e) {
                                // Only IOException is caught here. The message is built on the
                                // worker thread and shown as a Toast from a runnable posted to
                                // handler.
                                Log.d("TAG", "createPost catch error: " + e);
                                e.printStackTrace();
                                final String message = "error: " + e.getMessage();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }).start();

                    // The analytics event is sent as soon as the thread starts, without waiting
                    // for the upload's result. A filterName of "X" produces the action
                    // "PostedPhotoWithFilter-X".
                    if(filterName.equals("NORMAL")){
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Post")
                                .setAction("PostedPhotoWithoutFilter")//Action is the object or action name.
                                .build());
                    }
                    else {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Post")
                                .setAction("PostedPhotoWithFilter-" + filterName)//Action is the object or action name.
                                .build());
                    }

                    // update edited post
                } else {
                    // The edit path uses the request builder with the session cookie. The id and
                    // rating are passed as ints, while restaurant_id is passed as a string.
                    new WNDhttpRequest.Builder(context, "update_post", HttpMethod.POST)
                            .addParams("id", postId)
                            .addParams("restaurant_id", String.valueOf(resturantId))
                            .addParams("name", dishName)
                            .addParams("rating", rating)
                            .addParams("text", etCaption.getText().toString().trim() + "")
                            .sendCookie()
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject jsonObject, Handler handler) {
                                    // UI work is posted to the Handler that the request passes to
                                    // onSuccess, not to the fragment's own handler.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Any receiver of "update_post" reloads the edited
                                            // post by id and position, as after a comment.
                                            Intent intent = new Intent(FeedFragment.UPDATE_POST);
                                            intent.putExtra("post_id", postId);
                                            // The position is forwarded from this fragment's
                                            // arguments and is -1 when the caller did not supply
                                            // one.
                                            intent.putExtra("post_position", getArguments().getInt("post_position", -1));
                                            context.sendBroadcast(intent);
                                            // The clicked view is used to hide the keyboard before
                                            // the confirmation icon is shown and the fragment
                                            // closes.
                                            Methods.hideKeyboard(context, v);
                                            showPostCreated();
                                            closeFragment();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(JSONObject jsonObject) {
                                    // The failure message includes the whole JSON reply as text.
                                    Toast.makeText(context, "error: " + jsonObject, Toast.LENGTH_SHORT).show();
                                }
                            });
                }
            }
        });

        // In create mode, tapping the rating row closes this fragment instead of opening a picker.
        // In edit mode, it opens RateDishFragment with the current photo, dish and restaurant, and
        // marks toRating so the chosen rating is read back later.
        containerOfRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editPost) {
                    closeFragment();
                } else {
                    toRating = true;
                    RateDishFragment rateDishFragment = new RateDishFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putString("name", dishName);
                    bundle.putString("restaurant_name", restaurantName);
                    bundle.putInt("restaurant_id", resturantId);
                    bundle.putBoolean("edit_post", editPost);
                    rateDishFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                            R.animator.slide_in_from_left, R.animator.slide_out_to_right);
                    // Adding to the "summary_fragment" back stack entry lets back navigation
                    // restore this fragment instead of discarding it, so its fields survive for
                    // onOtherTime.
                    transaction.addToBackStack("summary_fragment");
                    transaction.replace(R.id.activity_main_frame_layout, rateDishFragment);
                    transaction.commit();
                }
            }
        });

        // The dish row reacts only in edit mode. The dish picker receives the restaurant but not
        // the current dish name or rating.
        containerOfDishName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editPost) {
                    toDish = true;
                    ChooseDishFragment chooseDishFragment = new ChooseDishFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putString("restaurant_name", restaurantName);
                    bundle.putInt("restaurant_id", resturantId);
                    bundle.putBoolean("edit_post", editPost);
                    chooseDishFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                            R.animator.slide_in_from_left, R.animator.slide_out_to_right);
                    transaction.addToBackStack("summary_fragment");
                    transaction.replace(R.id.activity_main_frame_layout, chooseDishFragment);
                    transaction.commit();
                }
            }
        });

        // The restaurant picker receives only the photo path and the edit flag. On return,
        // onOtherTime also refreshes the dish name, rating and homeMade, not just the restaurant.
        containerOfRestaurantName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editPost) {
                    toRestaurant = true;
                    ChooseRestaurantFragment chooseRestaurantFragment = new ChooseRestaurantFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("path", path);
                    bundle.putBoolean("edit_post", editPost);
                    chooseRestaurantFragment.setArguments(bundle);

                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                            R.animator.slide_in_from_left, R.animator.slide_out_to_right);
                    transaction.addToBackStack("summary_fragment");
                    transaction.replace(R.id.activity_main_frame_layout, chooseRestaurantFragment);
                    transaction.commit();
                }
            }
        });
    }

    /**
     * Shows the confirmation icon and hides it again one second later through handler.
     */
    private void showPostCreated() {
        ivPostCreated.setVisibility(View.VISIBLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ivPostCreated.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Hides the given view two seconds after showing it, independent of any network result.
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

    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        }
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        }
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Maps 2 to "AVOID", 3 to "WORTH TRYING" and 4 to "MUST TRY". Any other value, such as 1, 5 or
     * 0, falls through to "OUT OF THIS WORLD".
     */
    private String getRatingText(int rating) {
        String ratingText;

        if (rating == 2) {
            ratingText = "AVOID";
        } else if (rating == 3) {
            ratingText = "WORTH TRYING";
        } else if (rating == 4) {
            ratingText = "MUST TRY";
        } else {
            ratingText = "OUT OF THIS WORLD";
        }

        return ratingText;
    }

    /**
     * Nothing is fetched here, because all of the screen's data comes from the arguments and the
     * bitmap.
     */
    @Override
    protected void loadData() {

    }

    /**
     * Runs when this fragment's view is reused. Only edit mode reacts, and the flags are checked
     * in the order rating, dish, restaurant, so at most one branch applies.
     */
    @Override
    protected void onOtherTime(View view) {
        if (editPost) {
            // Returning from the rating screen replaces only rating and homeMade.
            if (toRating) {
                toRating = false;
                rating = updatedRating;
                tvRating.setText(getRatingText(rating));
                homeMade = updatedHomeMade;
            } else if (toDish) {
                toDish = false;
                dishName = updatedDishName;
                tvDishName.setText(dishName);
                rating = updatedRating;
                tvRating.setText(getRatingText(rating));
                homeMade = updatedHomeMade;
            } else if (toRestaurant) {
                toRestaurant = false;
                restaurantName = updatedRestaurantName;
                resturantId = updatedRestaurantId;
                tvRestaurantName.setText(restaurantName);
                dishName = updatedDishName;
                tvDishName.setText(dishName);
                rating = updatedRating;
                tvRating.setText(getRatingText(rating));
                homeMade = updatedHomeMade;
            }
        }
    }
}
