/*
 * Binds a list of Activity records to point rows that show a dish thumbnail, the dish name, the
 * restaurant name and the points earned. The adapter reads from whatever list reference it holds.
 * refreshActivities swaps that reference without notifying, so the caller must call a notify
 * method afterwards for the rows to update.
 */
package com.elmenia.main.globals.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.elmenia.R;
import com.elmenia.util.models.Activity;

import java.util.ArrayList;

public class TotalPointsAdapter extends RecyclerView.Adapter<TotalPointsAdapter.ViewHolder> {
    private final Context context;
    private ArrayList<Activity> activities;

    public TotalPointsAdapter(final Context context, ArrayList<Activity> activities){
        this.context = context;
        this.activities = activities;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.points_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Activity activity = activities.get(position);


        String temp = activity.getPost().getThumbnail_url();
        String ivDish = temp.startsWith("http")? temp : "http://" + temp;
        Picasso.with(context).load(ivDish).placeholder(R.drawable.app_icon).into(holder.ivDish);

        holder.tvDishName.setText(activity.getPost().getDish().getName());
        holder.tvResturant.setText(activity.getPost().getRestaurant().getName());
        // Points are concatenated into text, so 15 becomes "15 points".
        holder.tvPoints.setText(activity.getPoints() + " points");
    }
    public  void  refreshActivities(ArrayList<Activity> newActivities){

        activities = newActivities;
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    /**
     * Looks up the row's views once per holder, so binding does not repeat the findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        ImageView ivDish;
        TextView tvDishName, tvResturant, tvPoints;

        public ViewHolder(View itemView) {
            super(itemView);

            ivDish = (ImageView) itemView.findViewById(R.id.ivDish);
            tvDishName = (TextView) itemView.findViewById(R.id.tvDishName);
            tvResturant = (TextView) itemView.findViewById(R.id.tvRestaurant);
            tvPoints = (TextView) itemView.findViewById(R.id.tvPoints);
        }
    }
}
