package com.elmenia.main.globals.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.Neighborhood;

import java.util.ArrayList;

/**
 * Lists neighborhoods, each with a selection checkbox and a count. Checking a box writes straight
 * into the Neighborhood objects.
 */
public class NeighborhoodsAdapter extends RecyclerView.Adapter<NeighborhoodsAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Neighborhood> neighborhoods;

    public NeighborhoodsAdapter(Context context, ArrayList<Neighborhood> neighborhoods) {
        this.context = context;
        // The list is kept as passed in, so selection changes are visible to the caller holding
        // it.
        this.neighborhoods = neighborhoods;
    }

    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     * This new ViewHolder should be constructed with a new View that can represent the items
     * of the given type. You can either create a new View manually or inflate it from an XML
     * layout file.
     * The new ViewHolder will be used to display items of the adapter using
     * {@link #onBindViewHolder(ViewHolder, int)}. Since it will be re-used to display different
     * items in the data set, it is a good idea to cache references to sub views of
     * the View to avoid unnecessary {@link View#findViewById(int)} calls.
     *
     * @param parent   The ViewGroup into which the new View will be added after it is bound to
     *                 an adapter position.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     * @see #getItemViewType(int)
     * @see #onBindViewHolder(ViewHolder, int)
     */
    @Override
    public NeighborhoodsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_cuisine_selection_list_item, parent, false);
        return new NeighborhoodsAdapter.ViewHolder(v);
    }

    /**
     * Called by RecyclerView to display the data at the specified position. This method should
     * update the contents of the {@link ViewHolder#itemView} to reflect the item at the given
     * position.
     * <p>
     * Note that unlike {@link ListView}, RecyclerView will not call this method
     * again if the position of the item changes in the data set unless the item itself is
     * invalidated or the new position cannot be determined. For this reason, you should only
     * use the <code>position</code> parameter while acquiring the related data item inside
     * this method and should not keep a copy of it. If you need the position of an item later
     * on (e.g. in a click listener), use {@link ViewHolder#getAdapterPosition()} which will
     * have the updated adapter position.
     * <p>
     * Override{@link #onBindViewHolder(ViewHolder, int, List)} instead if Adapter can
     * handle efficient partial bind.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Neighborhood neighborhood = neighborhoods.get(position);
        holder.tvTitle.setText(neighborhood.getName());
        holder.checkbox.setChecked(neighborhood.isSelected());
        // Concatenation passes a String; TextView.setText(int) would treat the count as a resource
        // id.
        holder.tvCounter.setText(""+neighborhood.getNum_wanted_restaurants());
        // The listener reads the position from the tag at click time instead of capturing it here.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                neighborhoods.get((Integer) compoundButton.getTag()).setSelected(b);
            }
        });
        // The tag must be an Integer adapter position, because the listener casts it.
        holder.checkbox.setTag(position);
    }

    /**
     * Return the stable ID for the item at <code>position</code>. If {@link #hasStableIds()}
     * would return false this method should return {@link #NO_ID}. The default implementation
     * of this method returns {@link #NO_ID}.
     *
     * @param position Adapter position to query
     * @return the stable ID of the item at position
     */
    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

    /**
     * Return the view type of the item at <code>position</code> for the purposes
     * of view recycling.
     * <p>
     * <p>The default implementation of this method returns 0, making the assumption of
     * a single view type for the adapter. Unlike ListView adapters, types need not
     * be contiguous. Consider using id resources to uniquely identify item view types.
     *
     * @param position position to query
     * @return integer value identifying the type of the view needed to represent the item at
     * <code>position</code>. Type codes need not be contiguous.
     */
    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a row's holder is never reused for another
        // position.
        return position;
    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        return neighborhoods.size();
    }

    /**
     * Caches the title, counter and checkbox views.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle, tvCounter;
        public CheckBox checkbox;

        public ViewHolder(View itemView) {
            super(itemView);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvCounter = (TextView) itemView.findViewById(R.id.tvCounter);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }
}
