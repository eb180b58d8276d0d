package com.elmenia.util.models;

import java.io.Serializable;

public class Hashtag implements Serializable {
    private String tag;

    public String getTag() {
        return tag;
    }
}
