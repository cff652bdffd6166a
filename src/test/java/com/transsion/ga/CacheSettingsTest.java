/*
 * Checks that the maximum cache size, the cache count and enable change what stays in the cache. A
 * 300 KB file named r_2000- is placed in the cache directory, and the size is then capped at 150
 * KB, so the next track must remove it. With a count limit of 3, records() reads 1 after the
 * second and third tracks and 4 after the fourth. Disabling clears the cached and merge files, and
 * later tracks are not kept.
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import app.AppRun;
import app.athena.upload.CacheManager;

import com.transsion.athena.entry.event.EventRecord;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CacheSettingsTest {

    @Test
    public void cacheSizeCountAndEnableShapeTheCache() throws Exception {
        AppRun.start(null);
        File old = new File(CacheManager.getCacheDir(), "r_2000-");
        FileOutputStream out = new FileOutputStream(old);
        out.write(new byte[300 * 1024]);
        out.close();
        AthenaAnalytics.setMaxCacheSize(150 * 1024);
        AppRun.track("first", 1026, null, null);
        assertFalse("the cache is trimmed to the size the app set", old.exists());
        assertEquals(1, AppRun.records().size());

        AthenaAnalytics.setMaxCacheCount(3);
        AppRun.track("second", 1026, null, null);
        AppRun.track("third", 1026, null, null);
        assertEquals(1, AppRun.records().size());
        AppRun.track("fourth", 1026, null, null);
        assertEquals(4, AppRun.records().size());

        // The count&add key makes this a merged value in its own event file, which disabling must
        // also delete.
        AppRun.track("stats", 1026, "count&add", "1");
        assertTrue(new File(EventRecord.getEventFilePath(1026, "stats")).exists());
        AthenaAnalytics.enable(false);
        assertTrue(AppRun.cacheFiles().isEmpty());
        assertFalse(new File(EventRecord.getEventFilePath(1026, "stats")).exists());
        // Even with a new count limit, a track made while disabled leaves the cache empty.
        AthenaAnalytics.setMaxCacheCount(1);
        AppRun.track("dropped", 1026, null, null);
        assertTrue(AppRun.cacheFiles().isEmpty());
    }
}
