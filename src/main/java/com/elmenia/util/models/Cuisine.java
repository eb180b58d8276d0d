package com.elmenia.util.models;

import java.io.Serializable;

/**
 * selected is the state of its filter on screen; the server does not send it.
 */
public class Cuisine implements Serializable {
    private int id;
    private String name;
    private int num_wanted_restaurants;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getNum_wanted_restaurants() {
        return num_wanted_restaurants;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
