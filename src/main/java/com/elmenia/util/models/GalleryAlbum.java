package com.elmenia.util.models;

/**
 * A gallery album: its name and the path of its cover image.
 */
public class GalleryAlbum {
    private String name;
    private String imageUrl;

    public GalleryAlbum(String name, String imageUrl) {
        this.name = name;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
