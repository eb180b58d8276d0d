/*
 * Adds display, country code and location fields to the id, name and tier that CityParent holds.
 */
package com.elmenia.util.models;

/**
 * A city as get_city and the city lists return it. An id of -1 stands for no chosen city.
 */
public class City extends CityParent {
    private String full_name;
    private String country;
    /**
     * Typed as CityParent, not City, so a parent carries only id, name and tier and nests no
     * further parent.
     */
    private CityParent parent;
    private String cc;
    private String place_id;
    private double lat;
    private double lng;
    private int num_wanted_restaurants;

    public City(String name, String full_name, String country, CityParent parent, String cc,
                int tier, int id, String place_id, double lat, double lng,
                int num_wanted_restaurants) {
        // City's constructor takes name before id, while CityParent takes id first; calls must
        // follow City's own order.
        super(id, name, tier);
        this.full_name = full_name;
        this.country = country;
        this.parent = parent;
        this.cc = cc;
        this.place_id = place_id;
        this.lat = lat;
        this.lng = lng;
        this.num_wanted_restaurants = num_wanted_restaurants;
    }

    public String getCountry() {
        return country;
    }

    public CityParent getParent() {
        return parent;
    }

    public String getCc() {
        return cc;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public int getNum_wanted_restaurants() {
        return num_wanted_restaurants;
    }
}
