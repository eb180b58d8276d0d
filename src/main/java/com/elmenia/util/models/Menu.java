package com.elmenia.util.models;

import java.util.ArrayList;

/**
 * A restaurant menu, made of sections of dishes.
 */
public class Menu {
    private ArrayList<Section> sections;

    public ArrayList<Section> getSections() {
        return sections;
    }
}
