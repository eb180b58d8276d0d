/*
 * Pairs one post member with a lead image and a running count. The count starts at zero, rises by
 * one per addToCounter call, and can be overwritten with setCounter.
 */
package com.elmenia.util.models;

public class RestuarantMemberPosts {
    String leadImage;
    private PostMember member;
    /**
     * The constructor leaves this alone, so every new instance starts at 0.
     */
    int counter = 0;

    public RestuarantMemberPosts(String leadImage, PostMember member) {
        this.leadImage = leadImage;
        this.member = member;
    }

    public String getLeadImage() {
        return leadImage;
    }

    public void setLeadImage(String leadImage) {
        this.leadImage = leadImage;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public void addToCounter() {
        this.counter++;
    }

    public PostMember getMember() {
        return member;
    }

    public void setMember(PostMember member) {
        this.member = member;
    }
}
