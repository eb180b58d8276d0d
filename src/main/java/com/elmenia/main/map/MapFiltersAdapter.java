/*
 * Binds MapFilter items to rows of a RecyclerView, showing each item's text and icon. A selected
 * item is drawn with the clicked background and dark text, and the others with the plain
 * background and white text. Clicks are not handled here: each row gets the listener its MapFilter
 * carries. isAllFiltersOff reports whether no filter is selected.
 */
package com.elmenia.main.map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.MapFilter;

import java.util.ArrayList;

public class MapFiltersAdapter extends RecyclerView.Adapter<MapFiltersAdapter.ViewHolder> {

    /**
     * The owner's list itself is kept, so its changes show after a notify call.
     */
    private ArrayList<MapFilter> mapFilters;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        LinearLayout list_item_container;
        ImageView icon;

        public ViewHolder(View rootView) {
            super(rootView);
            title = rootView.findViewById(R.id.tvTextFilter);
            icon = rootView.findViewById(R.id.ivFilterIcon);
            list_item_container = rootView.findViewById(R.id.list_item_container);
        }
    }

    public MapFiltersAdapter(Context context, ArrayList<MapFilter> items) {
        this.context = context;
        mapFilters = items;
    }

    @Override
    public MapFiltersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.map_filters_list_item, parent, false);
        return new MapFiltersAdapter.ViewHolder(sView);
    }

    @Override
    public void onBindViewHolder(MapFiltersAdapter.ViewHolder holder, int position) {

        holder.title.setText(mapFilters.get(position).getText());
        // getImageURl is used as a drawable resource id, not as a web address.
        holder.icon.setImageResource(mapFilters.get(position).getImageURl());
        if (mapFilters.get(position).isSelected()) {
            holder.list_item_container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.map_filter_list_item_bg_clicked));
            holder.title.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
        } else {
            holder.list_item_container.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.map_filter_list_item_bg));
            holder.title.setTextColor(context.getResources().getColor(R.color.white));
        }
        // The listener is set on every bind, so a recycled row never keeps the previous item's
        // listener.
        holder.list_item_container.setOnClickListener(mapFilters.get(position).getListener());
    }

    @Override
    public int getItemCount() {
        return mapFilters.size();
    }

    /**
     * Returns true when no filter is selected, and also for an empty list; the scan stops at the
     * first selected filter.
     */
    public boolean isAllFiltersOff() {
        boolean res = true;
        for (int i = 0; i < mapFilters.size(); i++) {
            if (mapFilters.get(i).isSelected()) {
                res = false;
                break;
            }
        }
        return res;
    }
}
