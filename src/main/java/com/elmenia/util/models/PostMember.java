/*
 * A serializable, read-only member summary; each getter returns its field unchanged, and nothing
 * in the class sets one.
 */
package com.elmenia.util.models;

import java.io.Serializable;

/**
 * The short member object the server nests in posts, comments and personalization.
 */
public class PostMember implements Serializable {
    private int id;
    private String username;
    private String thumbnail_url;
    private String image_url;
    private boolean is_suggested;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public String getImage_url() {
        return image_url;
    }

    /**
     * The getter keeps the field's own name rather than the usual isX form.
     */
    public boolean is_suggested() {
        return is_suggested;
    }
}
