/*
 * Checks that an Activity's resume and pause produce page records under the tid set with setPVTid.
 * After the controller sets up and pauses the activity, AppRun.records() holds two records in
 * order, an enter and then an exit, and each names the Activity class as its page.
 */
package com.transsion.athenacust;

import static org.junit.Assert.*;

import android.app.Activity;

import app.AppRun;

import com.transsion.ga.AthenaAnalytics;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PageViewTest {

    @Test
    public void aResumedAndPausedActivityLeavesEnterAndExitRecords() throws Exception {
        AppRun.start(null);
        AthenaAnalytics.setPVTid(1026);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.pause();
        AppRun.idle();

        List<JSONObject> records = AppRun.records();
        assertEquals(2, records.size());
        JSONObject enter = records.get(0).getJSONArray("events").getJSONObject(0);
        JSONObject exit = records.get(1).getJSONArray("events").getJSONObject(0);
        assertEquals(1026, records.get(0).getInt("tid"));
        assertEquals("enter", enter.getString("event"));
        assertEquals("android.app.Activity", enter.getString("page"));
        // Each record fills only its own timestamp and leaves the other at 0, and the exit time
        // must not precede the enter time.
        assertTrue(enter.getLong("enter_ts") > 0);
        assertEquals(0, enter.getLong("exit_ts"));
        assertEquals("exit", exit.getString("event"));
        assertEquals("android.app.Activity", exit.getString("page"));
        assertEquals(0, exit.getLong("enter_ts"));
        assertTrue(exit.getLong("exit_ts") >= enter.getLong("enter_ts"));
    }
}
