package com.elmenia.util.models;

import java.io.Serializable;

/**
 * The parent of a city, as the server nests it under "parent". City extends it.
 */
public class CityParent implements Serializable {
    private int id;
    private String name;
    private int tier;

    public CityParent(int id, String name, int tier) {
        this.id = id;
        this.name = name;
        this.tier = tier;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTier() {
        return tier;
    }
}
