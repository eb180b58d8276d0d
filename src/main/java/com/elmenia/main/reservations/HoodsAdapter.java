/*
 * Shows Neighborhood objects as rows with a title and a checkbox. The list belongs to the caller
 * and is not copied, so ticking a box writes the selection straight into the objects the caller
 * reads later. Tapping a row toggles its checkbox, and the checkbox listener then updates the
 * model.
 */
package com.elmenia.main.reservations;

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
import com.elmenia.util.models.Neighborhood;

import java.util.ArrayList;

public class HoodsAdapter extends RecyclerView.Adapter<HoodsAdapter.ViewHolder>{

    /**
     * The caller changes this list with clear and addAll and then calls notifyDataSetChanged; the
     * adapter only reads it and sets selection flags.
     */
    private final ArrayList<Neighborhood> neighborhoods;
    private final Context context;


    public HoodsAdapter(Context context, ArrayList<Neighborhood> neighborhoods) {
        this.context = context;
        this.neighborhoods = neighborhoods;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.location_cuisine_selection_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Neighborhood hood = neighborhoods.get(position);
        holder.tvTitle.setText(hood.getName());
        // Restores the box from the model each time, because a recycled holder may still show
        // another row's state.
        holder.checkbox.setChecked(hood.isSelected());

        holder.list_item_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the checkbox; its change listener below stores the new state, so the
                // model is updated in one place.
                holder.checkbox.setChecked(!holder.checkbox.isChecked());
            }
        });

        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The position comes from the tag set during binding, because the same checkbox is
                // reused for other positions when the holder is recycled.
                int checkboxPosition = (int) buttonView.getTag();
                neighborhoods.get(checkboxPosition).setSelected(isChecked);
            }
        });
        // The tag is updated on every bind so that the listener writes to the row now shown in
        // this holder.
        holder.checkbox.setTag(position);

    }

    @Override
    public int getItemCount() {
        return neighborhoods.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        public TextView tvTitle, tvCounter;
        public CheckBox checkbox;
        public RelativeLayout list_item_container;


        public ViewHolder(View view) {
            super(view);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvCounter = (TextView) view.findViewById(R.id.tvCounter);
            checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            list_item_container = (RelativeLayout) view.findViewById(R.id.list_item_container);
        }

    }
}
