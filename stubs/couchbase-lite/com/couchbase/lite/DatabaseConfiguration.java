package com.couchbase.lite;

import android.content.Context;

/**
 * Part of a small replacement of Couchbase Lite (not served here): databases are kept under the
 * app's files directory.
 */
public final class DatabaseConfiguration {
    private final String directory;

    public DatabaseConfiguration(Context context) {
        directory = context.getFilesDir().getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }
}
