/*
 * Models a member profile whose snake_case fields mirror the server's JSON keys, and keeps
 * process-wide static state beside it: one shared current Member, a Location, a
 * MemberLocationStatus and a City. updateMember sends a get_member GET for the shared member's id,
 * turns the JSON reply into a new Member with Gson, swaps it in through updateCurrentMember and
 * only then broadcasts an update_member intent, so receivers read fresh data. Location writes pass
 * through setMemberLocation, which refuses to overwrite a stored location from any provider other
 * than ip-api. Identity for equals and hashCode is the numeric id alone.
 */
package com.elmenia.util.models;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.elmenia.util.http.HttpMethod;
import com.elmenia.util.http.OnServerResponseListener;
import com.elmenia.util.http.WNDhttpRequest;
import com.elmenia.util.location.MemberLocationStatus;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Gson fills instances by matching these field names to JSON keys, so renaming a field silently
 * leaves it at 0, false or null after updateMember. Java serialization carries only the instance
 * fields; the static shared state below is never written out with an object.
 */
public class Member implements Serializable {
    /**
     * The shared member, null until updateCurrentMember is called; updateMember replaces it with a
     * new object rather than editing it, so references taken earlier keep the old data.
     */
    private static Member member;
    /**
     * Written only through setMemberLocation, so once a location whose provider is not ip-api is
     * stored, it stays for as long as the class is loaded.
     */
    private static Location memberLocation;
    /**
     * Starts as NOT_WORKING and changes only through setMemberLocationStatus.
     */
    private static MemberLocationStatus memberLocationStatus = MemberLocationStatus.NOT_WORKING;
    /**
     * Null until updateMemberLocation stores a city.
     */
    private static City memberCity;
    private String thumbnail_url;
    private int id;
    private String username;
    private String email;
    private int type;
    private String first_name;
    private String last_name;
    private boolean is_suggested;
    private int num_followers;
    private int num_followees;
    private int num_posts;
    private int num_wants;
    private int num_restaurants;
    private int num_lists;
    private int num_published_lists;
    private String bio;
    private int points;
    private boolean already_followed;
    private boolean is_admin;
    private boolean is_staff;
    private boolean location_service;
    private String facebook_id;
    private String twitter_id;
    private String google_id;
    private String referral_code;
    /**
     * The seven enable_*_notif values are plain ints copied from the server; nothing here limits
     * them to 0 or 1.
     */
    private int enable_follower_notif;
    private int enable_nearby_notif;
    private int enable_like_notif;
    private int enable_want_notif;
    private int enable_comment_notif;
    private int enable_mention_notif;
    private int enable_status_notif;
    private String resy_token;
    private int experiment1;
    private String image_url;
    private int rank;
    /**
     * Set by neither constructor; it is filled only by setRanked or by Gson when the reply has an
     * isRanked key.
     */
    private boolean isRanked;
    private ArrayList<Post> top_posts;
    private Post last_post;
    private int num_restaurant_posts;
    /**
     * cc has no setter and no constructor parameter, so only a Gson-built Member can hold a value
     * here.
     */
    private String cc;
    private String phone_cc;
    private String phone;

    /**
     * Sets only identity and display fields; every count, flag, token and list stays at 0, false
     * or null.
     */
    public Member(int type, int id, String first_name, String last_name, boolean is_suggested, String thumbnail_url, String username, String image_url) {
        this.type = type;
        this.id = id;
        this.username = username;
        this.first_name = first_name;
        this.last_name = last_name;
        this.is_suggested = is_suggested;
        this.thumbnail_url = thumbnail_url;
        this.image_url = image_url;
    }

    /**
     * Takes every field except thumbnail_url, cc, phone_cc and isRanked, which stay null or false;
     * the top_posts list and last_post are stored by reference, not copied.
     */
    public Member(int id, String username, String email, int type, String first_name, String last_name, boolean is_suggested, int num_followers, int num_followees, int num_posts, int num_wants, int num_restaurants, int num_lists, int num_published_lists, String bio, int points, boolean already_followed, boolean is_admin, boolean is_staff, boolean location_service, String facebook_id, String twitter_id, String google_id, String referral_code, int enable_follower_notif, int enable_nearby_notif, int enable_like_notif, int enable_want_notif, int enable_comment_notif, int enable_mention_notif, int enable_status_notif, String resy_token, int experiment1, String image_url, int rank, ArrayList<Post> top_posts, Post last_post, int num_restaurant_posts, String phone) {
        this.id = id;
        this.username = username;
        this.email = email;
        this.type = type;
        this.first_name = first_name;
        this.last_name = last_name;
        this.is_suggested = is_suggested;
        this.num_followers = num_followers;
        this.num_followees = num_followees;
        this.num_posts = num_posts;
        this.num_wants = num_wants;
        this.num_restaurants = num_restaurants;
        this.num_lists = num_lists;
        this.num_published_lists = num_published_lists;
        this.bio = bio;
        this.points = points;
        this.already_followed = already_followed;
        this.is_admin = is_admin;
        this.is_staff = is_staff;
        this.location_service = location_service;
        this.facebook_id = facebook_id;
        this.twitter_id = twitter_id;
        this.google_id = google_id;
        this.referral_code = referral_code;
        this.enable_follower_notif = enable_follower_notif;
        this.enable_nearby_notif = enable_nearby_notif;
        this.enable_like_notif = enable_like_notif;
        this.enable_want_notif = enable_want_notif;
        this.enable_comment_notif = enable_comment_notif;
        this.enable_mention_notif = enable_mention_notif;
        this.enable_status_notif = enable_status_notif;
        this.resy_token = resy_token;
        this.experiment1 = experiment1;
        this.image_url = image_url;
        this.rank = rank;
        this.top_posts = top_posts;
        this.last_post = last_post;
        this.num_restaurant_posts = num_restaurant_posts;
        this.phone = phone;
    }

    /**
     * Returns null until a location has been accepted by setMemberLocation.
     */
    public static Location getMemberLocation() {
        return memberLocation;
    }

    // A location only replaces an existing one that came from the IP lookup
    public static boolean setMemberLocation(Location memberLocation) {
        // Trace: with nothing stored, the location is saved and true returned; with a stored
        // ip-api location, it is replaced and true returned; with a stored gps location, it is
        // kept and false returned. A null argument therefore clears the field only when nothing or
        // an ip-api location is stored.
        if (getMemberLocation() != null && !getMemberLocation().getProvider().equals("ip-api"))
            return false;
        Member.memberLocation = memberLocation;
        return true;
    }

    @Override
    public int hashCode() {
        // Using the id alone keeps hashCode consistent with equals; changing it with setId while
        // the object is a HashSet element or HashMap key leaves it filed under the old hash.
        return id;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;

        // Two Members with id 42 but different usernames compare equal, so a HashSet keeps only
        // the first one added.
        if (object != null && object instanceof Member)
            equal = (this.id == ((Member) object).id);

        return equal;
    }

    @Override
    public String toString() {
        // Covers every instance field except cc and phone_cc; top_posts and last_post expand
        // through Post.toString, so the text grows with each nested post and its comments.
        return "Member{" +
                "thumbnail_url='" + thumbnail_url + '\'' +
                ", id=" + id +
                ", username='" + username + '\'' +
                ", email='" + email + '\'' +
                ", type=" + type +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", is_suggested=" + is_suggested +
                ", num_followers=" + num_followers +
                ", num_followees=" + num_followees +
                ", num_posts=" + num_posts +
                ", num_wants=" + num_wants +
                ", num_restaurants=" + num_restaurants +
                ", num_lists=" + num_lists +
                ", num_published_lists=" + num_published_lists +
                ", bio='" + bio + '\'' +
                ", points=" + points +
                ", already_followed=" + already_followed +
                ", is_admin=" + is_admin +
                ", is_staff=" + is_staff +
                ", location_service=" + location_service +
                ", facebook_id='" + facebook_id + '\'' +
                ", twitter_id='" + twitter_id + '\'' +
                ", google_id='" + google_id + '\'' +
                ", referral_code='" + referral_code + '\'' +
                ", enable_follower_notif=" + enable_follower_notif +
                ", enable_nearby_notif=" + enable_nearby_notif +
                ", enable_like_notif=" + enable_like_notif +
                ", enable_want_notif=" + enable_want_notif +
                ", enable_comment_notif=" + enable_comment_notif +
                ", enable_mention_notif=" + enable_mention_notif +
                ", enable_status_notif=" + enable_status_notif +
                ", resy_token='" + resy_token + '\'' +
                ", experiment1=" + experiment1 +
                ", image_url='" + image_url + '\'' +
                ", rank=" + rank +
                ", isRanked=" + isRanked +
                ", top_posts=" + top_posts +
                ", last_post=" + last_post +
                ", num_restaurant_posts=" + num_restaurant_posts +
                ", phone=" + phone +
                '}';
    }

    /**
     * Non-null only on instances built by Gson from a reply that carries a cc key.
     */
    public String getCc() {
        return cc;
    }

    public String getPhone_cc() {
        return phone_cc;
    }

    /**
     * Set only here or by Gson; neither constructor assigns phone_cc.
     */
    public void setPhone_cc(String phone_cc) {
        this.phone_cc = phone_cc;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public Post getLast_post() {
        return last_post;
    }

    public int getNum_restaurant_posts() {
        return num_restaurant_posts;
    }

    public int getId() {
        return id;
    }

    /**
     * Changing the id changes equality and the hash code, and updateMember requests whatever id
     * the shared member holds.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public boolean is_suggested() {
        return is_suggested;
    }

    public void setIs_suggested(boolean is_suggested) {
        this.is_suggested = is_suggested;
    }

    public int getNum_followers() {
        return num_followers;
    }

    public void setNum_followers(int num_followers) {
        this.num_followers = num_followers;
    }

    public int getNum_followees() {
        return num_followees;
    }

    public void setNum_followees(int num_followees) {
        this.num_followees = num_followees;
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

    public int getNum_restaurants() {
        return num_restaurants;
    }

    public void setNum_restaurants(int num_restaurants) {
        this.num_restaurants = num_restaurants;
    }

    public int getNum_lists() {
        return num_lists;
    }

    public void setNum_lists(int num_lists) {
        this.num_lists = num_lists;
    }

    public int getNum_published_lists() {
        return num_published_lists;
    }

    public void setNum_published_lists(int num_published_lists) {
        this.num_published_lists = num_published_lists;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public boolean isAlready_followed() {
        return already_followed;
    }

    public void setAlready_followed(boolean already_followed) {
        this.already_followed = already_followed;
    }

    public boolean is_staff() {
        return is_staff;
    }

    public void setIs_staff(boolean is_staff) {
        this.is_staff = is_staff;
    }

    public boolean isLocation_service() {
        return location_service;
    }

    public void setLocation_service(boolean location_service) {
        this.location_service = location_service;
    }

    public String getFacebook_id() {
        return facebook_id;
    }

    public void setFacebook_id(String facebook_id) {
        this.facebook_id = facebook_id;
    }

    public String getTwitter_id() {
        return twitter_id;
    }

    public void setTwitter_id(String twitter_id) {
        this.twitter_id = twitter_id;
    }

    public String getGoogle_id() {
        return google_id;
    }

    public void setGoogle_id(String google_id) {
        this.google_id = google_id;
    }

    public String getReferral_code() {
        return referral_code;
    }

    public void setReferral_code(String referral_code) {
        this.referral_code = referral_code;
    }

    public int getEnable_follower_notif() {
        return enable_follower_notif;
    }

    public void setEnable_follower_notif(int enable_follower_notif) {
        this.enable_follower_notif = enable_follower_notif;
    }

    public int getEnable_nearby_notif() {
        return enable_nearby_notif;
    }

    public void setEnable_nearby_notif(int enable_nearby_notif) {
        this.enable_nearby_notif = enable_nearby_notif;
    }

    public int getEnable_like_notif() {
        return enable_like_notif;
    }

    public void setEnable_like_notif(int enable_like_notif) {
        this.enable_like_notif = enable_like_notif;
    }

    public int getEnable_want_notif() {
        return enable_want_notif;
    }

    public void setEnable_want_notif(int enable_want_notif) {
        this.enable_want_notif = enable_want_notif;
    }

    public int getEnable_comment_notif() {
        return enable_comment_notif;
    }

    public void setEnable_comment_notif(int enable_comment_notif) {
        this.enable_comment_notif = enable_comment_notif;
    }

    public int getEnable_mention_notif() {
        return enable_mention_notif;
    }

    public void setEnable_mention_notif(int enable_mention_notif) {
        this.enable_mention_notif = enable_mention_notif;
    }

    public int getEnable_status_notif() {
        return enable_status_notif;
    }

    public void setEnable_status_notif(int enable_status_notif) {
        this.enable_status_notif = enable_status_notif;
    }

    public String getResy_token() {
        return resy_token;
    }

    public void setResy_token(String resy_token) {
        this.resy_token = resy_token;
    }

    public int getExperiment1() {
        return experiment1;
    }

    public void setExperiment1(int experiment1) {
        this.experiment1 = experiment1;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public boolean isRanked() {
        return isRanked;
    }

    public void setRanked(boolean ranked) {
        isRanked = ranked;
    }

    public boolean isIs_admin() {
        return is_admin;
    }

    public void setIs_admin(boolean is_admin) {
        this.is_admin = is_admin;
    }

    /**
     * Returns the live list, so edits through it change this Member's data; it is null on
     * instances built with the short constructor.
     */
    public ArrayList<Post> getTop_posts() {
        return top_posts;
    }

    public void setTop_posts(ArrayList<Post> top_posts) {
        this.top_posts = top_posts;
    }

    /**
     * May return null; updateMember checks for that before building a request.
     */
    public static Member getCurrentMember() {
        return member;
    }

    /**
     * Swaps the shared reference; passing null clears it, after which updateMember does nothing.
     */
    public static void updateCurrentMember(Member member) {
        Member.member = member;
    }

    public static MemberLocationStatus getMemberLocationStatus() {
        return memberLocationStatus;
    }

    /**
     * Returns null until updateMemberLocation has run.
     */
    public static City getMemberCity() {
        return memberCity;
    }

    /**
     * Does nothing when there is no shared member. Otherwise the request asks for the member by
     * id, passes details and already_followed as one comma-separated includes value, and goes
     * through the builder's sendCookie step.
     */
    public static void updateMember(Context context) {
        if (getCurrentMember() != null) {
            new WNDhttpRequest.Builder(context, "get_member", HttpMethod.GET)
                    .addParams("id", getCurrentMember().getId())
                    .addParams("includes", "details,already_followed")
                    .sendCookie()
                    .build(new OnServerResponseListener() {
                        @Override
                        public void onSuccess(JSONObject response, Handler handler) {
                            // The whole reply becomes a new Member rather than being merged in, so
                            // any field missing from the reply reads 0, false or null afterwards;
                            // response.toString() is passed because Gson parses text, not org.json
                            // objects.
                            Member.updateCurrentMember(new Gson().fromJson(response.toString(), Member.class));
                            // Broadcast after the swap so that a receiver calling getCurrentMember
                            // sees the new object; reversing these two lines would hand receivers
                            // stale data.
                            context.sendBroadcast(new Intent("update_member"));
                        }

                        @Override
                        public void onFailure(JSONObject response) {
                            // On failure the shared member is left unchanged and only a debug log
                            // is written.
                            Log.d("TAG", "updateMember onFailure: " + response);
                        }
                    });
        }

    }

    /**
     * city must be non-null: it is stored first, and then the log line calls getName and getId on
     * it, which would throw for null.
     */
    public static void updateMemberLocation(City city) {
        Member.memberCity = city;
        Log.d("TAG", "wnd city saved! :" + city.getName() + ", " + city.getId());
    }

    /**
     * Any value, including null, is stored as given; no transition between statuses is checked.
     */
    public static void setMemberLocationStatus(MemberLocationStatus memberLocationStatus) {
        Member.memberLocationStatus = memberLocationStatus;
    }

}
