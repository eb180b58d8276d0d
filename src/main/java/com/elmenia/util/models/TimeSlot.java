/*
 * Represents one time slot: a shift category, a display string, a raw time_slot string, and an
 * is_held flag passed to the constructor. selected starts false and changes only through
 * setSelected. The fields have package access, so other classes in com.elmenia.util.models can
 * read and write them directly without the setters.
 */
package com.elmenia.util.models;

public class TimeSlot {
    String shift_category;
    String time_display;
    String time_slot;
    boolean selected;
    boolean is_held;


    public TimeSlot(String shift_category, String time_display, String time_slot, boolean is_held) {
        this.shift_category = shift_category;
        this.time_display = time_display;
        this.time_slot = time_slot;
        this.is_held = is_held;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isIs_held() {
        return is_held;
    }

    public void setIs_held(boolean is_held) {
        this.is_held = is_held;
    }

    public String getShift_category() {
        return shift_category;
    }

    public void setShift_category(String shift_category) {
        this.shift_category = shift_category;
    }

    public String getTime_display() {
        return time_display;
    }

    public void setTime_display(String time_display) {
        this.time_display = time_display;
    }

    public String getTime_slot() {
        return time_slot;
    }

    public void setTime_slot(String time_slot) {
        this.time_slot = time_slot;
    }
}
