/*
 * Gives each entity repository shared SQLite access. Subclasses name a table, and this class
 * saves, deletes and queries rows of that table, turning each row into a new instance of the
 * entity class. Writes run in a transaction, report success as a boolean instead of throwing, and
 * close the database they opened. Reads go through the four-argument findAllBy, which the shorter
 * overloads and findOneBy call with nulls or a limit of "1". Reads return null rather than an
 * empty list when no row matches.
 */
package com.evsatix.ppapp.Model.Repository;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.evsatix.ppapp.Model.Entity.BaseEntity;
import com.evsatix.ppapp.Model.Repository.Connection.DataBase;
import com.evsatix.ppapp.Model.Repository.Connection.LocalDataBase;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRepository<T extends BaseEntity> {

    protected DataBase dataBase;
    /**
     * Must have a public no-argument constructor, since buildEntity creates each row's object with
     * newInstance().
     */
    private final Class<T> entityClass;

    public BaseRepository(Context context, Class<T> entityClass) {
        this(new LocalDataBase(context), entityClass);
    }

    public BaseRepository(DataBase dataBase, Class<T> entityClass) {
        this.dataBase = dataBase;
        this.entityClass = entityClass;
    }

    protected abstract String getTable();

    public boolean save(T entity) {
        boolean result = false;

        SQLiteDatabase db = this.dataBase.getWritableDatabase();
        db.beginTransaction();

        try {

            // UNSAVED_ID marks an entity that was never inserted; the new row id is written back,
            // so saving the same object again updates that row instead of inserting another.
            if (entity.getId() == BaseEntity.UNSAVED_ID) {
                long newId = db.insert(this.getTable(), null, entity.getContentValues());
                entity.setId(newId);
            } else {
                db.update(this.getTable(), entity.getContentValues(), "_id = " + entity.getId(), null);
            }

            // Marking success before endTransaction commits the write; an exception skips this, so
            // endTransaction rolls back and false is returned.
            db.setTransactionSuccessful();
            result = true;

        } catch (Exception ex) {
            result = false;
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    public boolean delete(T entity) {
        boolean result = false;

        // An entity that was never saved has no row, so no database is opened and false is
        // returned.
        if (entity.getId() == BaseEntity.UNSAVED_ID) {
            return result;
        }

        SQLiteDatabase db = this.dataBase.getWritableDatabase();
        db.beginTransaction();

        try {

            db.delete(this.getTable(), "_id = " + entity.getId(), null);

            db.setTransactionSuccessful();
            result = true;

        } catch (Exception e) {
            result = false;
        } finally {
            db.endTransaction();
            db.close();
        }

        return result;
    }

    public List<T> findAll() {
        return this.findAllBy(null, null, null, null);
    }

    public List<T> findAllBy(String where, String[] parameters) {
        return this.findAllBy(where, parameters, null, null);
    }

    public List<T> findAllBy(String where, String[] parameters, String limit) {
        return this.findAllBy(where, parameters, limit, null);
    }

    public List<T> findAllBy(String where, String[] parameters, String limit, String order) {
        SQLiteDatabase db = this.dataBase.getReadableDatabase();
        // A null column list selects every column; the cursor is closed later in buildEntityList.
        Cursor cursor = db.query(this.getTable(), null, where, parameters, null, null, order, limit);
        return this.buildEntityList(cursor);
    }

    public T findOneById(long id) {
        String[] parameters = new String[]{String.valueOf(id)};
        return this.findOneBy("_id = ?", parameters);
    }

    public T findOneBy(String where, String[] parameters) {
        // Limit "1" asks SQLite for at most one row, so with several matches whichever row SQLite
        // returns first is used.
        List<T> entityList = this.findAllBy(where, parameters, "1");
        return entityList != null && entityList.size() != 0 ? entityList.get(0) : null;
    }

    // Returns null when the cursor holds no rows
    protected List<T> buildEntityList(Cursor cursor) {
        List<T> entityList = null;

        // On a fresh cursor the first moveToNext moves to the first row, so the do-while reads
        // each row once; the cursor is closed whether or not rows were found.
        if (cursor != null && cursor.moveToNext()) {
            entityList = new ArrayList<>();
            do {
                T entity = this.buildEntity(cursor);
                entityList.add(entity);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return entityList;
    }

    protected T buildEntity(Cursor cursor) {
        T entity = null;

        try {
            // If instantiation fails, the stack trace is printed and a null entry is added to the
            // list while reading continues.
            entity = this.entityClass.newInstance();
            entity.setDataFromCursor(cursor);
        } catch (InstantiationException ie) {
            ie.printStackTrace();
            entity = null;
        } catch (IllegalAccessException ae) {
            ae.printStackTrace();
            entity = null;
        }

        return entity;
    }
}
