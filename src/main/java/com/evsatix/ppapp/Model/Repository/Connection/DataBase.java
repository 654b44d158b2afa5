/*
 * Creates and upgrades the app's SQLite schema of two tables, user and action, through
 * SQLiteOpenHelper callbacks. Android calls onCreate on the first open and onUpgrade when the
 * version passed to the constructor is higher than the stored one, and both paths build the schema
 * through createTables. onOpen then turns foreign-key enforcement on for writable connections.
 */
package com.evsatix.ppapp.Model.Repository.Connection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataBase extends SQLiteOpenHelper {
    private static final String SQL_NAME = "ppapp.sql";
    private Context context;

    /**
     * Passing null as the cursor factory makes the helper use its default cursors, and name may be
     * a full file path, which is what LocalDataBase passes.
     */
    public DataBase(Context context, String name, int version) {
        super(context, name, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops both tables with all their rows and recreates them empty, whatever the
        // old and new version numbers are.
        db.execSQL("DROP TABLE IF EXISTS user");
        db.execSQL("DROP TABLE IF EXISTS action");
        createTables(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        // SQLite keeps foreign-key enforcement per connection, so it has to be set again each time
        // a database is opened.
        if(!db.isReadOnly()) {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Because every statement uses IF NOT EXISTS, calling this on an existing schema leaves its
     * tables and rows as they are. Enforcement is off while the tables are created and is switched
     * back on at the end.
     */
    public void createTables(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=OFF;");
        //Create tables
        db.execSQL("CREATE TABLE IF NOT EXISTS user" +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ralrinex_id TEXT, " +
                "name TEXT NOT NULL, " +
                "phone TEXT," +
                "state TEXT," +
                "is_sympathizer INTEGER NOT NULL," +
                "is_affiliated INTEGER NOT NULL," +
                "affiliated_number TEXT," +
                "twitter_id TEXT," +
                "twitter_oauth_token TEXT," +
                "twitter_oauth_secret TEXT," +
                "session_token TEXT, " +
                "internal_token2 TEXT, " +
                "profile_image TEXT, " +
                "validated INTEGER NOT NULL, " +
                "twitter_screenName TEXT" +
                ");");

        db.execSQL("CREATE TABLE IF NOT EXISTS action" +
                " (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "action_id TEXT," +
                "campaign_id TEXT," +
                "campaign_name TEXT," +
                "type INTEGER NOT NULL," +
                "data_id INTEGER NOT NULL," +
                "data_content TEXT NOT NULL," +
                "data_screen_name TEXT NOT NULL," +
                "expiration_date TIMESTAMP NOT NULL," +
                "status INTEGER NOT NULL, " +
                "received_date INTEGER" +
                ");");

        db.execSQL("PRAGMA foreign_keys=ON;");

    }



}
