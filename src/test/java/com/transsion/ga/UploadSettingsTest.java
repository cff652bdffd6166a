/*
 * Tests the upload switches against a local CollectionServer whose printed output goes into a
 * buffer. With 10261001 on the force-upload list, the test expects the server to print that event
 * but not one tracked under 1026, with no cache files left. With uploads forbidden and a data path
 * set, the server prints nothing new. The cache stays empty, and the one file moved into that path
 * must decrypt, through FileStore, to the event.
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import app.AppRun;
import app.cache.crypto.FileStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class UploadSettingsTest {

    @Test
    public void forceListAndForbiddenUploadsKeepEventsFromTheServer() throws Exception {
        // The server prints each record it accepts here, so the checks search this text for a
        // given "event" value.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = AppRun.server(printed);
        AppRun.start(server);
        AthenaAnalytics.setForceUploadList(new ArrayList<>(Arrays.asList(10261001)));
        AppRun.track("dropped", 1026, null, null);
        AppRun.track("sent", 10261001, null, null);
        assertFalse(printed.toString().contains("\"event\":\"dropped\""));
        assertTrue(printed.toString().contains("\"event\":\"sent\""));
        // Even the event the server never printed must leave no cache file.
        assertTrue(AppRun.cacheFiles().isEmpty());

        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "kept");
        AthenaAnalytics.forbidUpload(true);
        AthenaAnalytics.setDataPath(dir.getPath());
        AppRun.track("kept", 10261001, null, null);
        assertFalse(printed.toString().contains("\"event\":\"kept\""));
        assertTrue(AppRun.cacheFiles().isEmpty());
        File[] moved = dir.listFiles();
        // Exactly one file in the data path, holding the "kept" event.
        assertEquals(1, moved.length);
        assertTrue(new FileStore(moved[0].getPath()).read().contains("\"event\":\"kept\""));
        server.stop();
    }
}
