/*
 * Drives the library through an app-like session on a Robolectric device, step by step. It marks
 * the network as connected Wi-Fi, tracks a launch event and two purchases under two tids, and
 * shows that an empty event name is refused. It then records page views by opening and leaving an
 * activity, and submits everything. Between the stages, waitForTheLibrary runs the main looper
 * until the library reports it is free, so each stage's queued work finishes before the next one
 * starts.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Uses the library as an app does, on a Robolectric device: start the collection-server stand-in
 * first (see the README), then run this with mvn -Pexample test -Dport=PORT.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApp.class)
public class ExampleRun {

    /**
     * The do-while runs at least one main-looper pass even when the library is already free. The
     * sleep gives the worker thread time to progress. There is no timeout: it returns only once
     * isFree is true.
     */
    private static void waitForTheLibrary() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        } while (!AthenaAnalytics.getInstance(1026).isFree());
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow makes getActiveNetworkInfo report a connected Wi-Fi network from now on.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Changing the shadow alone notifies no one, so this broadcast tells every
        // CONNECTIVITY_ACTION receiver about the new state.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForTheLibrary();
        System.out.println("example: the device is on Wi-Fi");

        AthenaAnalytics athena = AthenaAnalytics.getInstance(1026);
        Bundle launch = new Bundle();
        launch.putString("screen", "home");
        athena.track("launch", new TrackData(launch), 1026);
        System.out.println("example: tracked launch for tid 1026");
        // The loop tracks two purchase events, with coins&add 5 and then 3.
        for (int coins : new int[] {5, 3}) {
            Bundle purchase = new Bundle();
            purchase.putInt("coins&add", coins);
            athena.track("purchase", new TrackData(purchase), 10261001);
            System.out.println("example: tracked purchase with coins&add " + coins + " for tid 10261001");
        }
        try {
            // The catch expects track to throw IllegalArgumentException for an empty name; its
            // message is printed.
            athena.track("", null, 1026);
        } catch (IllegalArgumentException e) {
            System.out.println("example: an empty event name is refused: " + e.getMessage());
        }

        // This is set before the activity is built, so its page views are tracked under tid 1026.
        AthenaAnalytics.setPVTid(1026);
        Robolectric.buildActivity(Activity.class).setup().pause();
        System.out.println("example: opened and left an activity, page views for tid 1026");

        // Waiting after submitAll lets the uploads finish before the test method returns.
        AthenaAnalytics.submitAll();
        waitForTheLibrary();
        System.out.println("example: submitted everything; the stand-in prints what it received");
    }
}
