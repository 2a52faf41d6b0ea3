/*
 * Stores segment documents in a Couchbase Lite database and exposes them to JavaScript over the
 * React Native bridge. Each @ReactMethod converts the bridge arguments and calls the matching
 * underscore method, then resolves the promise with its result or rejects it on a
 * CouchbaseLiteException. Writes tag each new document with its jobPartUid, and every read filters
 * on that field, so segments of different job parts share one database without mixing.
 * _getSegmentsById and _getSegmentsByPosition build an IN filter and hand it to _getSegments,
 * which returns rows keyed by their id.
 */
package com.sellarel.android.dbmodule;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.DataSource;
import com.couchbase.lite.Database;
import com.couchbase.lite.Dictionary;
import com.couchbase.lite.Document;
import com.couchbase.lite.Expression;
import com.couchbase.lite.MutableDocument;
import com.couchbase.lite.Ordering;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryBuilder;
import com.couchbase.lite.Result;
import com.couchbase.lite.ResultSet;
import com.couchbase.lite.SelectResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.sellarel.android.utils.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.couchbase.lite.Expression.intValue;
import static com.couchbase.lite.Expression.property;
import static com.couchbase.lite.Expression.string;

public class DBModule extends ReactContextBaseJavaModule {

    /**
     * The one database handle, fetched from the shared DatabaseManager in the constructor and used
     * by every query and save below.
     */
    private Database database;
    public static final String DOC_ID = "id";
    public static final String JOB_PART_UID_LABEL = "jobPartUid";
    public static final String SOURCE_PROPERTY_NAME = "sourceText";
    public static final String TARGET_PROPERTY_NAME = "targetText";
    public static final String CONFIRMED_PROPERTY_NAME = "confirmed";
    public static final String POSITION = "position";

    public DBModule(ReactApplicationContext context) {
        super(context);
        DatabaseManager databaseManager = DatabaseManager.getSharedInstance(context.getApplicationContext());
        database = databaseManager.getDatabase();
    }

    @Override
    public String getName() {
        return "DBModule";
    }

    @ReactMethod
    public void persistSegments(String jobPartUid, ReadableArray segments, Promise promise) {
        try {
            _persistSegments(jobPartUid, segments.toArrayList());
            promise.resolve(true);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Saves each segment as a new document whose id is the segment's id value converted with
     * toString, holding all of its fields plus jobPartUid. An item that is not a HashMap, or has
     * no id, throws and stops the loop. A failing save stops it too, and the segments saved before
     * it stay saved.
     */
    public void _persistSegments(String jobPartUid, ArrayList<Object> segmentsArray) throws CouchbaseLiteException {
        for (Object item : segmentsArray) {
            HashMap<String, Object> segmentMap = (HashMap<String, Object>) item;
            MutableDocument mutableDoc = new MutableDocument(segmentMap.get(DOC_ID).toString(), segmentMap);
            // This runs after the map is copied in, so the caller's jobPartUid replaces any
            // jobPartUid field inside the segment.
            mutableDoc.setString(JOB_PART_UID_LABEL, jobPartUid);
            database.save(mutableDoc);
        }
    }

    @ReactMethod
    public void updateSegments(String jobPartUid, ReadableArray segments, Promise promise) {
        try {
            _updateSegments(jobPartUid, segments.toArrayList());
            promise.resolve(true);
        } catch (CouchbaseLiteException e) {
            EventLogger.e("updateSegments", e);
            promise.reject(e);
        }
    }

    public void _updateSegments(String jobPartUid, List<Object> segmentsArray) throws CouchbaseLiteException {
        for (Object item : segmentsArray) {
            HashMap<String, Object> segmentMap = (HashMap<String, Object>) item;
            Document doc = database.getDocument(segmentMap.get(DOC_ID).toString());
            if (doc != null) {
                MutableDocument mutableDoc = doc.toMutable();
                Map<String, Object> newProperties = doc.toMap();
                // Starts from the stored properties and lays the incoming ones over them, so
                // fields left out of the update keep their stored values: stored {sourceText:"a",
                // confirmed:false} updated with {confirmed:true} gives {sourceText:"a",
                // confirmed:true}. Ids with no stored document are skipped.
                newProperties.putAll(segmentMap);
                mutableDoc.setData(newProperties);
                database.save(mutableDoc);
            }
        }

    }

    @ReactMethod
    public void getPersistedSegments(String jobPartUid, ReadableMap options, Promise promise) {
        try {
            WritableArray result = _getPersistedSegments(jobPartUid, options);
            promise.resolve(result);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    /**
     * Returns one page of a job part's segments. limit and offset come from options. queryString
     * is optional, and an absent or empty one adds no text filter.
     */
    public WritableArray _getPersistedSegments(String jobPartUid, ReadableMap options) throws CouchbaseLiteException {
        int limit = options.getInt("limit");
        int offset = options.getInt("offset");
        String queryString = options.hasKey("queryString") ? options.getString("queryString") : "";

        Expression where = property(JOB_PART_UID_LABEL).equalTo(string(jobPartUid));
        if (!queryString.equals("")) {
            // The search is lowercased and wrapped in wildcards, so "Cat" becomes "%cat%" and is
            // matched against both sourceText and targetText.
            String like = "%" + queryString.toLowerCase() + "%";
            where = where.and(property(SOURCE_PROPERTY_NAME).like(string(like)).or(property(TARGET_PROPERTY_NAME).like(string(like))));
        }

        // Rows are sorted by position before limit and offset apply, so limit 50 with offset 100
        // returns the 101st to 150th matching segments by position.
        Query query = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database))
                .where(where)
                .orderBy(Ordering.property(POSITION).ascending())
                .limit(Expression.intValue(limit), Expression.intValue(offset));

        ResultSet rs = query.execute();

        WritableArray segments = Arguments.createArray();

        for (Result result : rs) {
            // SelectResult.all() nests each row's properties under the database name, so they are
            // read back through DatabaseManager.DATABASE_NAME.
            Dictionary row = result.getDictionary(DatabaseManager.DATABASE_NAME);
            Map<String, Object> map = row.toMap();
            WritableMap segment = Arguments.makeNativeMap(map);
            segments.pushMap(segment);
        }

        return segments;
    }

    @ReactMethod
    public void getSegmentsById(String jobPartUid, ReadableArray ids, Promise promise) {
        try {
            WritableMap result = _getSegmentsById(jobPartUid, ids);
            promise.resolve(result);
        } catch (CouchbaseLiteException e) {
            EventLogger.e("getSegmentsById", e);
            promise.reject(e);
        }
    }

    /**
     * Filters on the id property stored inside each document. _persistSegments also derives the
     * document id from that same value.
     */
    public WritableMap _getSegmentsById(String jobPartUid, ReadableArray ids) throws CouchbaseLiteException {
        Expression[] expressions = new Expression[ids.size()];
        for (int i = 0; i < expressions.length; i++) {
            expressions[i] = string(ids.getString(i));
        }
        Expression where = property(DOC_ID).in(expressions);

        return _getSegments(jobPartUid, where);
    }

    @ReactMethod
    public void getSegmentsByPosition(String jobPartUid, ReadableArray positions, Promise promise) {
        try {
            WritableMap result = _getSegmentsByPosition(jobPartUid, positions);
            promise.resolve(result);
        } catch (CouchbaseLiteException e) {
            EventLogger.e("getSegmentsByPosition", e);
            promise.reject(e);
        }
    }

    /**
     * Works like _getSegmentsById but compares the position property with integers: positions [3,
     * 7] select the job part's segments at positions 3 and 7.
     */
    public WritableMap _getSegmentsByPosition(String jobPartUid, ReadableArray positions) throws CouchbaseLiteException {
        Expression[] expressions = new Expression[positions.size()];

        for (int i = 0; i < expressions.length; i++) {
            expressions[i] = intValue(positions.getInt(i));
        }
        Expression where = property(POSITION).in(expressions);

        return _getSegments(jobPartUid, where);
    }

    /**
     * The filter is ANDed with the jobPartUid match, and the query has no ordering or limit. The
     * result maps each row's id string to its fields, so rows that share an id overwrite each
     * other and the last one returned is kept.
     */
    public WritableMap _getSegments(String jobPartUid, Expression filter) throws CouchbaseLiteException {
        Expression where = Expression.property(JOB_PART_UID_LABEL).equalTo(Expression.string(jobPartUid)).and(filter);
        Query query = QueryBuilder.select(SelectResult.all())
                .from(DataSource.database(database)).where(where);

        ResultSet rs = query.execute();

        WritableMap segments = Arguments.createMap();

        for (Result result : rs) {
            Dictionary row = result.getDictionary(DatabaseManager.DATABASE_NAME);
            Map<String, Object> map = row.toMap();
            WritableNativeMap segment = Arguments.makeNativeMap(map);
            segments.putMap(row.getString(DOC_ID), segment);
        }
        return segments;
    }
}
