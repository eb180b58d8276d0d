/*
 * Shows a dialog that collects a guest's full name, phone and email and books a SevenRooms table
 * through the server. onCreateDialog copies the restaurant, party size, date and time slot from
 * the fragment arguments into fields, and getReservationsDialog then builds the view from those
 * fields, so the arguments must be set before the fragment is shown. The Book button checks the
 * three inputs in order and stops at the first one that fails. Only when all pass does it POST
 * create_sevenrooms_reservation. A success sends an analytics event and dismisses the dialog,
 * while a failure leaves it open and shows a toast.
 */
package com.elmenia.main.reservations;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;

import org.json.JSONObject;

public class SevenRoomsDialogFragment extends DialogFragment {


    private int restaurantId;
    private String restaurantName;
    private int numOfSeats;
    private String dateOfReservation;
    private String timeSlot;
    private String displayDate;


    /**
     * Argument keys: a caller such as SevenRoomsReservableHoursAdapter puts values under these
     * names before calling show, and onCreateDialog reads them back.
     */
    public static final String RESTAURANT_ID = "restaurant_id";
    public static final String RESTAURANT_NAME = "restaurant_name";
    public static final String DATE_OF_RESERVATION = "date_of_reservation";
    public static final String DISPLAY_DATE = "display_date";
    public static final String TIME_SLOT = "time_slot";
    public static final String NUM_OF_SEATS = "num_of_seats";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A missing int key reads as 0 and a missing string key as null; displayDate below falls
        // back to dateOfReservation, so if both are null the equals calls in getReservationsDialog
        // throw.
        restaurantId = getArguments().getInt(RESTAURANT_ID);
        restaurantName = getArguments().getString(RESTAURANT_NAME);
        numOfSeats = getArguments().getInt(NUM_OF_SEATS);
        dateOfReservation = getArguments().getString(DATE_OF_RESERVATION);
        timeSlot = getArguments().getString(TIME_SLOT);
        // Falls back to the raw reservation date when no display date is passed (a booking from
        // NewReservationFragment).
        displayDate = getArguments().getString(DISPLAY_DATE, dateOfReservation);
        return getReservationsDialog();
    }

    private Dialog getReservationsDialog() {
        // The view is inflated with no parent because the AlertDialog built next hosts it.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.sevenrooms_reservation_dialog, null,false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        // The dialog is created before the listeners are wired so that the back button's listener
        // can close this same instance.
        final AlertDialog dialog = builder.create();
        final TextView messageView = view.findViewById(R.id.tv_dialog_message);
        final EditText username_edit_text = view.findViewById(R.id.username_edit_text);
        final EditText phone_edit_text = view.findViewById(R.id.phone_edit_text);
        final EditText mail_edit_text = view.findViewById(R.id.mail_edit_text);
        final ImageView username_under_line_image = view.findViewById(R.id.username_under_line_image);
        final ImageView phone_under_line_image = view.findViewById(R.id.phone_under_line_image);
        final ImageView mail_under_line_image = view.findViewById(R.id.mail_under_line_image);

        // Today and Tomorrow read as words on their own, and any other value gets "on" before it;
        // with 4 seats, displayDate Today and slot 19:30 the message is "4 people at <name> Today
        // at 19:30".
        String String_date = !displayDate.equals("Tomorrow") && !displayDate.equals("Today") ? " on " + displayDate : " " + displayDate;
                messageView.setText(numOfSeats + " people at " + restaurantName + String_date + " at " + timeSlot);

        // Each field's underline image is visible only while that field has focus; the phone and
        // mail fields below do the same.
        username_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    username_under_line_image.setVisibility(View.VISIBLE);
                } else {
                    username_under_line_image.setVisibility(View.INVISIBLE);
                }
            }
        });

        phone_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    phone_under_line_image.setVisibility(View.VISIBLE);
                } else {
                    phone_under_line_image.setVisibility(View.INVISIBLE);
                }
            }
        });

        mail_edit_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mail_under_line_image.setVisibility(View.VISIBLE);
                } else {
                    mail_under_line_image.setVisibility(View.INVISIBLE);
                }
            }
        });

        // This only sets a numeric keyboard, so the length check below still counts characters
        // rather than digits.
        phone_edit_text.setInputType(InputType.TYPE_CLASS_NUMBER);

            final Button btn_book = view.findViewById(R.id.btn_book);
            btn_book.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    String phone = phone_edit_text.getText().toString();
                    String String_name = username_edit_text.getText().toString();
                    // Extra spaces collapse, so "  Ann   Lee " becomes ["Ann", "Lee"], while an
                    // empty or one-word entry gives a single element.
                    String[] name = String_name.trim().split(" +");
                    String email = mail_edit_text.getText().toString();
                    if (name.length < 2) {
                        username_edit_text.setError("Must enter full name");
                        return;

                    }
                    // The check counts characters, so an 8-character entry such as 12345678 is
                    // rejected and 123456789 passes.
                    if (phone.length() < 9) {
                        phone_edit_text.setError("Phone must contain at least 9 digits");
                        return;
                    }
                    // The whole text must match the Android email pattern, not just contain an
                    // address.
                    if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                        mail_edit_text.setError("Must enter a valid E-Mail address");
                        return;
                    }
                    // Only name[0] and name[1] are sent, so a three-word name posts just its first
                    // two words; the date sent is the raw dateOfReservation, not displayDate.
                    new WNDhttpRequest.Builder(getActivity(), "create_sevenrooms_reservation", HttpMethod.POST)
                            .addParams("restaurant_id", restaurantId)
                            .addParams("party_size", numOfSeats)
                            .addParams("date", dateOfReservation)
                            .addParams("time", timeSlot)
                            .addParams("first_name", name[0])
                            .addParams("last_name", name[1])
                            .addParams("phone", phone)
                            .addParams("email", email)
                            .build(new OnServerResponseListener() {
                                @Override
                                public void onSuccess(JSONObject object, Handler handler) {
                                    Log.d("TAG", "SevenRooms reservation onSuccess");
                                    // This reads the raw argument instead of the displayDate
                                    // field, because that field never stays null; a null means no
                                    // display date was passed, which records the event under the
                                    // Reservations category.
                                    if (getArguments().getString(DISPLAY_DATE) == null) {
                                        NewReservationFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Reservations").setAction("7RoomsReservationSuccessfullyMade").build());

                                    } else {
                                        RestaurantFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Restaurant").setAction("7RoomsReservationSuccessfullyMade").build());
                                    }
                                    // Dismissal goes through the handler the response listener
                                    // receives rather than being called directly in the callback.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    });

                                }

                                @Override
                                public void onFailure(JSONObject object) {
                                    Log.d("TAG", "SevenRooms reservation onFailure error: " + object);
                                    // View.post runs the toast on the button's UI thread, since
                                    // this callback gets no handler.
                                    btn_book.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(btn_book.getContext(), "Reservation could not be made, please try again", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            });


                }
            });

        ImageView back_btn = view.findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without sending any request.
                dialog.dismiss();
            }
        });
        return dialog;
    }
}
