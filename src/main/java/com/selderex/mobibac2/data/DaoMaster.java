/*
 * Ties the greenDAO DAOs of both tables to one SQLite database. Static methods create or drop both
 * tables together, and DevOpenHelper calls them when the file is new or its version differs. A
 * DaoMaster wraps the opened database and registers both DAO classes, and every session it opens
 * clones their configurations. The database given to the constructor must already hold the tables.
 */
package com.selderex.mobibac2.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of the DAOs: creates the tables content_progress and users_test and opens sessions on
 * them.
 */
public class DaoMaster extends AbstractDaoMaster {
    /** Raising this drops and recreates every table through DevOpenHelper. */
    public static final int SCHEMA_VERSION = 1;

    /** Creates the tables (and their indexes) of both DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ContentProgressDao.createTable(db, ifNotExists);
        UsersTestDao.createTable(db, ifNotExists);
    }

    /** Drops the tables of both DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ContentProgressDao.dropTable(db, ifExists);
        UsersTestDao.dropTable(db, ifExists);
    }

    /**
     * Opens the database at SCHEMA_VERSION and creates the tables in a new database. On a schema
     * version change, drops every table and creates them again, so stored progress and scores are
     * lost.
     */
    public static class DevOpenHelper extends SQLiteOpenHelper {

        public DevOpenHelper(Context context, String name, CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only on a new file with no tables, so creating without IF NOT EXISTS is enough.
            createAllTables(db, false);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // IF EXISTS keeps the drop from failing when a table is missing. Any version change,
            // downgrade included, goes through this path.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // DaoSession clones the config of both DAOs, so both must be registered.
        registerDaoClass(ContentProgressDao.class);
        registerDaoClass(UsersTestDao.class);
    }

    @Override
    public DaoSession newSession() {
        // With the Session identity scope, a session keeps one entity object per key for its
        // lifetime.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

}
