/*
 * Stores the app's recent-search history in the SQLite database from DBOpenHelper, one table each
 * for locations, places, dishes, people and lists. Each save, get and delete method opens the
 * database, runs a single insert, delete-all or select-all, and then calls close, which sets the
 * db field back to null. Reads turn each cursor row into an inner model object whose fields are
 * copied from the row's columns by name. One shared instance holds the helper, which is created on
 * first use and then reused.
 */
package com.elmenia.util.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DataSource {
    private Context context;
    private DBOpenHelper helper;
    private SQLiteDatabase db;
    private static DataSource instance;

    private DataSource(Context context) {
        this.context = context;
    }

    /**
     * Builds the single instance lazily. Later calls return it and ignore their context argument,
     * so the first context given is used for every database open.
     */
    public static DataSource getInstance(Context context) {
        if (instance == null) {
            instance = new DataSource(context);
        }
        return instance;
    }

    /**
     * Creates the helper on first call and keeps it. Each call replaces db with a readable or
     * writable handle, and every caller pairs it with close() so no handle stays open between
     * operations.
     */
    private void open(boolean readOnly) {
        if (helper == null) {
            helper = new DBOpenHelper(context);
        }

        if (readOnly) {
            db = helper.getReadableDatabase();
        } else {
            db = helper.getWritableDatabase();
        }
    }

    /**
     * Closes the handle only if it is open, and clears the field either way so the next open
     * starts fresh.
     */
    private void close() {
        if (db != null && db.isOpen()) {
            db.close();
        }
        db = null;
    }

    /**
     * Adds new location to Database.
     * @param location The name of the location.
     * @param placeId Google place id.
     */
    public void addNewLocation(String location, String placeId) {
        open(false);
        ContentValues cv = new ContentValues();
        cv.put(DBOpenHelper.LocationHistoryTable.COL_NAME, location);
        cv.put(DBOpenHelper.LocationHistoryTable.COL_ID, placeId);

        // SQLiteDatabase.insert reports a failed insert, such as a repeated google_place_id, by
        // returning -1, which is ignored here. Saving the same place id twice therefore leaves
        // only the first row.
        try {
            db.insert(DBOpenHelper.LocationHistoryTable.TABLE_NAME, null, cv);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();

        }
        // Reached whether or not an exception was thrown, because the catch only logs it.
        close();
    }

    /**
     * Retrieves the location history (recently searched).
     */
    public java.util.List<Location> getLocationHistory() {
        java.util.List<Location> locations = new ArrayList<Location>();
        open(true);
        // With all null arguments the query returns every column of every row, with no ORDER BY,
        // so getColumnIndex in the model constructor finds both columns.
        Cursor c = db.query(DBOpenHelper.LocationHistoryTable.TABLE_NAME, null, null, null, null, null, null);
        // moveToFirst is false on an empty table, which leaves the returned list empty rather than
        // null.
        if (c != null && c.moveToFirst()) {
            do {
                // Location is an inner class, so each one is created through this DataSource
                // instance.
                locations.add(new Location(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        close();
        return locations;
    }

    /**
     *  Deleting all location history
     */
    public void deleteLocationHistory() {
        open(false);
        // A null where clause deletes every row in the table.
        db.delete(DBOpenHelper.LocationHistoryTable.TABLE_NAME, null, null);
        close();
    }

    /**
     * Stores one dish search. The id goes into an INTEGER UNIQUE column, so a repeated id is not
     * added a second time.
     */
    public void saveDish(String dish_name, int id) {
        open(false);
        ContentValues cv = new ContentValues();
        cv.put(DBOpenHelper.DishSearchHistory.COL_NAME, dish_name);
        cv.put(DBOpenHelper.DishSearchHistory.COL_ID, id);

        try {
            db.insert(DBOpenHelper.DishSearchHistory.TABLE_NAME, null, cv);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();

        }
        close();
    }

    /**
     * Follows the same flow as saveDish against the place table: insert, log anything thrown, then
     * close.
     */
    public void savePlace(String place_name, int id) {
        open(false);
        ContentValues cv = new ContentValues();
        cv.put(DBOpenHelper.PlaceHistoryTable.COL_NAME, place_name);
        cv.put(DBOpenHelper.PlaceHistoryTable.COL_ID, id);

        try {
            db.insert(DBOpenHelper.PlaceHistoryTable.TABLE_NAME, null, cv);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();

        }
        close();
    }

    public void deletePlacesHistory() {
        open(false);
        db.delete(DBOpenHelper.PlaceHistoryTable.TABLE_NAME, null, null);
        close();
    }

    /**
     * Returns one Place per stored row, or an empty list when there are none. The cursor is closed
     * before the database.
     */
    public java.util.List<Place> getPlacesHistory() {
        java.util.List<Place> places = new ArrayList<Place>();
        open(true);
        Cursor c = db.query(DBOpenHelper.PlaceHistoryTable.TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                places.add(new Place(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        close();
        return places;
    }

    /**
     * Reads every dish row through the same open, query, iterate and close sequence as the other
     * history getters.
     */
    public java.util.List<Dish> getDishedHistory() {
        java.util.List<Dish> dishes = new ArrayList<Dish>();
        open(true);
        Cursor c = db.query(DBOpenHelper.DishSearchHistory.TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                dishes.add(new Dish(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        close();
        return dishes;
    }

    public void deleteDishesHistory() {
        open(false);
        db.delete(DBOpenHelper.DishSearchHistory.TABLE_NAME, null, null);
        close();
    }

    public void deletePeopleHistory() {
        open(false);
        db.delete(DBOpenHelper.PeopleSearchHistory.TABLE_NAME, null, null);
        close();
    }

    /**
     * Each Member copies its name and id out of the cursor when it is built, so the list stays
     * usable after the cursor and database close.
     */
    public java.util.List<Member> getPeopleHistory() {
        java.util.List<Member> members = new ArrayList<Member>();
        open(true);
        Cursor c = db.query(DBOpenHelper.PeopleSearchHistory.TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                members.add(new Member(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        close();
        return members;
    }

    /**
     * Stores one people search under its id. The catch logs any exception, and close still runs
     * afterwards.
     */
    public void saveMember(String name, int id) {
        open(false);
        ContentValues cv = new ContentValues();
        cv.put(DBOpenHelper.PeopleSearchHistory.COL_NAME, name);
        cv.put(DBOpenHelper.PeopleSearchHistory.COL_ID, id);

        try {
            db.insert(DBOpenHelper.PeopleSearchHistory.TABLE_NAME, null, cv);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();

        }
        close();
    }

    public void deleteListsHistory() {
        open(false);
        db.delete(DBOpenHelper.ListSearchHistory.TABLE_NAME, null, null);
        close();
    }

    /**
     * java.util.List is written in full because the inner List model class hides the simple name
     * inside DataSource. The element type here is that model class.
     */
    public java.util.List<List> getListsHistory() {
        java.util.List<List> lists = new ArrayList<>();
        open(true);
        Cursor c = db.query(DBOpenHelper.ListSearchHistory.TABLE_NAME, null, null, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            do {
                lists.add(new List(c));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        close();
        return lists;
    }

    /**
     * Inserts one list search into lists_history. A duplicate id leaves the row already stored in
     * place.
     */
    public void saveList(String name, int id) {
        open(false);
        ContentValues cv = new ContentValues();
        cv.put(DBOpenHelper.ListSearchHistory.COL_NAME, name);
        cv.put(DBOpenHelper.ListSearchHistory.COL_ID, id);

        try {
            db.insert(DBOpenHelper.ListSearchHistory.TABLE_NAME, null, cv);
        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();

        }
        close();
    }

    /**
     * Model of Location
     */
    public class Location {
        /**
         * Both fields are read as strings, matching the TEXT columns of the location table.
         */
        private String name, googlePlaceId;

        public String getName() {
            return name;
        }

        public String getID() { return googlePlaceId; }

        /**
         * Reads the cursor's current row by column name, so the cursor must already be positioned
         * on a row.
         */
        public Location(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex(DBOpenHelper.LocationHistoryTable.COL_NAME));
            googlePlaceId = cursor.getString(cursor.getColumnIndex(DBOpenHelper.LocationHistoryTable.COL_ID));
        }
    }

    /**
     * Model of Place
     */
    public class Place {
        private String name;
        private int id;

        public Place(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex(DBOpenHelper.PlaceHistoryTable.COL_NAME));
            id = cursor.getInt(cursor.getColumnIndex(DBOpenHelper.PlaceHistoryTable.COL_ID));
        }

        public String getName() {
            return name;
        }

        public int getId() { return id; }
    }

    /**
     * Model of Dish
     */
    public class Dish {
        private String name;
        private int id;

        /**
         * Copies the current row's dish name and integer id, looked up by column name.
         */
        public Dish(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex(DBOpenHelper.DishSearchHistory.COL_NAME));
            id = cursor.getInt(cursor.getColumnIndex(DBOpenHelper.DishSearchHistory.COL_ID));
        }

        public String getName() {
            return name;
        }

        public int getId() { return id; }
    }

    /**
     * Model of Member
     */
    public class Member {
        private String name;
        private int id;

        public Member(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex(DBOpenHelper.PeopleSearchHistory.COL_NAME));
            id = cursor.getInt(cursor.getColumnIndex(DBOpenHelper.PeopleSearchHistory.COL_ID));
        }

        public String getName() {
            return name;
        }

        public int getId() { return id; }
    }

    /**
     * Model of List
     */
    public class List {
        private String name;
        private int id;

        /**
         * Copies name and id from the current row. The object has no setters, so these values stay
         * fixed.
         */
        public List(Cursor cursor) {
            name = cursor.getString(cursor.getColumnIndex(DBOpenHelper.ListSearchHistory.COL_NAME));
            id = cursor.getInt(cursor.getColumnIndex(DBOpenHelper.ListSearchHistory.COL_ID));
        }

        public String getName() {
            return name;
        }

        public int getId() { return id; }
    }
}
