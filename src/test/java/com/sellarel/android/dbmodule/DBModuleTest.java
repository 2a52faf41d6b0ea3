/*
 * Tests DBModule against a real segment database: segments are written for job parts, then read
 * back by id, by position, or in position-ordered pages with an optional case-insensitive text
 * filter. Each test starts from two job parts, one of four segments and one of one, and reads
 * results from the promise it passes in.
 */
package com.sellarel.android.dbmodule;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.sellarel.android.JsPromise;
import com.sellarel.android.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DBModuleTest {
    private DBModule db;

    @Before
    public void setUp() throws Exception {
        db = new ReactHost().module("DBModule");
        // Inserted as s3, s1, s2, s4, so page order can only come from position, not from
        // insertion order.
        persist("part-1",
                segment("s3", 3, "Third source", "Treti cil"),
                segment("s1", 1, "First source", "Prvni CIL"),
                segment("s2", 2, "Second source", "Druhy"),
                segment("s4", 4, "Fourth", "Ctvrty cil"));
        // Its texts match both filters used below, so the filter tests also prove a query keeps to
        // one job part.
        persist("part-2", segment("t1", 1, "Other first source", "Jiny cil"));
    }

    private static Map<String, Object> segment(String id, int position, String source, String target) {
        Map<String, Object> segment = new HashMap<>();
        segment.put("id", id);
        segment.put("position", position);
        segment.put("sourceText", source);
        segment.put("targetText", target);
        segment.put("confirmed", false);
        // This value is never the stored one; persistSegments writes the job part from its
        // argument, as the first test checks.
        segment.put("jobPartUid", "ignored");
        return segment;
    }

    @SafeVarargs
    private final void persist(String jobPartUid, Map<String, Object>... segments) {
        JsPromise result = new JsPromise();
        db.persistSegments(jobPartUid, Arguments.makeNativeArray(Arrays.asList(segments)), result.promise);
        assertEquals(true, result.value);
    }

    private List<String> page(String jobPartUid, int limit, int offset, String queryString) {
        Map<String, Object> options = new HashMap<>();
        options.put("limit", limit);
        options.put("offset", offset);
        // Left out, not sent as null, when there is no filter.
        if (queryString != null) {
            options.put("queryString", queryString);
        }
        JsPromise result = new JsPromise();
        db.getPersistedSegments(jobPartUid, Arguments.makeNativeMap(options), result.promise);
        ReadableArray segments = (ReadableArray) result.value;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            ids.add(segments.getMap(i).getString("id"));
        }
        return ids;
    }

    @Test
    public void persistSegmentsStoresEachUnderItsIdWithTheJobPartFromTheArgument() {
        // Writing s1 again under part-2 replaces the stored s1, so it moves there with its new
        // position and drops out of part-1's pages.
        persist("part-2", segment("s1", 7, "Moved", "Presunuto"));

        JsPromise result = new JsPromise();
        db.getSegmentsById("part-2", Arguments.fromJavaArgs(new Object[]{"s1"}), result.promise);
        ReadableMap s1 = ((ReadableMap) result.value).getMap("s1");
        assertEquals("part-2", s1.getString("jobPartUid"));
        assertEquals(7, s1.getInt("position"));
        assertEquals(Arrays.asList("s2", "s3", "s4"), page("part-1", 10, 0, null));
    }

    @Test
    public void updateSegmentsMergesGivenFieldsKeepsOthersAndSkipsUnknownIds() {
        Map<String, Object> update = new HashMap<>();
        update.put("id", "s2");
        update.put("confirmed", true);
        Map<String, Object> unknown = new HashMap<>();
        unknown.put("id", "nope");
        unknown.put("confirmed", true);
        JsPromise result = new JsPromise();
        // One known and one unknown id; the call still resolves true.
        db.updateSegments("part-1", Arguments.makeNativeArray(Arrays.asList(update, unknown)), result.promise);
        assertEquals(true, result.value);

        JsPromise found = new JsPromise();
        db.getSegmentsById("part-1", Arguments.fromJavaArgs(new Object[]{"s2", "nope"}), found.promise);
        ReadableMap segments = (ReadableMap) found.value;
        // The unknown id created nothing, and s2 got only the given field: targetText and
        // jobPartUid are as before.
        assertFalse(segments.hasKey("nope"));
        assertTrue(segments.getMap("s2").getBoolean("confirmed"));
        assertEquals("Druhy", segments.getMap("s2").getString("targetText"));
        assertEquals("part-1", segments.getMap("s2").getString("jobPartUid"));
    }

    @Test
    public void getPersistedSegmentsPagesOneJobPartInPositionOrder() {
        // Two pages of two: offset counts segments in position order, giving s1, s2 and then s3,
        // s4.
        assertEquals(Arrays.asList("s1", "s2"), page("part-1", 2, 0, null));
        assertEquals(Arrays.asList("s3", "s4"), page("part-1", 2, 2, null));
        // An empty queryString filters nothing: offset 3 of four leaves only s4.
        assertEquals(Arrays.asList("s4"), page("part-1", 5, 3, ""));
        // An offset equal to the count yields an empty list, not an error.
        assertEquals(Arrays.asList(), page("part-1", 5, 4, null));
    }

    @Test
    public void getPersistedSegmentsFiltersOnSourceOrTargetTextWhateverItsCase() {
        // SOURCE matches the source texts of s1 to s3 whatever their case; s4's Fourth has no
        // match and t1 belongs to part-2.
        assertEquals(Arrays.asList("s1", "s2", "s3"), page("part-1", 10, 0, "SOURCE"));
        // cil matches target texts, including Prvni CIL in capitals; s2's Druhy does not.
        assertEquals(Arrays.asList("s1", "s3", "s4"), page("part-1", 10, 0, "cil"));
        // Offset applies after filtering: the second of s1, s3, s4 is s3.
        assertEquals(Arrays.asList("s3"), page("part-1", 1, 1, "cil"));
    }

    @Test
    public void getSegmentsByIdAndByPositionKeyThatJobPartsMatchesById() {
        JsPromise byId = new JsPromise();
        db.getSegmentsById("part-1", Arguments.fromJavaArgs(new Object[]{"s4", "t1"}), byId.promise);
        ReadableMap segments = (ReadableMap) byId.value;
        assertEquals("Fourth", segments.getMap("s4").getString("sourceText"));
        // t1 exists only in part-2, so a part-1 lookup leaves it out instead of failing.
        assertFalse(segments.hasKey("t1"));

        JsPromise byPosition = new JsPromise();
        db.getSegmentsByPosition("part-1", Arguments.fromJavaArgs(new Object[]{1, 3, 9}), byPosition.promise);
        // Position 9 has no segment and is skipped; positions read back as doubles, so 1 becomes
        // 1.0.
        assertEquals(new HashMap<>(Map.of("s1", 1.0, "s3", 3.0)), positions((ReadableMap) byPosition.value));
    }

    /**
     * Maps each returned key to the position inside its segment, so one comparison checks both the
     * keys and what they point at.
     */
    private static Map<String, Object> positions(ReadableMap segments) {
        Map<String, Object> positions = new HashMap<>();
        for (Map.Entry<String, Object> entry : segments.toHashMap().entrySet()) {
            positions.put(entry.getKey(), ((Map<?, ?>) entry.getValue()).get("position"));
        }
        return positions;
    }

    @Test
    public void segmentsAreStillThereWhenTheDatabaseIsOpenedAgain() throws Exception {
        // A fresh host and module must still read the segments written in setUp.
        db = new ReactHost().module("DBModule");
        assertEquals(Arrays.asList("s1", "s2", "s3", "s4"), page("part-1", 10, 0, null));
    }
}
