package com.elmenia.util.models;

/**
 * A hashtag suggested while writing a comment.
 */
public class Hashtag {
    private String tag;

    public String getTag() {
        return tag;
    }
}
