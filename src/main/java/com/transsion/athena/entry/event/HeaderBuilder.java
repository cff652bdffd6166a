/*
 * Writes the header fields of an upload into a JSONObject: tid and time zone always, and the
 * identifiers and app version name only when DataStats does not block the tid. Version name and
 * GMT offset are read once when the builder is made, and setTid and setGaid supply the rest before
 * buildJson runs.
 */
package com.transsion.athena.entry.event;

import app.athena.util.AthenaUtils;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.config.ConfigManager;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.utils.AppUtil;

import org.json.JSONObject;

public class HeaderBuilder implements JsonBuilder {
    private long tid;
    private String gaid;
    private String versionName = "";
    private String timeZone = "";

    public HeaderBuilder() {
        versionName = AppUtil.getVersionName();
        timeZone = AthenaUtils.gmtOffset();
    }

    public void setGaid(String gaid) {
        // Falls back from the given id to the Android ID and then to the stored UUID, so gaid ends
        // empty only if all three are empty.
        if( TextUtils.isEmpty(gaid)) {
            this.gaid = DeviceInfo.getAndroidID();
        } else {
            this.gaid = gaid;
        }
        if (TextUtils.isEmpty(this.gaid)) {
            this.gaid = ConfigManager.getInstance().getUuid();
        }
    }

    public void setTid(long tid) {
        this.tid = tid;
    }

    @Override
    public void buildJson(JSONObject json) {
        try {
            json.put("tid", tid);
            json.put("tz", timeZone);
            if (!DataStats.isEventBlocked(tid)) {
                json.put("gaid", gaid);
                json.put("aid", DeviceInfo.getAndroidID());
                json.put("vid", versionName);
            }
        } catch (Exception e) {
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }
    }
}
