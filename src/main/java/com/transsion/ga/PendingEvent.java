package com.transsion.ga;

import com.transsion.athena.data.TrackData;

/**
 * Holds a track call made while DataStats.started was false, for later replay.
 */
public class PendingEvent {
    String eventName;
    TrackData data;
    int appId;

    public PendingEvent(String eventName, TrackData data,int appId) {
        this.eventName = eventName;
        this.data = data;
        this.appId = appId;
    }
}
