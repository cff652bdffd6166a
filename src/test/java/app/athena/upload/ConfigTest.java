/*
 * Checks how settings fetched from the local CollectionServer are stored on disk and capped. The
 * test starts the app against the server and reads app.cfg and global.cfg under the config
 * directory, both raw and through CacheCipher. It then triggers further settings requests by
 * resetting the push time before each track, counting the requests from the server's printed log.
 * Finally it points DataStats.serverUrl at a second server that answers plain text, and checks
 * that the stored settings survive. All assertions share one printed stream, so request counts
 * accumulate across the steps.
 */
package app.athena.upload;

import static org.junit.Assert.*;

import app.AppRun;
import app.cache.crypto.CacheCipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.config.ConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

    /**
     * Resolves a settings file inside the app's files directory under DataStats.configDirName; the
     * file is only read here, so the app must already have written it.
     */
    private static File config(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), DataStats.configDirName + "/" + name);
    }

    private static int requests(ByteArrayOutputStream printed) {
        // Counts occurrences of the marker by splitting with limit -1, which keeps trailing empty
        // pieces; e.g. a log that holds the marker twice and ends on it splits into three pieces,
        // giving 2.
        return printed.toString().split("global config request", -1).length - 1;
    }

    private static void trackWhenDue() {
        // Resets the last push time to -1 before tracking; the request counts below rely on this
        // making each call due.
        ConfigManager.getInstance().setLastPushTime(-1);
        AppRun.track("click", 1026, null, null);
    }

    @Test
    public void settingsFromTheServerAreStoredEncryptedAndCapped() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = AppRun.server(printed);
        AppRun.start(server);

        // The raw bytes must not contain the plain text tfg, so the file is stored encrypted; only
        // CacheCipher.readDecrypted yields the JSON.
        assertFalse(new String(Files.readAllBytes(config("app.cfg").toPath())).contains("tfg"));
        String app = CacheCipher.readDecrypted(config("app.cfg"));
        assertTrue(app.contains("\"tid\":1026,") && app.contains("\"tid\":10261001,"));
        assertFalse(new String(Files.readAllBytes(config("global.cfg").toPath())).contains("globalUrl"));
        JSONObject global = new JSONObject(CacheCipher.readDecrypted(config("global.cfg")));
        assertEquals(1024, global.getLong("th"));
        assertEquals(12 * 3600 * 1000L, global.getLong("pd"));
        assertEquals("[\"collection-key-one\",\"collection-key-two\"]", global.getJSONArray("p").toString());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/upload", global.getString("globalUrl"));

        // 64 requests a day: the 64th is sent, the 65th is not
        assertEquals(1, requests(printed));
        // Seeding the counter at 63 avoids issuing 63 real requests to reach the daily cap.
        ConfigManager.getInstance().setRetryCount(63);
        trackWhenDue();
        assertEquals(2, requests(printed));
        trackWhenDue();
        assertEquals(2, requests(printed));

        // an answer that is not JSON leaves the stored settings
        HttpServer broken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        broken.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, 8);
                exchange.getResponseBody().write("not json".getBytes());
                exchange.close();
            }
        });
        broken.start();
        DataStats.serverUrl = "http://127.0.0.1:" + broken.getAddress().getPort();
        // Clearing the fetch time makes the next track ask the broken server; after the failed
        // parse the retry count is expected to read 1.
        ConfigManager.getInstance().setFetchTime(0);
        trackWhenDue();
        assertEquals(1, ConfigManager.getInstance().getRetryCount());
        JSONObject after = new JSONObject(CacheCipher.readDecrypted(config("global.cfg")));
        // Compares each key by its string form, so numbers and the JSON array match regardless of
        // the Java types the parser chose.
        for (String key : new String[] {"th", "pd", "p", "globalUrl"}) {
            assertEquals(global.get(key).toString(), after.get(key).toString());
        }
        String appAfter = CacheCipher.readDecrypted(config("app.cfg"));
        assertTrue(appAfter.contains("\"tid\":1026,") && appAfter.contains("\"tid\":10261001,"));
        broken.stop(0);
        server.stop();
    }
}
