package com.elmenia.util.models;

import java.io.Serializable;

public class TagOfResturant implements Serializable {
    private String tag;

    public String getTag() {
        return tag;
    }
}
