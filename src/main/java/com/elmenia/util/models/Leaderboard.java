package com.elmenia.util.models;

/**
 * One week's leaderboard of a city, with the member's rank and points in it.
 */
public class Leaderboard {
    private int id;
    private int rank;
    private int points;
    private String date;
    private City city;

    public int getId() {
        return id;
    }

    public int getRank() {
        return rank;
    }

    public int getPoints() {
        return points;
    }

    public String getDate() {
        return date;
    }

    public City getCity() {
        return city;
    }
}
