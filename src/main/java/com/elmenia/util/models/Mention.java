package com.elmenia.util.models;

import java.io.Serializable;

/**
 * A member mentioned with @ in a comment.
 */
public class Mention implements Serializable {
    private int id;
    private String username;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
