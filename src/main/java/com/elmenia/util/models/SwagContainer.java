package com.elmenia.util.models;

import java.util.ArrayList;

/**
 * One swag card: the avatar urls of the referred members on it.
 */
public class SwagContainer {
    private ArrayList<String> images;

    public SwagContainer(ArrayList<String> images) {
        this.images = images;
    }

    public ArrayList<String> getImages() {
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }
}
