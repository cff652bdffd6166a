/*
 * Checks the delayed device report. Nothing is recorded 7 seconds after start, and one more second
 * of main-looper time yields a single record under tid 2. Its event carries the channel, model,
 * brand, Android release and mcc, plus a cl value containing an underscore.
 */
package com.transsion.ga;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Looper;

import app.AppRun;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {

    @Test
    public void theDeviceIsReportedUnderTid2EightSecondsAfterStart() throws Exception {
        AppRun.start(null);
        // Advancing the looper clock by 7 and then 1 second pins the report to the eighth second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        AppRun.idle();
        assertTrue(AppRun.records().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppRun.idle();
        List<JSONObject> records = AppRun.records();
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).getInt("tid"));
        JSONObject device = records.get(0).getJSONArray("events").getJSONObject(0);
        assertEquals("device", device.getString("event"));
        assertEquals("ch", device.getString("cn"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(Build.BRAND, device.getString("brand"));
        assertEquals(Build.VERSION.RELEASE, device.getString("aver"));
        assertTrue(device.has("mcc"));
        assertTrue(device.getString("cl").contains("_"));
    }
}
