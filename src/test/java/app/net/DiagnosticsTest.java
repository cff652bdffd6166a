/*
 * Checks route tracing, both on its own and as a daily job. The first test calls TraceRoute.trace
 * on a local address and on a broadcast address and waits for the listener. The second test seeds
 * the job's stored time 25 hours back and starts the app. It then expects the route and the job
 * result as step messages, and the stored time to advance by a day. Results arrive asynchronously,
 * so both tests poll with await, which also runs tasks posted to the main looper.
 */
package app.net;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.AppRun;
import app.net.trace.TraceRoute;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.data.StepCallBack;
import com.transsion.ga.AthenaAnalytics;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CollectionServer;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {

    /**
     * Polls up to tries times, idling the main looper and sleeping 20 ms between checks, and
     * returns as soon as the list holds size entries; it never fails itself, so the caller's
     * assertions report a timeout. E.g. 500 tries wait at most about 10 seconds plus idling time.
     */
    private static void await(List<String> results, int size, int tries) throws InterruptedException {
        for (int i = 0; i < tries && results.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void theRouteToALocalHostReachesTheListener() throws Exception {
        final List<String> routes = new CopyOnWriteArrayList<>();
        TraceRoute.TraceListener listener = new TraceRoute.TraceListener() {
            @Override
            public void onResult(String route) {
                routes.add(route);
            }
        };
        new TraceRoute().trace("127.0.0.1", listener);
        await(routes, 1, 500);
        assertEquals(1, routes.size());
        // The route text is the failure message, so a mismatch shows what was traced.
        assertTrue(routes.get(0), routes.get(0).contains("IP:127.0.0.1"));

        // a host that ping refuses still ends with a route for the listener
        new TraceRoute().trace("255.255.255.255", listener);
        await(routes, 2, 500);
        assertEquals(2, routes.size());
    }

    @Test
    public void theRouteJobRunsOnceADayBeforeUploads() throws Exception {
        final List<String> steps = new CopyOnWriteArrayList<>();
        // ran 25 hours ago: due again, and the stored time moves on by one whole day
        long yesterday = System.currentTimeMillis() - 25 * 3600 * 1000L;
        RuntimeEnvironment.getApplication().getSharedPreferences("athena_job", Context.MODE_PRIVATE).edit()
                .putLong("time_key_of_app.net.RouteCheckJob", yesterday).commit();
        // Started without a server; a server is created afterwards and serverUrl is pointed at it
        // by hand.
        AppRun.start(null);
        CollectionServer server = AppRun.server(new ByteArrayOutputStream());
        DataStats.serverUrl = "http://127.0.0.1:" + server.getPort();
        AppRun.network(ConnectivityManager.TYPE_WIFI, 0);
        AthenaAnalytics.getInstance(1026).setStepCallback(new StepCallBack() {
            @Override
            public void step(long tid, int code, String message) {
                // Only codes 170 and 171 are kept; their messages are the route and the job result
                // checked below.
                if (code == 170 || code == 171) {
                    steps.add(message);
                }
            }
        });
        AppRun.track("click", 1026, null, null);
        await(steps, 2, 500);
        assertTrue(steps.get(0), steps.get(0).startsWith("route to 127.0.0.1: [HOST:"));
        assertTrue(steps.get(0).contains("IP:127.0.0.1"));
        assertEquals("RouteCheckJob success:true", steps.get(1));
        // E.g. a run stored 25 hours ago now reads as 1 hour ago, so the job is not due again
        // until a day after that.
        assertEquals(yesterday + 24 * 3600 * 1000L, RuntimeEnvironment.getApplication()
                .getSharedPreferences("athena_job", Context.MODE_PRIVATE).getLong("time_key_of_app.net.RouteCheckJob", 0));

        AppRun.track("click", 1026, null, null);
        // A wait of 100 tries is enough to show that no third step arrives, since the job is not
        // due again.
        await(steps, 3, 100);
        assertEquals(steps.toString(), 2, steps.size());
        server.stop();
    }
}
