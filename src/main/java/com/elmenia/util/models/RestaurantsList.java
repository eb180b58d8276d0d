/*
 * A serializable restaurant list whose server fields are read through getters. type, num_followers
 * and already_followed_list also have setters, so the client can change them locally.
 */
package com.elmenia.util.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A member's list of restaurants. status is the server's draft/published state; type is set on
 * the client to place the list in a section.
 */
public class RestaurantsList implements Serializable {
    private int id;
    private String name;
    private int type;
    private int status;
    /**
     * Held apart from restaurants; nothing here keeps this count equal to that list's size.
     */
    private int num_restaurants;
    /**
     * Separate from already_followed_list, so code that follows or unfollows has to update both to
     * keep them consistent.
     */
    private int num_followers;
    private boolean already_followed_list;
    private String thumbnail_url;
    private City city;
    private Member member;
    private ArrayList<Post> posts;
    private ArrayList<Restaurant> restaurants;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public int getNum_restaurants() {
        return num_restaurants;
    }

    public int getNum_followers() {
        return num_followers;
    }

    public void setNum_followers(int num_followers) {
        this.num_followers = num_followers;
    }

    public boolean isAlready_followed_list() {
        return already_followed_list;
    }

    public void setAlready_followed_list(boolean already_followed_list) {
        this.already_followed_list = already_followed_list;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public City getCity() {
        return city;
    }

    public Member getMember() {
        return member;
    }

    /**
     * Both list getters return the held lists themselves, not copies.
     */
    public ArrayList<Post> getPosts() {
        return posts;
    }

    public ArrayList<Restaurant> getRestaurants() {
        return restaurants;
    }
}
