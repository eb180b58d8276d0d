// Stand-in for the sticky-header-grid library's adapter: sections, each a header followed by its items.
package com.codewaves.stickyheadergrid;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public abstract class StickyHeaderGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = -1;

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract int getSectionCount();

    public abstract int getSectionItemCount(int section);

    public abstract HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType);

    public abstract ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType);

    public abstract void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section);

    public abstract void onBindItemViewHolder(ItemViewHolder viewHolder, int section, int offset);

    /** Headers scroll with their items here (no header stays stuck), so this is not read. */
    public boolean isSectionHeaderSticky(int section) {
        return true;
    }

    public int getSectionItemViewType(int section, int offset) {
        return 0;
    }

    public void notifySectionItemChanged(int section, int offset) {
        int position = 0;
        for (int s = 0; s < section; s++) {
            position += 1 + getSectionItemCount(s);
        }
        notifyItemChanged(position + 1 + offset);
    }

    /** The section's item count may have changed, so every position after it may move. */
    public void notifySectionDataSetChanged(int section) {
        notifyDataSetChanged();
    }

    public void notifyAllSectionsDataSetChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            count += 1 + getSectionItemCount(s);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] place = place(position);
        return place[1] < 0 ? TYPE_HEADER : getSectionItemViewType(place[0], place[1]);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every header is created with type 0, whereas the library passes the header type that
        // getSectionHeaderViewType gives for the section; that method is not offered in this stub.
        return viewType == TYPE_HEADER ? onCreateHeaderViewHolder(parent, 0) : onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = place(position);
        if (place[1] < 0) {
            onBindHeaderViewHolder((HeaderViewHolder) holder, place[0]);
        } else {
            onBindItemViewHolder((ItemViewHolder) holder, place[0], place[1]);
        }
    }

    boolean isHeader(int position) {
        return place(position)[1] < 0;
    }

    /** The section of an adapter position and the item's offset in it; offset -1 is the header. */
    private int[] place(int position) {
        for (int s = 0; s < getSectionCount(); s++) {
            if (position == 0) {
                return new int[]{s, -1};
            }
            position--;
            int count = getSectionItemCount(s);
            if (position < count) {
                return new int[]{s, position};
            }
            position -= count;
        }
        throw new IndexOutOfBoundsException("No item at this position");
    }
}
