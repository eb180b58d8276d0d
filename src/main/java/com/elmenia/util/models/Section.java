/*
 * Groups a list of dishes under a section with an id and a name. The constructor takes those three
 * values, while isBold starts false and is set only through setBold. getSection_dishes returns the
 * stored list itself, so changes made through it show up in the section.
 */
package com.elmenia.util.models;

import java.util.ArrayList;

public class Section {
    private int id;
    private String name;
    private ArrayList<Dish> section_dishes;
    private boolean isBold;

    public Section(int id, String name, ArrayList<Dish> section_dishes) {
        this.id = id;
        this.name = name;
        this.section_dishes = section_dishes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<Dish> getSection_dishes() {
        return section_dishes;
    }

    public void setSection_dishes(ArrayList<Dish> section_dishes) {
        this.section_dishes = section_dishes;
    }

    public boolean isBold() {
        return isBold;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }
}
