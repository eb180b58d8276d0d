/*
 * A serializable post comment read through getters; its text is the only field with a setter.
 */
package com.elmenia.util.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A comment on a post. create_date is in the form yyyy-MM-ddTHH:mm:ss.
 */
public class Comment implements Serializable {
    private int id;
    private String text;
    /**
     * Kept as a string; it is not parsed here.
     */
    private String create_date;
    private PostMember member;
    private ArrayList<Mention> mentions;

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreate_date() {
        return create_date;
    }

    public PostMember getMember() {
        return member;
    }

    /**
     * Returns the held list itself, so a caller that changes it changes the comment.
     */
    public ArrayList<Mention> getMentions() {
        return mentions;
    }
}
