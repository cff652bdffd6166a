/*
 * Tests how sessions change, renew and close, judged by the "scode" each event carries. Records
 * build up across calls, so indexes 0 to 4 follow one another through the whole test. After
 * changeSession, a "session" event that carries the Bundle's values and a new id is expected ahead
 * of the next click. A click past the session interval is also expected to be preceded by a new
 * session event. After closeSession, a click carries no id.
 */
package com.transsion.ga;

import static org.junit.Assert.*;

import android.os.Bundle;

import app.AppRun;

import com.transsion.athena.data.DataStats;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Reads only the first entry of a record's "events" array, so each check looks at one event
     * per record.
     */
    private static JSONObject event(List<JSONObject> records, int index) throws Exception {
        return records.get(index).getJSONArray("events").getJSONObject(0);
    }

    @Test
    public void sessionsChangeRenewAndClose() throws Exception {
        AppRun.start(null);
        // Taken before changeSession, so the id that changeSession produces can be shown to differ
        // from it.
        String first = DataStats.getSessionId();
        Bundle data = new Bundle();
        data.putString("user", "u1");
        AthenaAnalytics.changeSession(1026, data);
        AppRun.track("click", 1026, null, null);
        List<JSONObject> records = AppRun.records();
        assertEquals("session", event(records, 0).getString("event"));
        assertEquals("u1", event(records, 0).getString("user"));
        // Record 0 is the session event and record 1 the click, so both must carry this same new
        // id.
        String second = event(records, 0).getString("scode");
        assertNotEquals(first, second);
        assertEquals(second, event(records, 1).getString("scode"));

        // a track after the session interval renews the session first
        DataStats.setLastTime(System.currentTimeMillis() - DataStats.getSessionInterval() - 1000);
        // lastTime sits 1000 ms further back than the interval, so the gap before this click
        // exceeds the interval by one second.
        AppRun.track("click", 1026, null, null);
        records = AppRun.records();
        // Two records from before, then the renewal's session event at index 2 and the click at
        // index 3.
        assertEquals(4, records.size());
        assertEquals("session", event(records, 2).getString("event"));
        String third = event(records, 3).getString("scode");
        assertNotEquals(second, third);
        assertEquals(third, event(records, 2).getString("scode"));

        AthenaAnalytics.closeSession();
        AppRun.track("click", 1026, null, null);
        // The fifth record, after the close, must have no scode key at all.
        assertFalse(event(AppRun.records(), 4).has("scode"));
    }
}
