/*
 * Holds a filter tile's title, icon and click listener; only the icon and the selected flag can
 * change after construction.
 */
package com.elmenia.util.models;

import android.view.View;

/**
 * A filter tile: its title, its icon (a drawable resource id) and what a tap does.
 */
public class MapFilter {
    private String text;
    private int imageURl;
    /**
     * Only stored; whatever draws the tile must attach it to a view.
     */
    private View.OnClickListener listener;
    /**
     * Starts false, since the constructor does not set it.
     */
    private boolean selected;

    public MapFilter(String text, int imageURl, View.OnClickListener listener) {
        this.text = text;
        this.imageURl = imageURl;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public int getImageURl() {
        return imageURl;
    }

    public void setImageURl(int imageURl) {
        this.imageURl = imageURl;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
