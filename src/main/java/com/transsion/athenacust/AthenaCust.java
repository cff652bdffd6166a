package com.transsion.athenacust;

import android.os.Bundle;

import com.transsion.athena.data.TrackData;
import com.transsion.ga.AthenaAnalytics;

/**
 * One custom event for a tid, such as a page view, built in chained calls and tracked by submit.
 */
public class AthenaCust {

    private final String event;
    private final int tid;
    private final Bundle data = new Bundle();

    public AthenaCust(String event, int tid) {
        this.event = event;
        this.tid = tid;
    }

    /**
     * The page's enter and exit times and the time spent, with any extra values.
     */
    public AthenaCust trackPV(long enterTime, long exitTime, long duration, Bundle extras) {
        if (extras != null) {
            // Extras go in first, so their "enter_ts", "exit_ts" and "duration" are replaced by
            // the times given.
            data.putAll(extras);
        }
        data.putLong("enter_ts", enterTime);
        data.putLong("exit_ts", exitTime);
        data.putLong("duration", duration);
        return this;
    }

    public AthenaCust setPageUrl(String pageUrl) {
        data.putString("page", pageUrl);
        return this;
    }

    public void submit() {
        // The instance is looked up for this same tid. Its Bundle goes out uncopied, so changes
        // after submit alter later submits.
        AthenaAnalytics.getInstance(tid).track(event, new TrackData(data), tid);
    }
}
