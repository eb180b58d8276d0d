/*
 * Binds each ResyReservationTime to a row that shows its time slot and seat type, with a cyan
 * border when the time's selected flag is set and a grey one otherwise. What a click does depends
 * on the container fragment. In a NewReservationFragment it opens the Resy dialog with the time's
 * id, slot, seat count, date and restaurant name. In any other fragment it moves the single
 * selection to the clicked row, sets RestaurantReservationDialogFragment.selected and hands the
 * time to the container, so that container must be a RestaurantFragment or the cast throws. The
 * flags live on the shared times list, and rows redraw from it.
 */
package com.elmenia.main.reservations;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.restaurant.RestaurantFragment;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Restaurant;
import com.elmenia.util.models.ResyReservationTime;

import java.util.ArrayList;

/**
 * Lists Resy times with their seat type. Inside NewReservationFragment a click opens the booking
 * dialog. Elsewhere it keeps a single selection and passes the time to the RestaurantFragment.
 */
public class ResyReservableHoursAdapter
        extends RecyclerView.Adapter<ResyReservableHoursAdapter.ViewHolder> {

    private final Context context;
    /**
     * The caller's list is kept as is, so the selected flags set here are visible to whoever else
     * holds it.
     */
    private final ArrayList<ResyReservationTime> times;
    /**
     * This value, the date and the restaurant are used only to fill openResyDialog's arguments.
     */
    private final int numSits;
    private final String dateOfReservation;
    private final Restaurant restaurant;
    private BaseFragment containerFragment;

    /**
     * The selection is stored on the times themselves; selectedPosition is the one to clear next,
     * and -1 means none.
     */
    private int selectedPosition = -1;

    public ResyReservableHoursAdapter(Context context, ArrayList<ResyReservationTime> times, int numSits, String dateOfReservation, Restaurant restaurant, BaseFragment containerFragment) {
        this.context = context;
        this.times = times;
        this.numSits = numSits;
        this.dateOfReservation = dateOfReservation;
        this.restaurant = restaurant;
        this.containerFragment = containerFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reservation_time_list_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The listener below captures this position and time as they are at bind time;
        // notifyItemChanged rebinds the row, so the listener is replaced with current values.
        final ResyReservationTime time = times.get(position);
        holder.tvTime.setText(time.getTime_slot());
        holder.tvRoom.setText(time.getSeat_type());
        // Rows are recycled, so the border must be set on every bind in both cases; otherwise a
        // reused row could keep the previous row's cyan border.
        holder.list_item_container.setBackground(context.getResources().getDrawable(
                time.isSelected() ? R.drawable.cyan_border_with_radius : R.drawable.grey_border_with_radius));
        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (containerFragment instanceof NewReservationFragment) {
                    ((NewReservationFragment) containerFragment).openResyDialog(time.getId(), time.getTime_slot(), numSits, dateOfReservation, restaurant.getName());
                } else {
                    // After the dialog reloads its times the old index may be past the end.
                    if (selectedPosition != -1 && selectedPosition < times.size()) {
                        // Example: row 2 is selected and row 5 is clicked: row 2's flag is cleared
                        // and it redraws grey, selectedPosition becomes 5, and row 5 redraws cyan.
                        // Clicking the selected row again clears it, then sets it, so it stays
                        // selected.
                        times.get(selectedPosition).setSelected(false);
                        notifyItemChanged(selectedPosition);
                    }
                    selectedPosition = position;
                    time.setSelected(true);
                    notifyItemChanged(position);
                    RestaurantReservationDialogFragment.selected = true;
                    ((RestaurantFragment) containerFragment).setResyReservationTime(time);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return times != null ? times.size() : 0;
    }

    /**
     * Looks the three views up once per inflated row, so binding only sets their contents.
     */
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
