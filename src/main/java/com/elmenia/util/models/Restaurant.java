/*
 * Holds one restaurant's data as a plain mutable record. The long constructor fills most fields in
 * one call, and each getter or setter reads or replaces a single field with no checks, copying or
 * conversion. The class implements Serializable, so Java serialization writes the object together
 * with everything it references. Some fields are never set by the constructor: selected starts
 * false and availableTimes starts null until their setters run. home_made and custom_restaurant
 * have getters but no setters, so they can only be set through the constructor.
 */
package com.elmenia.util.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Java serialization writes every non-transient field. Each object stored here, including the
 * cuisines array, the lists and whatever sits in hours, must itself be serializable, or
 * ObjectOutputStream.writeObject throws NotSerializableException.
 */
public class Restaurant implements Serializable {
    private String lead_thumbnail_url;
    private String thumbnail_url;
    /**
     * Stored as an array while the other collections are ArrayLists. Code that builds or reads a
     * Restaurant must treat the two kinds differently.
     */
    private Cuisine[] cuisines;
    /**
     * Kept next to the single neighborhood_name and neighborhood_id fields, and nothing in this
     * class keeps the list and those two values in agreement.
     */
    private ArrayList<Neighborhood> neighborhoods;
    private City city;
    private String name;
    /**
     * lat and lng are stored as strings exactly as supplied. Any numeric use must parse them and
     * handle null or malformed text itself.
     */
    private String lat;
    private String neighborhood_name;
    private int neighborhood_id;
    private String phone;
    private String hours_last_synced;
    private int num_lists;
    private int price;
    private int num_posts;
    private int user_num_posts;
    private int user_num_wants;
    private int num_wants;
    private int id;
    private String short_name;
    private String lng;
    private String lead_image_url;
    private boolean is_managed;
    private int opentable_id;
    private int iktc_id;
    private String sevenrooms_id;
    private String lead_image_1080_url;
    private String address;
    private String menu_url;
    private int num_dishes;
    private Owner owner;
    private String image_url;
    private int resy_id;
    private int score;
    private String foursquare_id;
    private String lead_image_750_url;
    private String state;
    private int tier;
    private boolean already_wanted;
    private String url;
    private boolean verified;
    private boolean enable_menus;
    private Delivery delivery;
    private ArrayList<TagOfResturant> tags;
    /**
     * Typed as Object, so no structure is enforced. A reader must check the runtime type before
     * casting, and a wrong cast fails with ClassCastException in the reader, not here.
     */
    private Object hours;
    private ArrayList<String> top_thumbnails;
    private int num_wanted_posts;
    private Personalization personalization;
    /**
     * Not a constructor argument. It starts false for every new instance and changes only through
     * setSelected.
     */
    private boolean selected;
    private ArrayList<TimeSlot> timeSlots;
    /**
     * reservations and availableTimes hold the same element type but are filled differently. The
     * constructor sets reservations, while availableTimes stays null until setAvailableTimes is
     * called, so readers of getAvailableTimes should expect null.
     */
    private ArrayList<ResyReservationTime> reservations;
    private ArrayList<ResyReservationTime> availableTimes;
    private boolean home_made;
    private boolean custom_restaurant;


    /**
     * Copies each argument straight into its field. The parameter order differs from the field
     * order, so a positional call must follow this list: for example, thumbnail_url is the
     * second-to-last argument, not the second. Lists and arrays are stored by reference, so the
     * caller and this object share them afterwards.
     */
    public Restaurant(String lead_thumbnail_url, Cuisine[] cuisines, String name,
                      String lat, String neighborhood_name, ArrayList<Neighborhood> neighborhoods,
                      int neighborhood_id, City city, String phone, String hours_last_synced,
                      int num_lists, int price, int num_posts, int user_num_posts, int user_num_wants,
                      int num_wants, int id, String lng, String lead_image_url, boolean is_managed,
                      String sevenrooms_id, String lead_image_1080_url, String address,
                      String menu_url, int num_dishes, Owner owner, String image_url, int score,
                      String foursquare_id, String lead_image_750_url, String state, int tier,
                      String short_name, boolean already_wanted, String url, boolean verified,
                      boolean enable_menus, Delivery delivery, ArrayList<TagOfResturant> tags,
                      Object hours, ArrayList<String> top_thumbnails, int num_wanted_posts,
                      Personalization personalization, ArrayList<TimeSlot> timeSlots,
                      ArrayList<ResyReservationTime> reservations, boolean home_made, String thumbnail_url, boolean custom_restaurant) {
        // Each assignment stores the argument as given. A null argument leaves a null field, and
        // the matching getter later returns null without any error.
        this.lead_thumbnail_url = lead_thumbnail_url;
        this.cuisines = cuisines;
        this.neighborhoods = neighborhoods;
        this.city = city;
        this.name = name;
        this.lat = lat;
        this.neighborhood_name = neighborhood_name;
        this.neighborhood_id = neighborhood_id;
        this.phone = phone;
        this.hours_last_synced = hours_last_synced;
        this.num_lists = num_lists;
        this.price = price;
        this.num_posts = num_posts;
        this.user_num_posts = user_num_posts;
        this.user_num_wants = user_num_wants;
        this.num_wants = num_wants;
        this.id = id;
        this.lng = lng;
        this.lead_image_url = lead_image_url;
        this.is_managed = is_managed;
        this.already_wanted = already_wanted;
        this.url = url;
        this.verified = verified;
        this.enable_menus = enable_menus;
        this.delivery = delivery;
        this.tags = tags;
        this.hours = hours;
        this.top_thumbnails = top_thumbnails;
        this.num_wanted_posts = num_wanted_posts;
        this.personalization = personalization;
        this.timeSlots = timeSlots;
        this.opentable_id = opentable_id;
        this.iktc_id = iktc_id;
        this.sevenrooms_id = sevenrooms_id;
        this.lead_image_1080_url = lead_image_1080_url;
        this.address = address;
        this.menu_url = menu_url;
        this.num_dishes = num_dishes;
        this.owner = owner;
        this.image_url = image_url;
        this.resy_id = resy_id;
        this.score = score;
        this.foursquare_id = foursquare_id;
        this.lead_image_750_url = lead_image_750_url;
        this.state = state;
        this.tier = tier;
        this.short_name = short_name;
        // reservations is the only one of the two ResyReservationTime lists assigned here;
        // timeSlots is assigned earlier from its own argument.
        this.reservations = reservations;
        this.home_made = home_made;
        this.thumbnail_url = thumbnail_url;
        this.custom_restaurant = custom_restaurant;
    }

    public String getLead_thumbnail_url() {
        return lead_thumbnail_url;
    }

    public void setLead_thumbnail_url(String lead_thumbnail_url) {
        this.lead_thumbnail_url = lead_thumbnail_url;
    }

    /**
     * No setter exists for custom_restaurant, so the value passed to the constructor is the only
     * one it ever holds.
     */
    public boolean isCustom_restaurant() {
        return custom_restaurant;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }


    /**
     * Returns the stored array itself, not a copy, so writing into an element changes this
     * restaurant's cuisines for every holder of the reference.
     */
    public Cuisine[] getCuisines() {
        return cuisines;
    }

    /**
     * Like custom_restaurant, home_made has no setter and keeps the value the constructor
     * received.
     */
    public boolean isHome_made() {
        return home_made;
    }

    public void setCuisines(Cuisine[] cuisines) {
        this.cuisines = cuisines;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getNeighborhood_name() {
        return neighborhood_name;
    }

    public void setNeighborhood_name(String neighborhood_name) {
        this.neighborhood_name = neighborhood_name;
    }

    public int getNeighborhood_id() {
        return neighborhood_id;
    }

    public void setNeighborhood_id(int neighborhood_id) {
        this.neighborhood_id = neighborhood_id;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getNum_lists() {
        return num_lists;
    }

    public void setNum_lists(int num_lists) {
        this.num_lists = num_lists;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getShort_name() {
        return short_name;
    }

    public void setShort_name(String short_name) {
        this.short_name = short_name;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public String getLead_image_url() {
        return lead_image_url;
    }

    public void setLead_image_url(String lead_image_url) {
        this.lead_image_url = lead_image_url;
    }

    public boolean is_managed() {
        return is_managed;
    }

    public void setIs_managed(boolean is_managed) {
        this.is_managed = is_managed;
    }

    public int getOpentable_id() {
        return opentable_id;
    }

    public void setOpentable_id(int opentable_id) {
        this.opentable_id = opentable_id;
    }

    public int getIktc_id() {
        return iktc_id;
    }

    public void setIktc_id(int iktc_id) {
        this.iktc_id = iktc_id;
    }

    public String getSevenrooms_id() {
        return sevenrooms_id;
    }

    public void setSevenrooms_id(String sevenrooms_id) {
        this.sevenrooms_id = sevenrooms_id;
    }

    public String getLead_image_1080_url() {
        return lead_image_1080_url;
    }

    public void setLead_image_1080_url(String lead_image_1080_url) {
        this.lead_image_1080_url = lead_image_1080_url;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMenu_url() {
        return menu_url;
    }

    public void setMenu_url(String menu_url) {
        this.menu_url = menu_url;
    }

    public int getNum_dishes() {
        return num_dishes;
    }

    public void setNum_dishes(int num_dishes) {
        this.num_dishes = num_dishes;
    }

    public Owner getOwner() {
        return owner;
    }

    public void setOwner(Owner owner) {
        this.owner = owner;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getResy_id() {
        return resy_id;
    }

    public void setResy_id(int resy_id) {
        this.resy_id = resy_id;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getFoursquare_id() {
        return foursquare_id;
    }

    public void setFoursquare_id(String foursquare_id) {
        this.foursquare_id = foursquare_id;
    }

    public String getLead_image_750_url() {
        return lead_image_750_url;
    }

    public void setLead_image_750_url(String lead_image_750_url) {
        this.lead_image_750_url = lead_image_750_url;
    }

    public City getCity() {
        return city;
    }

    public void setCity(City city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    public boolean isAlready_wanted() {
        return already_wanted;
    }

    public void setAlready_wanted(boolean already_wanted) {
        this.already_wanted = already_wanted;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public Delivery getDelivery() {
        return delivery;
    }

    public void setDelivery(Delivery delivery) {
        this.delivery = delivery;
    }

    /**
     * Returns the live list. Adding or removing tags through it changes this restaurant directly.
     */
    public ArrayList<TagOfResturant> getTags() {
        return tags;
    }

    public void setTags(ArrayList<TagOfResturant> tags) {
        this.tags = tags;
    }

    /**
     * Returns the stored Object unchanged. Its runtime type is whatever the constructor or the
     * last setHours call supplied.
     */
    public Object getHours() {
        return hours;
    }

    public void setHours(Object hours) {
        this.hours = hours;
    }

    /**
     * The list is shared, not copied, so the caller and this object see the same thumbnails.
     */
    public ArrayList<String> getTop_thumbnails() {
        return top_thumbnails;
    }

    public void setTop_thumbnails(ArrayList<String> top_thumbnails) {
        this.top_thumbnails = top_thumbnails;
    }

    public int getNum_wanted_posts() {
        return num_wanted_posts;
    }

    public void setNum_wanted_posts(int num_wanted_posts) {
        this.num_wanted_posts = num_wanted_posts;
    }

    public String getHours_last_synced() {
        return hours_last_synced;
    }

    public void setHours_last_synced(String hours_last_synced) {
        this.hours_last_synced = hours_last_synced;
    }

    public Personalization getPersonalization() {
        return personalization;
    }

    public void setPersonalization(Personalization personalization) {
        this.personalization = personalization;
    }

    /**
     * False unless setSelected(true) has been called on this instance, because the constructor
     * never sets it.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isEnable_menus() {
        return enable_menus;
    }

    public void setEnable_menus(boolean enable_menus) {
        this.enable_menus = enable_menus;
    }

    public int getUser_num_posts() {
        return user_num_posts;
    }

    public void setUser_num_posts(int user_num_posts) {
        this.user_num_posts = user_num_posts;
    }

    public int getUser_num_wants() {
        return user_num_wants;
    }

    public void setUser_num_wants(int user_num_wants) {
        this.user_num_wants = user_num_wants;
    }

    public ArrayList<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public void setTimeSlots(ArrayList<TimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
    }

    /**
     * The only way availableTimes gets a value. Until this runs, getAvailableTimes returns null.
     */
    public void setAvailableTimes(ArrayList<ResyReservationTime> availableTimes) {
        this.availableTimes = availableTimes;
    }

    public ArrayList<ResyReservationTime> getAvailableTimes() {
        return availableTimes;
    }

    public ArrayList<ResyReservationTime> getReservations() {
        return reservations;
    }

    public void setReservations(ArrayList<ResyReservationTime> reservations) {
        this.reservations = reservations;
    }

    /**
     * Returns the same list the constructor or setNeighborhoods stored, so edits made through it
     * are visible to every holder.
     */
    public ArrayList<Neighborhood> getNeighborhoods() {
        return neighborhoods;
    }

    public void setNeighborhoods(ArrayList<Neighborhood> neighborhoods) {
        this.neighborhoods = neighborhoods;
    }
}
