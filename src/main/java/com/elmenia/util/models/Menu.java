package com.elmenia.util.models;

import java.util.ArrayList;

/**
 * A restaurant menu, made of sections of dishes.
 */
public class Menu {
    private String name;
    private ArrayList<Section> sections;

    public String getName() {
        return name;
    }

    public ArrayList<Section> getSections() {
        return sections;
    }
}
