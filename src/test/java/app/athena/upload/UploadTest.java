/*
 * Follows tracked events from the cache to CollectionServer and through failures. It checks the
 * server's printed lines for each tid and that a large body arrives gzipped. With the server
 * stopped, records must stay cached while DataStats flags a network error, and a connectivity
 * broadcast after restarting on the same port must send them. Finally a server holding different
 * keys rejects an upload, and the cache file is kept without flagging a network error. The port is
 * saved up front so every restarted server listens where the app already points.
 */
package app.athena.upload;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;

import app.AppRun;

import com.transsion.athena.data.DataStats;
import com.transsion.ga.AthenaAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    @Test
    public void cachedEventsReachTheServerUntilItFails() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = AppRun.server(printed);
        int port = server.getPort();
        AppRun.start(server);

        AppRun.track("click", 1026, "value", "red");
        AppRun.track("open", 10261001, "value", "home");
        AthenaAnalytics.submitAll();
        AppRun.idle();
        assertTrue(printed.toString().contains("tid 1026: {\"tid\":1026"));
        assertTrue(printed.toString().contains("\"event\":\"click\",\"value\":\"red\""));
        assertTrue(printed.toString().contains("tid 10261001: {\"tid\":10261001"));
        assertTrue(AppRun.cacheFiles().isEmpty());

        // over the server's threshold of 1 KB the body is gzipped
        StringBuilder big = new StringBuilder();
        // 2000 one-byte characters put the event well past the 1 KB threshold.
        for (int i = 0; i < 2000; i++) {
            big.append('x');
        }
        AppRun.track("big", 1026, "value", big.toString());
        assertTrue(printed.toString().contains("tid 1026 (gzip): {\"tid\":1026"));

        // with the server down the records stay, and wait for the network receiver
        server.stop();
        AppRun.track("late", 1026, "value", "1");
        // The first failed upload sets the flag; with it set, the second event is cached too,
        // making two files.
        assertTrue(DataStats.isNetworkError());
        AppRun.track("later", 1026, "value", "2");
        assertEquals(2, AppRun.cacheFiles().size());
        server = new CollectionServer(port, AppRun.settings(), new PrintStream(printed, true));
        // The connectivity broadcast starts the retry of both cached files against the new server
        // on the same port.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle();
        assertFalse(DataStats.isNetworkError());
        assertTrue(printed.toString().contains("\"event\":\"late\""));
        assertTrue(printed.toString().contains("\"event\":\"later\""));
        assertTrue(AppRun.cacheFiles().isEmpty());

        // a server whose keys changed answers a non-zero code: the file is kept
        server.stop();
        JSONObject rotated = AppRun.settings();
        rotated.put("keys", new JSONArray().put("rotated-1").put("rotated-2"));
        server = new CollectionServer(port, rotated, new PrintStream(printed, true));
        AppRun.track("kept", 1026, "value", "3");
        // The server refuses the upload, and unlike a stopped server this does not count as a
        // network error.
        assertTrue(printed.toString().contains("tid 1026: no key decrypts the upload"));
        assertEquals(1, AppRun.cacheFiles().size());
        assertFalse(DataStats.isNetworkError());
        server.stop();
    }
}
