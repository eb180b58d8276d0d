/*
 * Binds a list of Cuisine items to checkable rows and writes each row's checked state straight
 * back into the shared list through setSelected, so the caller reads selections from its own list.
 * Tapping anywhere on the row toggles the checkbox, and the checkbox listener finds its item by
 * the position stored in the checkbox tag. A count of wanted restaurants is shown only when
 * showCounters is true.
 */
package com.elmenia.main.globals.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.Cuisine;

import java.util.ArrayList;

public class CuisinesAdapter extends RecyclerView.Adapter<CuisinesAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Cuisine> cuisines;
    /**
     * Fixed at construction; decides whether tvCounter shows the per-cuisine count or is hidden.
     */
    private boolean showCounters;


    public CuisinesAdapter(Context context, ArrayList<Cuisine> cuisines, boolean showCounters) {
        this.context = context;
        this.cuisines = cuisines;
        this.showCounters = showCounters;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.location_cuisine_selection_list_item, parent, false);
        return new CuisinesAdapter.ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final Cuisine cuisine = cuisines.get(position);
        holder.tvTitle.setText(cuisine.getName());
        holder.checkbox.setChecked(cuisine.isSelected());

        if (showCounters) {
            // Concatenating with "" turns the int count into text; passing the int directly would
            // be read as a string resource id.
            holder.tvCounter.setText("" + cuisine.getNum_wanted_restaurants());
            holder.tvCounter.setVisibility(View.VISIBLE);
        } else {
            holder.tvCounter.setVisibility(View.GONE);
        }

        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the checkbox fires its change listener, so a row tap and a direct
                // checkbox tap both update the model.
                holder.checkbox.setChecked(!holder.checkbox.isChecked());
            }
        });

        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reads the index from the tag rather than the captured position, so the listener
                // looks up whatever position this checkbox was last bound to.
                cuisines.get((int) buttonView.getTag()).setSelected(isChecked);
            }
        });

        // The tag holds the position as an Integer, which the listener unboxes with its cast.
        holder.checkbox.setTag(position);
    }


    @Override
    public int getItemCount() {
        return cuisines.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvCounter;
        public CheckBox checkbox;
        public RelativeLayout list_item_container;

        public ViewHolder(final View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvCounter = (TextView) itemView.findViewById(R.id.tvCounter);
            checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            list_item_container = (RelativeLayout) itemView.findViewById(R.id.list_item_container);
        }
    }


    /**
     * Ids are just positions, so they do not stay with an item across inserts or removals.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the row at the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
