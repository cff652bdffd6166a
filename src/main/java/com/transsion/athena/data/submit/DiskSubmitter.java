/*
 * Stores records in CacheManager rather than sending them, after initialising it with capacity
 * 1024 * 10000.
 */
package com.transsion.athena.data.submit;

import android.content.Context;

import app.athena.upload.CacheManager;

/**
 * file submitter
 */
public class DiskSubmitter extends Submitter {
    public DiskSubmitter(Context context) {
        super(context);
        CacheManager.init(context, 1024 * 10000);
    }

    /**
     * A non-zero persistence saves a foreground record; the result is always false.
     */
    @Override
    public boolean submitFile(String record, long tid, int persistence) {
        CacheManager.saveRecord(persistence != 0, tid, record);
        return false;
    }
}
