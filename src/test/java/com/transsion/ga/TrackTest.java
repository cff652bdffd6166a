/*
 * Tests that tracked events become stored records. Two events for app 1026 are written through
 * getInstance(1026).track: one with Bundle values and one with null data. The test then checks the
 * files in the cache directory, the header fields of each record, and how the event's fields are
 * laid out. It also checks that an empty event name and an app id never given to getInstance throw
 * IllegalArgumentException.
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import android.os.Bundle;

import app.AppRun;
import app.athena.upload.CacheManager;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.TrackData;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackTest {

    @Test
    public void eventsAreStoredAsRecordsWithTheirHeader() throws Exception {
        AppRun.start(null);
        // a file that does not read back with the cache key takes no records
        File unreadable = new File(CacheManager.getCacheDir(), "f_1026-");
        Files.write(unreadable.toPath(), new byte[] {1, 2, 3});
        Bundle values = new Bundle();
        values.putString("color", "red");
        values.putInt("size", 3);
        // A string value and an int value, expected back as flat "color" and "size" keys beside
        // "event".
        AthenaAnalytics.getInstance(1026).track("click", new TrackData(values), 1026);
        AthenaAnalytics.getInstance(1026).track("open", null, 1026);
        AppRun.idle();

        List<File> files = AppRun.cacheFiles();
        // Two files: the unreadable one and "f_1026--".
        assertEquals(2, files.size());
        // Still exactly 3 bytes, so nothing was appended to or rewritten in the unreadable file.
        assertEquals(3, unreadable.length());
        assertTrue(new File(CacheManager.getCacheDir(), "f_1026--").exists());
        List<JSONObject> records = AppRun.records();
        // One record per event, and none comes from the unreadable file.
        assertEquals(2, records.size());
        JSONObject header = records.get(0);
        assertEquals(1026, header.getLong("tid"));
        assertTrue(header.getString("tz").startsWith("GMT"));
        assertEquals("android-id-1", header.getString("gaid"));
        assertEquals("android-id-1", header.getString("aid"));
        assertTrue(header.has("vid"));
        JSONObject click = header.getJSONArray("events").getJSONObject(0);
        assertEquals("click", click.getString("event"));
        assertEquals("red", click.getString("color"));
        assertEquals(3, click.getInt("size"));
        // The event is stamped with the session id current at the time of checking.
        assertEquals(DataStats.getSessionId(), click.getString("scode"));
        assertTrue(click.getLong("ts") > 0);
        assertEquals("open", records.get(1).getJSONArray("events").getJSONObject(0).getString("event"));

        // Both calls come after the two valid tracks, so a refusal here cannot hide the earlier
        // records.
        try {
            AthenaAnalytics.getInstance(1026).track("", null, 1026);
            fail("empty event name");
        } catch (IllegalArgumentException expected) {
        }
        try {
            AthenaAnalytics.getInstance(1026).track("click", null, 5555);
            fail("app id never given to getInstance");
        } catch (IllegalArgumentException expected) {
        }
    }
}
