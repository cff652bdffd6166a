/*
 * Buffers one tid's EventRecords. On commit, it writes the optional header's fields and an
 * "events" array into a single JSON record and passes it, with the tid and upload mode, to
 * DiskSubmitter.submitFile. submit then asks the submitter to send the stored records for that
 * tid.
 */
package com.transsion.athena.data;

import android.util.Log;

import app.athena.util.AthenaUtils;

import com.transsion.athena.data.submit.DiskSubmitter;
import com.transsion.athena.entry.event.EventRecord;
import com.transsion.athena.entry.event.HeaderBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects one tid's events under a header and hands them to the cache as one record.
 */
public class TrackBuffer {

    private final DiskSubmitter submitter;
    private final List<EventRecord> events = new ArrayList<>();
    private HeaderBuilder header;
    private long tid;
    /**
     * This value is passed unchanged to submitFile with each committed record.
     */
    private int uploadMode;

    public TrackBuffer(DiskSubmitter submitter) {
        this.submitter = submitter;
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    public long getTid() {
        return tid;
    }

    public void setUploadMode(int uploadMode) {
        this.uploadMode = uploadMode;
    }

    public void setHeader(HeaderBuilder header) {
        this.header = header;
    }

    public void addEvent(EventRecord event) {
        events.add(event);
    }

    /**
     * Writes the header's fields and an "events" array as one record line, then clears the events.
     */
    public void commit() {
        // With no events, nothing is written and no empty record is created.
        if (events.isEmpty()) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            // Without a header, the record holds only the "events" array.
            if (header != null) {
                header.buildJson(record);
            }
            JSONArray array = new JSONArray();
            for (EventRecord event : events) {
                JSONObject json = new JSONObject();
                event.buildJson(json);
                array.put(json);
            }
            record.put("events", array);
            submitter.submitFile(record.toString(), tid, uploadMode);
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
        // The events are cleared whether or not the write succeeded, so a batch that failed is not
        // retried by the next commit.
        events.clear();
    }

    /**
     * Returns the submitter's answer for this buffer's current tid.
     */
    public boolean submit() {
        return submitter.submitRecords(tid);
    }
}
