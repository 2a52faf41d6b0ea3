package com.couchbase.lite;

/**
 * Part of a small replacement of Couchbase Lite (not served here): the database a query reads.
 */
public final class DataSource {
    final Database database;

    private DataSource(Database database) {
        this.database = database;
    }

    public static DataSource database(Database database) {
        return new DataSource(database);
    }
}
