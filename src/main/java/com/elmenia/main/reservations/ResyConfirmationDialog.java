/*
 * Builds an AlertDialog from resy_confirmation_dialog, filled from its arguments: time_id,
 * time_slot, num_of_seats, date, display_date and restaurant_name. The Book button sends these
 * with the current member's Resy token. On success both dialogs are dismissed; on failure a toast
 * is shown and this dialog stays open for another try. The back button dismisses only this dialog.
 */
package com.elmenia.main.reservations;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elmenia.R;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.ResyHttpRequest;
import com.elmenia.util.models.Member;

import org.json.JSONObject;

/**
 * Confirms one Resy time and books it with the member's Resy token. A booking closes this dialog
 * and the dialog it was opened from, if any.
 */
public class ResyConfirmationDialog extends DialogFragment {

    /**
     * Optional. When null, only this dialog closes after a booking, so setParentDialog must be
     * called before Book for the parent to close too.
     */
    private DialogFragment parentDialog;

    public void setParentDialog(DialogFragment parentDialog) {
        this.parentDialog = parentDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Missing int arguments read as 0.
        final int timeId = getArguments().getInt("time_id");
        final String timeSlot = getArguments().getString("time_slot");
        final int numOfSeats = getArguments().getInt("num_of_seats");
        final String date = getArguments().getString("date");
        // Falls back to the raw date when no display form was given.
        String displayDate = getArguments().getString("display_date", date);
        String restaurantName = getArguments().getString("restaurant_name");

        // A null root works here because the AlertDialog adds the view itself through setView.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.resy_confirmation_dialog, null, false);

        // Same wording as the SevenRooms dialog: "4 people at X Tomorrow at 19:00" or "... on
        // Jun 12 at 19:00".
        String dateText = !displayDate.equals("Tomorrow") && !displayDate.equals("Today") ? " on " + displayDate : " " + displayDate;
        ((TextView) view.findViewById(R.id.tv_dialog_message)).setText(numOfSeats + " people at " + restaurantName + dateText + " at " + timeSlot);

        view.findViewById(R.id.btn_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day sent is the raw date argument, not display_date.
                new ResyHttpRequest.Builder(getActivity(), "https://platform.resy.com/1/reservation/book", HttpMethod.POST)
                        .addParams("time_id", timeId)
                        .addParams("num_seats", numOfSeats)
                        .addParams("day", date)
                        .addParams("auth_token", Member.getCurrentMember().getResy_token())
                        .build(new OnServerResponseListener() {
                            @Override
                            public void onSuccess(JSONObject response, Handler handler) {
                                Log.d("TAG", "Resy reservation onSuccess: " + response);
                                // Dismissing goes through the handler the response supplies rather
                                // than running in the callback directly.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        dismiss();
                                        if (parentDialog != null)
                                            parentDialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onFailure(JSONObject error) {
                                Log.d("TAG", "Resy reservation onFailure error: " + error);
                                // onFailure receives no handler, so one is made on the main looper
                                // to show the toast.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The dialog may have been closed and detached while the
                                        // request ran; then there is no activity and no toast is
                                        // shown.
                                        if (getActivity() != null)
                                            Toast.makeText(getActivity(), "The reservation could not be booked. Please try again.", Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        });
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }
}
