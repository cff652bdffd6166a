/*
 * Tests startup on a Robolectric application: init with channel "ch" and app id 1026, then
 * sdkInit, then AppRun.idle before any check. After that it expects four things: the started flag,
 * a free instance for 1026, the stored channel, and one connectivity receiver.
 */
package com.transsion.ga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import app.AppRun;

import com.transsion.athena.data.DataStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startRunsTheWorkerAndRegistersTheNetworkReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        AthenaAnalytics.init(app, "ch", 1026, true);
        AthenaAnalytics.sdkInit(app);
        AppRun.idle();

        assertTrue(DataStats.started);
        assertTrue(AthenaAnalytics.getInstance(1026).isFree());
        assertEquals("ch", DataStats.getChannel());
        // Exactly one receiver for CONNECTIVITY_ACTION, so a second registration of the receiver
        // would fail this check.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).get(0) instanceof NetworkChangeReceiver);
        // The four-digit 1026 is accepted above, while 999 must throw IllegalArgumentException.
        try {
            AthenaAnalytics.getInstance(999);
            fail("a three-digit app id is refused");
        } catch (IllegalArgumentException expected) {
        }
    }
}
