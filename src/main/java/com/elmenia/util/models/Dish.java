/*
 * Serializable data holder for one dish. It keeps names, description, price and rating as text,
 * counts and scores as ints, several image URLs and a lead post. It has only a full constructor
 * and plain getters and setters; nothing is validated or derived.
 */
package com.elmenia.util.models;

import java.io.Serializable;

/**
 * Java serialization also writes lead_post, so a Dish with a non-null lead_post serializes only if
 * Post does.
 */
public class Dish implements Serializable{
    private String lead_thumbnail_url;
    private String name;
    private String lead_image_1080_url;
    /**
     * rating, like price, is kept as the string given, with no parsing into a number.
     */
    private String rating;
    private Post lead_post;
    private int num_posts;
    private int id;
    private int score;
    private String description;
    /**
     * The image URLs sit side by side; each getter returns only its own field, with no fallback to
     * another size when one is null.
     */
    private String lead_image_url;
    private boolean is_managed;
    private String lead_image_750_url;
    private boolean already_wanted;
    private String price;

  /**
   * Argument order differs from field order near the end: is_managed and already_wanted are
   * adjacent booleans, and lead_image_750_url and price are adjacent strings, so a swap in either
   * pair still compiles.
   */
  public Dish(String lead_thumbnail_url, String name, String lead_image_1080_url, String rating,
              Post lead_post, int num_posts, int id, int score, String description,
              String lead_image_url, boolean is_managed, boolean already_wanted,
              String lead_image_750_url, String price) {
    this.lead_thumbnail_url = lead_thumbnail_url;
    this.name = name;
    this.lead_image_1080_url = lead_image_1080_url;
    this.rating = rating;
    this.lead_post = lead_post;
    this.num_posts = num_posts;
    this.id = id;
    this.score = score;
    this.description = description;
    this.lead_image_url = lead_image_url;
    this.is_managed = is_managed;
    this.already_wanted = already_wanted;
    this.lead_image_750_url = lead_image_750_url;
    this.price = price;
  }

  public String getLead_thumbnail_url() {
        return lead_thumbnail_url;
    }

    public void setLead_thumbnail_url(String lead_thumbnail_url) {
        this.lead_thumbnail_url = lead_thumbnail_url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLead_image_1080_url() {
        return lead_image_1080_url;
    }

    public void setLead_image_1080_url(String lead_image_1080_url) {
        this.lead_image_1080_url = lead_image_1080_url;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public Post getLead_post() {
        return lead_post;
    }

    public void setLead_post(Post lead_post) {
        this.lead_post = lead_post;
    }

    public int getNum_posts() {
        return num_posts;
    }

    public void setNum_posts(int num_posts) {
        this.num_posts = num_posts;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLead_image_url() {
        return lead_image_url;
    }

    public void setLead_image_url(String lead_image_url) {
        this.lead_image_url = lead_image_url;
    }

    /**
     * The getter is named is_managed rather than following the isX pattern, while the setter is
     * setIs_managed.
     */
    public boolean is_managed() {
        return is_managed;
    }

    public void setIs_managed(boolean is_managed) {
        this.is_managed = is_managed;
    }

    public String getLead_image_750_url() {
        return lead_image_750_url;
    }

    public void setLead_image_750_url(String lead_image_750_url) {
        this.lead_image_750_url = lead_image_750_url;
    }

    public boolean isAlready_wanted() {
        return already_wanted;
    }

    public void setAlready_wanted(boolean already_wanted) {
        this.already_wanted = already_wanted;
    }

    public String getPrice() {
      return price;
    }

    public void setPrice(String price) {
      this.price = price;
    }
}
