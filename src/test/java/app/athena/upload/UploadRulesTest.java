/*
 * Shows how per-tid settings served by CollectionServer decide when tracked events upload. Before
 * the server starts, the test edits a copy of AppRun.settings(): 1026 gets a push interval and
 * count, 10261001 a Wi-Fi flag, and two extra tids get other intervals and a range. It then tracks
 * events and reads the server's printed log to see which arrived. Along the way it switches the
 * simulated network with AppRun.network and collects step codes through the step callback.
 */
package app.athena.upload;

import static org.junit.Assert.*;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import app.AppRun;

import com.transsion.athena.data.StepCallBack;
import com.transsion.athena.entry.config.AppConfig;
import com.transsion.ga.AthenaAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {

    @Test
    public void countNetworkAndSamplingSettingsDecideWhatUploads() throws Exception {
        JSONObject settings = AppRun.settings();
        JSONObject app = settings.getJSONObject("apps").getJSONObject("1026");
        // cv 60 and num 2 give 1026 a push interval and a count of two, so after the first upload
        // the next one waits for two more events.
        app.getJSONObject("1026").put("cv", 60).put("num", 2);
        app.getJSONObject("10261001").put("iw", 1);
        // 10261002 gets a push interval of 0 and gmax 5, the top of the range checked at the end;
        // 10261003 gets cv -1.
        app.put("10261002", new JSONObject("{\"cv\":0,\"ur\":100,\"iw\":0,\"ct\":1,\"gmax\":5}"));
        app.put("10261003", new JSONObject("{\"cv\":-1,\"ur\":100,\"iw\":0,\"ct\":1}"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = new CollectionServer(0, settings, new PrintStream(printed, true));
        AppRun.start(server);
        // A thread-safe list, since the callback need not run on the test thread.
        final List<Integer> codes = new CopyOnWriteArrayList<>();
        AthenaAnalytics.getInstance(1026).setStepCallback(new StepCallBack() {
            @Override
            public void step(long tid, int code, String message) {
                codes.add(code);
            }
        });

        // a push interval of -1 marks the tid as not set, not as always due
        assertEquals(AppConfig.PUSH_TIME_ERROR, AppConfig.getInstance().checkTimeMode(10261003));

        // within its hour, 1026 uploads once two events are counted
        AppRun.track("first", 1026, null, null);
        assertTrue(printed.toString().contains("\"event\":\"first\""));
        // The second event alone is one short of num 2, so it stays cached; the third completes
        // the count and both go up together.
        AppRun.track("second", 1026, null, null);
        assertFalse(printed.toString().contains("\"event\":\"second\""));
        AppRun.track("third", 1026, null, null);
        assertTrue(printed.toString().contains("\"event\":\"second\""));
        assertTrue(printed.toString().contains("\"event\":\"third\""));

        // 10261001 waits for Wi-Fi
        AppRun.network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        AppRun.track("wifi-only", 10261001, null, null);
        assertFalse(printed.toString().contains("\"event\":\"wifi-only\""));
        // Step code 165 must have been reported for the held event.
        assertTrue(codes.contains(165));
        AppRun.network(ConnectivityManager.TYPE_WIFI, 0);
        // With Wi-Fi now active, submitAll followed by idle pushes the held event.
        AthenaAnalytics.submitAll();
        AppRun.idle();
        assertTrue(printed.toString().contains("\"event\":\"wifi-only\""));

        // this device's hash (7) lies outside 10261002's range 0..5: its events are not kept
        AppRun.track("sampled-out", 10261002, null, null);
        assertFalse(printed.toString().contains("\"event\":\"sampled-out\""));
        // Besides not uploading, nothing is written to the cache, so the event is dropped rather
        // than delayed.
        assertTrue(AppRun.cacheFiles().isEmpty());
        server.stop();
    }
}
