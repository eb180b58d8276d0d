/*
 * Describes one reservation time. It holds a time slot and seat type as text, a web link and a
 * deep link, a numeric id, and its ResyCancellation. The selected flag is not a constructor
 * argument: it starts false and changes only through setSelected, which lets a list of these track
 * which entry is picked.
 */
package com.elmenia.util.models;

public class ResyReservationTime {

    private String time_slot;
    private String seat_type;
    private String web_link;
    private String deep_link;
    private int id;
    /**
     * ResyCancellation is package-private. Code outside com.elmenia.util.models can call
     * getCancellation but cannot declare a variable of that type, so it can hold the result only
     * as Object.
     */
    private ResyCancellation cancellation;
    private boolean selected;

    /**
     * Stores every argument as given, with no null checks. selected is left at false.
     */
    public ResyReservationTime(String time_slot, String seat_type,
                               String web_link, String deep_link,
                               int id, ResyCancellation cancellation) {
        this.time_slot = time_slot;
        this.seat_type = seat_type;
        this.web_link = web_link;
        this.deep_link = deep_link;
        this.id = id;
        this.cancellation = cancellation;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getTime_slot() {
        return time_slot;
    }

    public void setTime_slot(String time_slot) {
        this.time_slot = time_slot;
    }

    public String getSeat_type() {
        return seat_type;
    }

    public void setSeat_type(String seat_type) {
        this.seat_type = seat_type;
    }

    public String getWeb_link() {
        return web_link;
    }

    public void setWeb_link(String web_link) {
        this.web_link = web_link;
    }

    public String getDeep_link() {
        return deep_link;
    }

    public void setDeep_link(String deep_link) {
        this.deep_link = deep_link;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ResyCancellation getCancellation() {
        return cancellation;
    }

    public void setCancellation(ResyCancellation cancellation) {
        this.cancellation = cancellation;
    }
}
