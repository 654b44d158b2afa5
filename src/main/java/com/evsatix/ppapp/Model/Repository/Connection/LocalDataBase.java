/*
 * Opens the app's database file in the app's internal files directory at schema version 6. It
 * reuses DataBase's create, upgrade and open logic unchanged.
 */
package com.evsatix.ppapp.Model.Repository.Connection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LocalDataBase extends DataBase {
    private static final String DATABASE_NAME = "socialppapp.db";
    private static final int DATABASE_VERSION = 6;

    public LocalDataBase(Context context) {
        // Raising DATABASE_VERSION triggers onUpgrade, which drops every stored row.
        this(context, context.getFilesDir().getPath() + "/" + DATABASE_NAME, DATABASE_VERSION);
    }

    public LocalDataBase(Context context, String name, int version) {
        super(context, name, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
    }


}
