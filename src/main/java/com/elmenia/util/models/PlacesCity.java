package com.elmenia.util.models;

/**
 * One place autocomplete prediction: the place id, the city name and the rest of the description.
 */
public class PlacesCity {
    private String id;
    private String cityName;
    private String cityCountry;

    public PlacesCity(String id, String cityName, String cityCountry) {
        this.id = id;
        this.cityName = cityName;
        this.cityCountry = cityCountry;
    }

    public String getId() {
        return id;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCountry() {
        return cityCountry;
    }
}
