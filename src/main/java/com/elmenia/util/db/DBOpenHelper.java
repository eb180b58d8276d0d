/*
 * Defines and creates the app's SQLite schema: five history tables, each with a TEXT name column
 * and a UNIQUE id column, all created together when the database file is first made. Each nested
 * class holds its table's public table and column names, which DataSource uses to build its
 * queries. It also holds a private CREATE statement that only onCreate reads.
 */
package com.elmenia.util.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for databases stored at an older version.
     * onCreate runs only when no database exists yet.
     */
    private static final int DB_VERSION = 1;
    private static final String DB_NAME = "database";

    public DBOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // These five statements run once, for a new database file only, so a table listed here
        // reaches an existing database only through a version change.
        db.execSQL(LocationHistoryTable.CREATE_STATEMENT);
        db.execSQL(PlaceHistoryTable.CREATE_STATEMENT);
        db.execSQL(DishSearchHistory.CREATE_STATEMENT);
        db.execSQL(PeopleSearchHistory.CREATE_STATEMENT);
        db.execSQL(ListSearchHistory.CREATE_STATEMENT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {

    }

    /**
     * Location table
     */
    public static class LocationHistoryTable {
        public static final String TABLE_NAME = "location";
        public static final String COL_NAME = "location_name";
        public static final String COL_ID = "google_place_id";

        /**
         * The place id is stored as TEXT, unlike the INTEGER ids of the other four tables. UNIQUE
         * makes a second insert with the same id fail, though SQLite still allows several rows
         * whose id is null.
         */
        private static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
                + " (" + COL_NAME + " TEXT, " + COL_ID + " TEXT UNIQUE)";
    }

    /**
     * Place table
     */
    public static class PlaceHistoryTable {
        public static final String TABLE_NAME = "place_search_history";
        public static final String COL_NAME = "place_name";
        public static final String COL_ID = "id";

        /**
         * The dish, people and list tables share this layout: a TEXT name plus an INTEGER UNIQUE
         * id.
         */
        private static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
                + " (" + COL_NAME + " TEXT, " + COL_ID + " INTEGER UNIQUE)";
    }

    /**
     * Dish table
     */
    public static class DishSearchHistory {
        public static final String TABLE_NAME = "search_history";
        public static final String COL_NAME = "dish_name";
        public static final String COL_ID = "id";

        private static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
                + " (" + COL_NAME + " TEXT, " + COL_ID + " INTEGER UNIQUE)";
    }

    /**
     * Member table
     */
    public static class PeopleSearchHistory {
        public static final String TABLE_NAME = "people_history";
        public static final String COL_NAME = "people_name";
        public static final String COL_ID = "id";

        private static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
                + " (" + COL_NAME + " TEXT, " + COL_ID + " INTEGER UNIQUE)";
    }

    /**
     * List table
     */
    public static class ListSearchHistory {
        public static final String TABLE_NAME = "lists_history";
        public static final String COL_NAME = "list_name";
        public static final String COL_ID = "id";

        private static final String CREATE_STATEMENT = "CREATE TABLE " + TABLE_NAME
                + " (" + COL_NAME + " TEXT, " + COL_ID + " INTEGER UNIQUE)";
    }
}
