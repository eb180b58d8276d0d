/*
 * Lets the user rate a dish 5, 4, 3 or 2 stars, then passes that rating and the post details from
 * the fragment arguments on to SummaryPostFragment. onFirstTime finds the views, wires the toolbar
 * and the four rating rows, and reads the arguments into fields that the click handlers read
 * later. When "edit_post" is set, the rating and any edited dish or restaurant values go into
 * static fields of SummaryPostFragment, and the back stack is popped to the "summary_fragment"
 * entry. Otherwise a new SummaryPostFragment is built with arguments and the bitmap. The 5-star
 * row first asks for confirmation in a dialog.
 */
package com.elmenia.main.camera;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.MainActivity;
import com.elmenia.util.base.BaseFragment;

public class RateDishFragment extends BaseFragment {

    private boolean homeMade;
    private int resturantId;
    private String dishName;
    private String restaurantName;
    private String filterName;
    private String path;
    /**
     * Flags read from the arguments and used only in edit mode, where they decide whether the dish
     * name or the restaurant name and id overwrite SummaryPostFragment's static values.
     */
    private boolean editedDish, editedRestaurant;
    private boolean editPost;

    private Bitmap bitmap;
    private Toolbar toolbar;
    private LinearLayout rate5stars, rate4stars, rate3stars, rate2stars;
    /**
     * The row now highlighted; null until the first rating is chosen.
     */
    private LinearLayout lastClicked;

    /**
     * Call before the user rates, because MoveToSummaryPost hands this bitmap to the new summary
     * fragment; if it was never set, null is passed on.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected void loadData() {
    }

    @Override
    protected View onFirstTime(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rate_dish, container, false);

        findViews(view);
        setListeners();

        // Reading the arguments after the listeners are set is fine, since the listeners read
        // these fields only when clicked. getArguments must not be null; a missing restaurant_id
        // becomes -1 and a missing boolean becomes false.
        path = getArguments().getString("path");
        resturantId = getArguments().getInt("restaurant_id", -1);
        dishName = getArguments().getString("name");
        restaurantName = getArguments().getString("restaurant_name");
        editPost = getArguments().getBoolean("edit_post", false);
        editedDish = getArguments().getBoolean("edited_dish", false);
        editedRestaurant = getArguments().getBoolean("edited_restaurant", false);
        homeMade = getArguments().getBoolean("home_made", false);
        filterName = getArguments().getString("image_filter");

        return view;
    }

    private void findViews(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((AppCompatActivity) context).setSupportActionBar(toolbar);
        ((AppCompatActivity) context).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rate5stars = (LinearLayout) view.findViewById(R.id.rate5stars);
        rate4stars = (LinearLayout) view.findViewById(R.id.rate4stars);
        rate3stars = (LinearLayout) view.findViewById(R.id.rate3stars);
        rate2stars = (LinearLayout) view.findViewById(R.id.rate2stars);
    }

    private void setListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFragment();
            }
        });

        rate5stars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LayoutInflater layoutInflater;
                // The host activity depends on the mode: MainActivity when editing,
                // CreatePostActivity otherwise; any other host makes the cast throw
                // ClassCastException.
                if (editPost) {
                    layoutInflater = ((MainActivity) context).getLayoutInflater();
                } else {
                    layoutInflater = ((CreatePostActivity) context).getLayoutInflater();
                }
                final View chooseRestaurantView = layoutInflater.inflate(R.layout.dialog_layout, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                dialogBuilder.setView(chooseRestaurantView);
                final AlertDialog dialog = dialogBuilder.create();
                TextView tvTitle = (TextView) chooseRestaurantView.findViewById(R.id.tv_dialog_title);
                tvTitle.setText("This rating is reserved for only the very best dishes.");
                Button btnCancel = (Button) chooseRestaurantView.findViewById(R.id.btn_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                Button btnOkay = (Button) chooseRestaurantView.findViewById(R.id.btn_okay);
                btnOkay.setText("OK");
                btnOkay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is highlighted and navigation starts only after OK; Cancel just
                        // closes the dialog and leaves no rating chosen.
                        setClicked(rate5stars);
                        MoveToSummaryPost(5);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        rate4stars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClicked(rate4stars);
                MoveToSummaryPost(4);
            }
        });

        rate3stars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClicked(rate3stars);
                MoveToSummaryPost(3);
            }
        });

        rate2stars.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClicked(rate2stars);
                MoveToSummaryPost(2);
            }
        });
    }

    /**
     * In edit mode it hands results back through static fields and returns to the existing summary
     * screen; otherwise it builds a fresh summary screen. edit_post is not forwarded in the
     * new-post bundle.
     */
    private void MoveToSummaryPost(int rating) {
        if (editPost) {
            if (editedRestaurant) {
                SummaryPostFragment.updatedRestaurantName = restaurantName;
                SummaryPostFragment.updatedRestaurantId = resturantId;
            }
            if (editedDish) {
                SummaryPostFragment.updatedDishName = dishName;
            }
            SummaryPostFragment.updatedRating = rating;
            SummaryPostFragment.updatedHomeMade = homeMade;
            // 1 = pop inclusive, back to the summary screen itself
            getFragmentManager().popBackStack("summary_fragment", 1);
            return;
        }

        SummaryPostFragment summaryPostFragment = new SummaryPostFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("name", dishName);
        args.putBoolean("home_made", homeMade);
        args.putString("image_filter", filterName);
        args.putInt("restaurant_id", resturantId);
        args.putString("restaurant_name", restaurantName);
        args.putInt("rating", rating);
        summaryPostFragment.setArguments(args);
        summaryPostFragment.setBitmap(bitmap);
        changeFragment(summaryPostFragment, true, true, false);

    }

    /**
     * Highlights the tapped row and resets the previous one. For example, tapping 4 and then 3
     * turns the 4 row back to colorPrimaryDark and the 3 row dark grey; tapping the same row twice
     * leaves it dark grey.
     */
    private void setClicked(LinearLayout clicked) {
        clicked.setBackgroundColor(getResources().getColor(R.color.darkGrey));
        if (lastClicked != null && lastClicked != clicked) {
            lastClicked.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        lastClicked = clicked;
    }
}
