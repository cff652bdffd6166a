package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import app.athena.upload.CacheManager;
import app.cache.crypto.FileStore;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.CollectionServer;

/**
 * Runs the library as an app would under Robolectric: a connected network, init, and waits for
 * the worker.
 */
public final class AppRun {

    private AppRun() {
    }

    /**
     * Offline, or online against the given stand-in.
     */
    public static Application start(CollectionServer server) {
        Application app = RuntimeEnvironment.getApplication();
        // A fixed Android ID, so every run starts from the same device value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        if (server != null) {
            DataStats.serverUrl = "http://127.0.0.1:" + server.getPort();
            network(ConnectivityManager.TYPE_WIFI, 0);
        } else {
            // A negative type clears the active network, so the device is offline at init.
            network(-1, 0);
        }
        // The network and server address are set before init so the library sees them from the
        // start.
        AthenaAnalytics.init(app, "ch", 1026, true);
        idle();
        return app;
    }

    /**
     * The stand-in on a free port with stubs/server.json, printing into the given buffer.
     */
    public static CollectionServer server(ByteArrayOutputStream printed) throws Exception {
        // Port 0 lets the server take a free port. Autoflush puts each printed line in the buffer
        // at once.
        return new CollectionServer(0, settings(), new PrintStream(printed, true));
    }

    /**
     * The stand-in's settings as the README shows them: stubs/server.json.
     */
    public static JSONObject settings() throws Exception {
        // A relative path, so the run must start in the project folder.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server.json")), "UTF-8"));
    }

    public static void network(int type, int subtype) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Runs the main looper's due tasks until the worker has nothing queued or running.
     */
    public static void idle() {
        try {
            do {
                shadowOf(Looper.getMainLooper()).idle();
                // The sleep gives the worker thread time to run.
                Thread.sleep(20);
            } while (!AthenaAnalytics.getInstance(1026).isFree());
            // One more pass runs anything the worker's tasks posted back to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        } catch (InterruptedException e) {
            // An interrupt fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Tracks one event for the tid, with one value when a key is given, and waits for the worker.
     */
    public static void track(String event, int tid, String key, String value) {
        Bundle values = new Bundle();
        if (key != null) {
            values.putString(key, value);
        }
        // Goes through the instance for 1026 whatever the tid, so other tids need not be
        // registered here.
        AthenaAnalytics.getInstance(1026).track(event, new TrackData(values), tid);
        idle();
    }

    public static List<File> cacheFiles() {
        List<File> files = new ArrayList<>();
        // listFiles gives null for a missing folder, which turns into an empty list.
        File[] listed = new File(CacheManager.getCacheDir()).listFiles();
        if (listed != null) {
            for (File f : listed) {
                files.add(f);
            }
        }
        return files;
    }

    /**
     * Every record of every cache file.
     */
    public static List<JSONObject> records() throws Exception {
        List<JSONObject> records = new ArrayList<>();
        for (File f : cacheFiles()) {
            // Each file is decrypted with the current key, and blank lines are skipped.
            for (String line : new FileStore(f.getPath()).read().split("\n")) {
                if (!line.isEmpty()) {
                    // A line that is not JSON throws, which fails the caller.
                    records.add(new JSONObject(line));
                }
            }
        }
        return records;
    }
}
