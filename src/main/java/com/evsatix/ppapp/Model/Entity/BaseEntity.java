/*
 * Base for stored entities that tracks the row's _id and uses UNSAVED_ID, which is Long.MAX_VALUE,
 * to mean not yet stored. getContentValues leaves _id out while the entity is unsaved so the
 * database assigns one, and setDataFromCursor reads the id back from a row.
 */
package com.evsatix.ppapp.Model.Entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

public class BaseEntity {

    public static final long UNSAVED_ID = Long.MAX_VALUE;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BaseEntity() {
        setId(UNSAVED_ID);
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        if (getId() != UNSAVED_ID) {
            values.put(BaseColumns._ID, getId());
        }

        return values;
    }

    public void setDataFromCursor(Cursor cursor) {
        int idColumnId = cursor.getColumnIndex(BaseColumns._ID);
        setId(cursor.getLong(idColumnId));
    }
}
