/*
 * Checks merged values: keys marked &add are summed and keys marked &append are collected into an
 * array in a tid's encrypted shift file, which stays out of the upload cache. Once online, the
 * next track for 1026 uploads the merged record with the markers stripped from its keys and
 * deletes the shift file. submitAll then does the same for 10261001. Finally, while offline, a
 * plain event after a merged one must carry the merged value along once the network returns.
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.AppRun;
import app.cache.crypto.CacheCipher;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.event.EventRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Test
    public void mergedValuesAddUpAndLeaveWhenTheTidUploads() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = AppRun.server(printed);
        AppRun.start(null);
        AppRun.track("stats", 1026, "count&add&append", "9");
        assertFalse("a key with two markers is refused", new File(EventRecord.getShiftFilePath(1026, "stats")).exists());
        AppRun.track("stats", 1026, "count&add", "2");
        AppRun.track("stats", 1026, "count&add", "3");
        AppRun.track("stats", 1026, "tags&append", "a");
        AppRun.track("stats", 1026, "tags&append", "b");
        JSONObject merged = new JSONObject(CacheCipher.readDecrypted(new File(EventRecord.getShiftFilePath(1026, "stats"))));
        // 2 plus 3 gives 5; the refused value 9 is not counted.
        assertEquals(5, merged.getLong("count&add"));
        assertEquals("[\"a\",\"b\"]", merged.getJSONArray("tags&append").toString());
        assertTrue(AppRun.cacheFiles().isEmpty());
        // 10261001, whose digits hold 1026's, merges a value of its own
        AppRun.track("bonus", 10261001, "coins&add", "7");

        // online, the next track fetches the tid's settings and the tid uploads its merged record
        DataStats.serverUrl = "http://127.0.0.1:" + server.getPort();
        AppRun.network(ConnectivityManager.TYPE_WIFI, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.track("stats", 1026, "count&add", "1");
        assertTrue(printed.toString(), printed.toString().contains("\"event\":\"stats\""));
        // The earlier 5 plus this track's 1 gives 6.
        assertTrue(printed.toString().contains("\"count\":6"));
        assertTrue(printed.toString().contains("\"tags\":[\"a\",\"b\"]"));
        assertFalse(new File(EventRecord.getShiftFilePath(1026, "stats")).exists());
        AthenaAnalytics.submitAll();
        AppRun.idle();
        for (String line : printed.toString().split("\n")) {
            // Every line that mentions bonus must be an upload under 10261001 carrying coins 7, so
            // the value never ends up in 1026's record.
            assertTrue(line, !line.contains("\"bonus\"") || line.startsWith("tid 10261001: ") && line.contains("\"coins\":\"7\""));
        }
        assertFalse(new File(EventRecord.getShiftFilePath(10261001, "bonus")).exists());

        // offline again, a plain event after a merged one keeps the merged one due for upload
        AppRun.network(-1, 0);
        AppRun.track("stats", 1026, "count&add", "4");
        AppRun.track("plain", 1026, null, null);
        AppRun.network(ConnectivityManager.TYPE_WIFI, 0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle();
        assertTrue(printed.toString().contains("\"event\":\"plain\""));
        // Only the value 4 was merged after the last upload, so it appears alone and as a string.
        assertTrue(printed.toString().contains("\"count\":\"4\""));
        server.stop();
    }
}
