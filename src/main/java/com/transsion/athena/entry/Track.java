/*
 * Holds one event's tid, name, JSON text and save flag, which TrackManager sets to one of the
 * SAVE_FLAG constants when it routes the track.
 */
package com.transsion.athena.entry;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * event descriptor
 */
public class Track implements Serializable {
    /**
     * save in file
     */
    public static final int SAVE_FLAG_TO_FILE = 0;
    /**
     * insert database
     */
    public static final int SAVE_FLAG_TO_DB = 1;
    /**
     * never save
     */
    public static final int SAVE_FLAG_NONE = -1;
    private long tid;
    private String eventName;
    /**
     * setJson keeps the object's string form, so later changes to that JSONObject are not seen,
     * and a null argument throws.
     */
    private String jsonData;
    /**
     * Stays 0, equal to SAVE_FLAG_TO_FILE, until setFlag is called.
     */
    private int flag;
    private boolean hasSent = false;

    public String getEventName() {
        return eventName;
    }

    public long getTid() {
        return tid;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public void setEventName(String event) {
        this.eventName = event;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJson(JSONObject jsonValue) {
        jsonData = jsonValue.toString();
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public boolean isHasSent() {
        return hasSent;
    }

    public void setHasSent(boolean hasSent) {
        this.hasSent = hasSent;
    }
}
