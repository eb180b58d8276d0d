/*
 * Lists SevenRooms time slots for one date and party size as tappable rows. What a tap does
 * depends on the host fragment. Under NewReservationFragment it opens SevenRoomsDialogFragment to
 * book that slot straight away. Under any other host, which is cast to RestaurantFragment, it
 * marks the slot as the single selected one and passes it to that fragment. The selection is
 * stored on the TimeSlot objects themselves, and selectedPosition and firstSelection track which
 * row to clear on the next tap.
 */
package com.elmenia.main.reservations;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.TimeSlot;

import java.util.ArrayList;

public class SevenRoomsReservableHoursAdapter
        extends RecyclerView.Adapter<SevenRoomsReservableHoursAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<TimeSlot> times;
    private final int numSits;
    private final String dateOfReservation;
    private final Restaurant restaurant;
    private BaseFragment containerFragment;

    /**
     * selectedPosition only means something once firstSelection is false; before the first tap
     * there is no earlier row to clear.
     */
    private int selectedPosition;
    private boolean firstSelection = true;

    public SevenRoomsReservableHoursAdapter(Context context, ArrayList<TimeSlot> times, int numSits, String dateOfReservation, Restaurant restaurant, BaseFragment containerFragment) {
        this.context = context;
        this.times = times;
        this.numSits = numSits;
        this.dateOfReservation = dateOfReservation;
        this.restaurant = restaurant;
        this.containerFragment = containerFragment;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reservation_time_list_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final TimeSlot time = times.get(position);
        holder.tvTime.setText(time.getTime_slot());
        // tvRoom is hidden for SevenRooms time slots.
        holder.tvRoom.setVisibility(View.INVISIBLE);
        // The border follows the TimeSlot's own flag, so a recycled row redraws in the right state
        // after notifyItemChanged.
        if (!time.isSelected()) {
            holder.list_item_container.setBackground(context.getResources().getDrawable(R.drawable.grey_border_with_radius));
        } else {
            holder.list_item_container.setBackground(context.getResources().getDrawable(R.drawable.cyan_border_with_radius));
        }
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (containerFragment instanceof NewReservationFragment) {

                    displayBookingDialog(time);
                    NewReservationFragment.mTracker.send(new HitBuilders.EventBuilder().setCategory("Resy-Reservations").setAction("DidSelect7RoomsRestaurant").build());

                } else {

                    // If row 2 is selected and row 5 is tapped, row 2 is cleared, row 5 is set,
                    // and both rows are rebound; tapping row 2 again clears it and then sets it,
                    // so it stays selected.
                    if (!firstSelection) {
                        int tempPosition = selectedPosition;
                        times.get(tempPosition).setSelected(false);
                        selectedPosition = position;
                        time.setSelected(true);
                        notifyItemChanged(tempPosition);
                        notifyItemChanged(selectedPosition);
                    } else {
                        firstSelection = false;
                        selectedPosition = position;
                        time.setSelected(true);
                        notifyItemChanged(position);
                    }
                    // Sets a static flag on RestaurantReservationDialogFragment before the slot is
                    // passed to the restaurant screen.
                    RestaurantReservationDialogFragment.selected = true;
                    ((RestaurantFragment) containerFragment).setTimeSlot(time);

                }

            }
        });

    }

    /**
     * No DISPLAY_DATE is put, so the dialog shows the raw dateOfReservation and records a
     * successful booking under the Reservations analytics category.
     */
    private void displayBookingDialog(TimeSlot time) {

        SevenRoomsDialogFragment dialogFragment = new SevenRoomsDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SevenRoomsDialogFragment.RESTAURANT_ID, restaurant.getId());
        bundle.putString(SevenRoomsDialogFragment.RESTAURANT_NAME, restaurant.getName());
        bundle.putInt(SevenRoomsDialogFragment.NUM_OF_SEATS, numSits);
        bundle.putString(SevenRoomsDialogFragment.DATE_OF_RESERVATION, dateOfReservation);
        bundle.putString(SevenRoomsDialogFragment.TIME_SLOT, time.getTime_slot());
        dialogFragment.setArguments(bundle);
        dialogFragment.show(containerFragment.getFragmentManager(), null);

    }


    @Override
    public int getItemCount() {
        // A null list shows as zero rows instead of throwing.
        return this.times != null ? this.times.size() : 0;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout list_item_container;
        public TextView tvTime, tvRoom;

        public ViewHolder(View v) {
            super(v);
            list_item_container = v.findViewById(R.id.list_item_container);
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            tvRoom = (TextView) v.findViewById(R.id.tvRoom);
        }
    }

}
