package com.elmenia.util.models;

import java.io.Serializable;

/**
 * A tag of a restaurant, carried inside it.
 */
public class TagOfResturant implements Serializable {
    private String tag;

    public String getTag() {
        return tag;
    }
}
