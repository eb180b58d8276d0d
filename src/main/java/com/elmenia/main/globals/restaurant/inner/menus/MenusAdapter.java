/*
 * Each row shows a menu name, in bold when its position equals selectedPosition. A tap stores that
 * position, redraws every row so the previously bold title turns plain, and passes that Menu to
 * the grid adapter's setSections. The menus list and the grid adapter come from the caller, and
 * this adapter only reads the list.
 */
package com.elmenia.main.globals.restaurant.inner.menus;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmenia.R;
import com.elmenia.util.models.Menu;

import java.util.ArrayList;

/**
 * Horizontal row of menu titles above the restaurant's dish sections. The chosen menu is bold;
 * tapping a title shows that menu's sections in the grid. The grid starts on the first menu.
 */
public class MenusAdapter extends RecyclerView.Adapter<MenusAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView tvMenuTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMenuTitle = (TextView) itemView.findViewById(R.id.tvMenuTitle);
        }
    }

    private Context context;
    private ArrayList<Menu> menus;
    private NewMenuGridAdapter newMenuGridAdapter;
    /**
     * Starts at 0, so the first title is bold before any tap.
     */
    private int selectedPosition;

    public MenusAdapter(Context context, ArrayList<Menu> menus, NewMenuGridAdapter gridAdapter) {
        this.context = context;
        this.menus = menus;
        this.newMenuGridAdapter = gridAdapter;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.menus_title_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.tvMenuTitle.setText(menus.get(position).getName());
        holder.tvMenuTitle.setTypeface(position == selectedPosition ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.tvMenuTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedPosition = position;
                // Rebinding every row also refreshes the position each row's listener has
                // captured.
                notifyDataSetChanged();
                newMenuGridAdapter.setSections(menus.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return menus.size();
    }
}
