/*
 * Binds a list of Section items to a RecyclerView, one text label per section, each inflated from
 * the menu list item layout. Tapping a label passes that row's position back to the hosting
 * fragment. That fragment must be a ResturantMenuTab for the cast in selectSection to succeed.
 * Bold sections get the platform's primary light text colour and all others get the app's default
 * colour.
 */
package com.elmenia.main.globals.restaurant;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.main.globals.restaurant.inner.ResturantMenuTab;
import com.elmenia.util.base.BaseFragment;
import com.elmenia.util.models.Section;

import java.util.ArrayList;

public class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.ViewHolder> {
    private final Context context;
    private final ArrayList<Section> sections;
    private BaseFragment containerFragment;

    public SectionsAdapter(Context context, ArrayList<Section> sections, BaseFragment containerFragment) {
        this.context = context;
        this.sections = sections;
        this.containerFragment = containerFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvMenuName.setText(sections.get(position).getName());
        // The listener keeps the position from bind time, so rows must be rebound after the list
        // changes for taps to report current indexes.
        holder.tvMenuName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSection(position);
            }
        });
        // The colour is set on both branches because a recycled holder still has the colour of the
        // row it showed last.
        if (sections.get(position).isBold())
            holder.tvMenuName.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
        else
            holder.tvMenuName.setTextColor(context.getResources().getColor(R.color.defult_text_view_color));
    }

    /**
     * This cast throws ClassCastException if the adapter was built with any other kind of
     * BaseFragment.
     */
    private void selectSection(int position) {
        ((ResturantMenuTab) containerFragment).setSelectedSectionPosition(position);

    }

    @Override
    public int getItemCount() {
        return sections.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMenuName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMenuName = (TextView) itemView.findViewById(R.id.tvMenuName);
        }
    }


}
