/*
 * A feed entry held only through getters; nothing in the class sets a field, so each one keeps
 * whatever value it is given from outside, or 0 or null.
 */
package com.elmenia.util.models;

/**
 * One list_activities entry. Which of post, member, list and leaderboard is set depends on type.
 */
public class Activity {
    private int type;
    /**
     * Kept as the server's string; it is not parsed here.
     */
    private String create_date;
    private int points;
    private Member requestor;
    private Member member;
    private Post post;
    private RestaurantsList list;
    private Leaderboard leaderboard;

    public int getType() {
        return type;
    }

    public String getCreate_date() {
        return create_date;
    }

    public int getPoints() {
        return points;
    }

    public Member getRequestor() {
        return requestor;
    }

    public Member getMember() {
        return member;
    }

    public Post getPost() {
        return post;
    }

    public RestaurantsList getList() {
        return list;
    }

    public Leaderboard getLeaderboard() {
        return leaderboard;
    }
}
