/*
 * Holds four values that arrive together: how many posts and wants there are, how many followees
 * have posted, and the PostMember of the followee who posted last, each with a getter and setter.
 * Unlike Post and Member, it does not implement Serializable, so Java serialization of it throws
 * NotSerializableException.
 */
package com.elmenia.util.models;

public class Personalization {

    private int num_posts;
    private int num_wants;
    private int num_posted_followees;
    private PostMember last_posted_followee;

    /**
     * Stores the PostMember reference as given, without copying it.
     */
    public Personalization(int num_posts, int num_wants, int num_posted_followees, PostMember last_posted_followee) {
        this.num_posts = num_posts;
        this.num_wants = num_wants;
        this.num_posted_followees = num_posted_followees;
        this.last_posted_followee = last_posted_followee;
    }

    public int getNum_posts() {
        return num_posts;
    }

    public void setNum_posts(int num_posts) {
        this.num_posts = num_posts;
    }

    public int getNum_wants() {
        return num_wants;
    }

    public void setNum_wants(int num_wants) {
        this.num_wants = num_wants;
    }

    public int getNum_posted_followees() {
        return num_posted_followees;
    }

    public void setNum_posted_followees(int num_posted_followees) {
        this.num_posted_followees = num_posted_followees;
    }

    public PostMember getLast_posted_followee() {
        return last_posted_followee;
    }

    public void setLast_posted_followee(PostMember last_posted_followee) {
        this.last_posted_followee = last_posted_followee;
    }


}
