package com.transsion.ga;

import com.transsion.athena.data.TrackData;

/**
 * Holds a track call made while DataStats.debug was false, for later replay.
 */
public class PendingEvent {
    String eventName;
    TrackData data;
    int appId;

    public PendingEvent(String name, TrackData data1,int mode) {
        eventName = name;
        data = data1;
        appId = mode;
    }
}
