/*
 * Models one post: its images and size, text and dates, the dish, restaurant and list it refers
 * to, counters, the viewer's liked, wanted, commented and followed flags, and an optional list of
 * Comment objects. Posts embedded in a Member reply are filled by Gson through Member, matching
 * field names to keys. addComment, removeComment and editComment change the comment list in place,
 * and the first two reset num_comments to the list size. Java serialization of a Post succeeds
 * only if each nested Dish, Restaurant, Comment, PostMember and RestaurantsList it holds is
 * serializable too.
 */
package com.elmenia.util.models;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Field names double as JSON keys for Gson, so renaming one stops it from being filled.
 */
public class Post implements Serializable {
    private String image_750_url;
    private boolean is_first_post;
    private int type;
    private Dish dish;
    private String name;
    private int num_comments;
    private PostMember member;
    private String image_1080_url;
    private String image_url;
    private String event_date;
    private String text;
    private String create_date;
    private Restaurant restaurant;
    private int id;
    private int num_wants;
    private int height;
    private String thumbnail_url;
    private int num_likes;
    private int rating;
    private int width;
    /**
     * These four flags describe the viewer's relation to the post and are set only by the
     * constructor, their setters or Gson; addComment does not set already_commented.
     */
    private boolean already_liked;
    private boolean already_wanted;
    private boolean already_commented;
    private boolean already_followed;
    /**
     * Null until it is set or addComment creates it; removeComment and editComment assume it
     * exists.
     */
    private ArrayList<Comment> comments;
    private RestaurantsList list;

    /**
     * Nests the toString of dish, member, restaurant, each comment and list, so its length grows
     * with the comment count.
     */
    @Override
    public String toString() {
        return "Post{" +
                "image_750_url='" + image_750_url + '\'' +
                ", is_first_post=" + is_first_post +
                ", type=" + type +
                ", dish=" + dish +
                ", name='" + name + '\'' +
                ", num_comments=" + num_comments +
                ", member=" + member +
                ", image_1080_url='" + image_1080_url + '\'' +
                ", image_url='" + image_url + '\'' +
                ", event_date='" + event_date + '\'' +
                ", text='" + text + '\'' +
                ", create_date='" + create_date + '\'' +
                ", restaurant=" + restaurant +
                ", id=" + id +
                ", num_wants=" + num_wants +
                ", height=" + height +
                ", thumbnail_url='" + thumbnail_url + '\'' +
                ", num_likes=" + num_likes +
                ", rating=" + rating +
                ", width=" + width +
                ", already_liked=" + already_liked +
                ", already_wanted=" + already_wanted +
                ", already_commented=" + already_commented +
                ", already_followed=" + already_followed +
                ", comments=" + comments +
                ", list=" + list +
                '}';
    }

    /**
     * Gson finds no no-argument constructor here and allocates Posts without running it, so this
     * body, debug log included, runs only on direct calls.
     */
    public Post(String image_750_url, boolean is_first_post, int type, Dish dish, String name, int num_comments, PostMember member, String image_1080_url, String image_url, String event_date, String text, String create_date, Restaurant restaurant, int id, int num_wants, int height, String thumbnail_url, int num_likes, int rating, int width, boolean already_liked, boolean already_wanted, boolean already_commented, boolean already_followed, ArrayList<Comment> comments, RestaurantsList list) {
        this.image_750_url = image_750_url;
        this.is_first_post = is_first_post;
        this.type = type;
        this.dish = dish;
        this.name = name;
        this.num_comments = num_comments;
        this.member = member;
        this.image_1080_url = image_1080_url;
        this.image_url = image_url;
        this.event_date = event_date;
        this.text = text;
        this.create_date = create_date;
        this.restaurant = restaurant;
        this.id = id;
        this.num_wants = num_wants;
        this.height = height;
        this.thumbnail_url = thumbnail_url;
        this.num_likes = num_likes;
        this.rating = rating;
        this.width = width;
        this.already_liked = already_liked;
        this.already_wanted = already_wanted;
        this.already_commented = already_commented;
        this.already_followed = already_followed;
        this.comments = comments;
        this.list = list;
        Log.d("TAG", "wow 1");
    }

    public String getImage_750_url() {
        return image_750_url;
    }

    public void setImage_750_url(String image_750_url) {
        this.image_750_url = image_750_url;
    }

    public boolean is_first_post() {
        return is_first_post;
    }

    public void setIs_first_post(boolean is_first_post) {
        this.is_first_post = is_first_post;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Dish getDish() {
        return dish;
    }

    public void setDish(Dish dish) {
        this.dish = dish;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNum_comments() {
        return num_comments;
    }

    /**
     * Also called by addComment and removeComment, which overwrite any value set here with the
     * list size.
     */
    public void setNum_comments(int num_comments) {
        this.num_comments = num_comments;
    }

    public PostMember getMember() {
        return member;
    }

    public void setMember(PostMember member) {
        this.member = member;
    }

    public String getImage_1080_url() {
        return image_1080_url;
    }

    public void setImage_1080_url(String image_1080_url) {
        this.image_1080_url = image_1080_url;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public String getEvent_date() {
        return event_date;
    }

    public void setEvent_date(String event_date) {
        this.event_date = event_date;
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

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public Restaurant getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(Restaurant restaurant) {
        this.restaurant = restaurant;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNum_wants() {
        return num_wants;
    }

    public void setNum_wants(int num_wants) {
        this.num_wants = num_wants;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getThumbnail_url() {
        return thumbnail_url;
    }

    public void setThumbnail_url(String thumbnail_url) {
        this.thumbnail_url = thumbnail_url;
    }

    public int getNum_likes() {
        return num_likes;
    }

    public void setNum_likes(int num_likes) {
        this.num_likes = num_likes;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isAlready_liked() {
        return already_liked;
    }

    public void setAlready_liked(boolean already_liked) {
        this.already_liked = already_liked;
    }

    public boolean isAlready_wanted() {
        return already_wanted;
    }

    public void setAlready_wanted(boolean already_wanted) {
        this.already_wanted = already_wanted;
    }

    public boolean isAlready_commented() {
        return already_commented;
    }

    public void setAlready_commented(boolean already_commented) {
        this.already_commented = already_commented;
    }

    /**
     * Returns the live list, so outside edits bypass the num_comments recount done by addComment
     * and removeComment.
     */
    public ArrayList<Comment> getComments() {
        return comments;
    }

    public void setComments(ArrayList<Comment> comments) {
        this.comments = comments;
    }

    /**
     * Creates the list on first use, then overwrites num_comments with the list size: with
     * num_comments at 12 and 3 comments loaded, one add sets it to 4.
     */
    public void addComment(Comment comment) {
        if (comments == null)
            this.comments = new ArrayList<>();

        this.comments.add(comment);
        setNum_comments(comments.size());
    }

    /**
     * position is an int, so ArrayList.remove(int) runs and later comments shift down by one;
     * comments must be non-null and position must satisfy 0 <= position < size, or a
     * NullPointerException or IndexOutOfBoundsException is thrown before the count changes.
     */
    public void removeComment(int position) {
        this.comments.remove(position);
        // Same recount as addComment: removing one of 3 comments leaves num_comments at 2,
        // whatever it held before.
        setNum_comments(comments.size());
    }

    /**
     * Edits the Comment object at that index in place; the list and num_comments stay as they are,
     * and the same index and null rules as removeComment apply.
     */
    public void editComment(int commentPosition, String text) {
        this.comments.get(commentPosition).setText(text);
    }

    public boolean isAlready_followed() {
        return already_followed;
    }

    public void setAlready_followed(boolean already_followed) {
        this.already_followed = already_followed;
    }

    public RestaurantsList getList() {
        return list;
    }

    public void setList(RestaurantsList list) {
        this.list = list;
    }
}
