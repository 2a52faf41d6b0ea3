/*
 * Keeps one process-wide handle on a Couchbase Lite database, opened by the first caller of
 * getSharedInstance and handed to every later caller.
 */
package com.sellarel.android.dbmodule;

import android.content.Context;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseConfiguration;
import com.sellarel.android.utils.EventLogger;

/**
 * Opens the segment database once per process. DBModule reads each query row under its name.
 */
public class DatabaseManager {
    public static final String DATABASE_NAME = "msrcEditor";

    private static DatabaseManager instance;
    private Database database;

    private DatabaseManager(Context context) {
        // If opening fails the error is only logged, so database stays null and getDatabase
        // returns null.
        try {
            database = new Database(DATABASE_NAME, new DatabaseConfiguration(context));
        } catch (CouchbaseLiteException e) {
            EventLogger.e("DatabaseManager", e);
        }
    }

    /**
     * Synchronized so two threads can't each open the database; the context of any later call is
     * ignored.
     */
    public static synchronized DatabaseManager getSharedInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public Database getDatabase() {
        return database;
    }
}
