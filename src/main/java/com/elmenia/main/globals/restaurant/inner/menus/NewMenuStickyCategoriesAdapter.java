/*
 * Renders one tappable label per menu section and sends each tap to the grid adapter, which
 * scrolls to that section. The section list is shared state: setBoldSection sets the bold flag on
 * at most one Section and rebinds, and onBindViewHolder picks the typeface from that flag, so the
 * highlighted label follows the position the caller last passed.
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
import com.elmenia.util.models.Section;

import java.util.ArrayList;

public class NewMenuStickyCategoriesAdapter extends RecyclerView.Adapter<NewMenuStickyCategoriesAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView category;

        public ViewHolder(View itemView) {
            super(itemView);
            category = (TextView) itemView.findViewById(R.id.sticky_category_item_text_view);
        }
    }

    private Context context;
    private ArrayList<Section> sections;
    private NewMenuGridAdapter newMenuGridAdapter;

    public NewMenuStickyCategoriesAdapter(Context context, ArrayList<Section> sections, NewMenuGridAdapter gridAdapter) {
        this.context = context;
        this.sections = sections;
        this.newMenuGridAdapter = gridAdapter;

        // A null list is replaced by an empty one, so getItemCount returns 0 instead of failing.
        if (sections == null) {
            this.sections = new ArrayList<>();
        }
    }

    /**
     * Only swaps the list reference. Rows already on screen keep their text until the adapter is
     * next notified, for example by setBoldSection.
     */
    public void refreshSections(ArrayList<Section> sections) {
        this.sections = sections;
    }

    /**
     * Every other section's flag is cleared, so at most one is bold. With three sections and
     * position 1, only index 1 ends bold; a position outside 0..size-1 leaves none bold.
     */
    public void setBoldSection(int position) {
        for (int i = 0; i < sections.size(); i++) {
            if (i == position) {
                sections.get(i).setBold(true);
            } else {
                sections.get(i).setBold(false);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.new_menu_sticky_category_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.category.setText(sections.get(position).getName());
        holder.category.setTypeface(sections.get(position).isBold() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.category.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newMenuGridAdapter.scrollToSection(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }
}
