/*
 * Serializable wrapper that stores and returns one list of Post objects, with no copy or null
 * check.
 */
package com.elmenia.util.models;

import java.io.Serializable;
import java.util.ArrayList;

public class PostsList implements Serializable {
    private ArrayList<Post> posts;

    public PostsList(ArrayList<Post> posts) {
        this.posts = posts;
    }

    public ArrayList<Post> getPosts() {
        return posts;
    }
}
