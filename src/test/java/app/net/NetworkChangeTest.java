/*
 * Checks how the app reacts to connectivity broadcasts and how the DNS helpers behave offline. The
 * first test caches events for two tids while a network error is flagged. It then swaps the
 * shadowed active network and sends a connectivity broadcast for each change, reading the label
 * that step code 172 carries. The first change, to Wi-Fi, must also clear the error and upload the
 * cached events. The second test removes the network and expects both lookups to return an empty
 * string.
 */
package app.net;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import app.AppRun;
import app.net.trace.DnsResolver;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.StepCallBack;
import com.transsion.core.CoreUtil;
import com.transsion.ga.AthenaAnalytics;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    /**
     * Labels from step code 172 in arrival order; changeTo reads the newest one.
     */
    private final List<String> changes = new CopyOnWriteArrayList<>();

    /**
     * Sets the active network, broadcasts the change, runs pending work and returns the latest
     * label; if no label was recorded, get fails on index -1.
     */
    private String changeTo(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(cm).setActiveNetworkInfo(info);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.idle();
        return changes.get(changes.size() - 1);
    }

    private static NetworkInfo connected(int type, int subtype, String subtypeName) throws Exception {
        // The shadow factory takes no subtype name, so mSubtypeName is set through reflection for
        // the mapping checked below.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        Field name = NetworkInfo.class.getDeclaredField("mSubtypeName");
        name.setAccessible(true);
        name.set(info, subtypeName);
        return info;
    }

    private static NetworkInfo mobile(int subtype, String subtypeName) throws Exception {
        return connected(ConnectivityManager.TYPE_MOBILE, subtype, subtypeName);
    }

    @Test
    public void eachConnectionIsLabelledAndAReturningNetworkFetchesSettingsAndSubmitsWaitingEvents() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        CollectionServer server = AppRun.server(printed);
        DataStats.serverUrl = "http://127.0.0.1:" + server.getPort();
        AppRun.start(null);
        AthenaAnalytics.getInstance(1026).setStepCallback(new StepCallBack() {
            @Override
            public void step(long tid, int code, String message) {
                if (code == 172) {
                    changes.add(message);
                }
            }
        });
        // 10261001's file is there first: 1026, whose digits it holds, still gets a file of its own
        AppRun.track("offline-too", 10261001, null, null);
        AppRun.track("offline", 1026, null, null);
        // Flagged after tracking, so the Wi-Fi change has an error to clear.
        DataStats.setNetworkError(true);
        assertEquals(2, AppRun.cacheFiles().size());
        assertTrue(changeTo(connected(ConnectivityManager.TYPE_WIFI, 0, "")).endsWith("-> WIFI"));
        assertFalse(DataStats.isNetworkError());
        assertTrue(printed.toString().contains("\"event\":\"offline\""));
        assertTrue(printed.toString().contains("\"event\":\"offline-too\""));
        assertTrue(AppRun.cacheFiles().isEmpty());

        // Each label also names the previous network, e.g. WIFI -> 2G after the first change.
        assertTrue(changeTo(mobile(TelephonyManager.NETWORK_TYPE_EDGE, "EDGE")).endsWith("WIFI -> 2G"));
        assertTrue(changeTo(mobile(TelephonyManager.NETWORK_TYPE_UMTS, "UMTS")).endsWith("-> 3G"));
        assertTrue(changeTo(mobile(TelephonyManager.NETWORK_TYPE_LTE, "LTE")).endsWith("-> 4G"));
        assertTrue(changeTo(mobile(TelephonyManager.NETWORK_TYPE_NR, "NR")).endsWith("-> NR"));
        // With subtype UNKNOWN the label follows the subtype name: wcdma maps to 3G.
        assertTrue(changeTo(mobile(TelephonyManager.NETWORK_TYPE_UNKNOWN, "wcdma")).endsWith("-> 3G"));
        // A null active network yields UNKNOWN.
        assertTrue(changeTo(null).endsWith("-> UNKNOWN"));
        server.stop();
    }

    @Test
    public void lookupsAnswerNothingWithoutANetwork() {
        CoreUtil.init(RuntimeEnvironment.getApplication());
        // Type -1 leaves the app without an active network before either lookup.
        AppRun.network(-1, 0);
        assertEquals("", DnsResolver.lookupViaDns("example.com"));
        assertEquals("", DnsResolver.fetchPublicIp(RuntimeEnvironment.getApplication()));
    }
}
