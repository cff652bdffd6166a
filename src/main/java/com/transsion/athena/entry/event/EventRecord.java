/*
 * Holds one named event for a tid as two JSON object strings, fixed data and shifty data, and
 * merges them into an outgoing JSONObject through buildJson. Tracks flagged SAVE_FLAG_TO_DB load
 * both strings from encrypted files on construction, and save writes them back; other tracks start
 * with shifty data "{}" and no fixed data. The static dirPath is set by each constructor, so the
 * static path helpers rely on an EventRecord having been built first.
 */
package com.transsion.athena.entry.event;

import app.cache.crypto.CacheCipher;
import app.athena.util.AthenaUtils;

import android.text.TextUtils;
import android.util.Log;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.Track;
import com.transsion.core.CoreUtil;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class EventRecord implements JsonBuilder {
    private long tid;
    private String eventName;
    private String fixedData;
    private String shiftyData = "{}";

    /**
     * Shared by all instances and reset on each construction to the files folder plus
     * DataStats.eventDirName at that moment.
     */
    private static String dirPath;

    public EventRecord(Track track, String event) {
        this.tid = track.getTid();
        this.eventName = event;
        dirPath = CoreUtil.getContext().getFilesDir() + File.separator + DataStats.eventDirName + File.separator;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdirs();
        }

        /*只有 flag 为 1 的事件才从本地文件读取已保存的数据*/
        if (track.getFlag() == Track.SAVE_FLAG_TO_DB) {
            String fixedText = CacheCipher.readDecrypted(new File(getEventFilePath(tid, eventName)));
            // A missing or empty file becomes "{}", so buildJson parses a valid object for saved
            // tracks.
            fixedData = TextUtils.isEmpty(fixedText) ? "{}" : fixedText;
            String shiftyText = CacheCipher.readDecrypted(new File(getShiftFilePath(tid, eventName)));
            shiftyData = TextUtils.isEmpty(shiftyText) ? "{}" : shiftyText;
        }
    }

    public static String getDirPath() {
        return dirPath;
    }

    public static String getEventFilePath(long tid, String eventName) {
        // Example: tid 12 and event "open" give "12_open.event" under dirPath, and
        // getShiftFilePath gives "12_open.shift".
        return dirPath + String.format(Locale.ENGLISH, "%d_%s.event", tid, eventName);
    }

    public static String getShiftFilePath(long tid, String eventName) {
        return dirPath + String.format(Locale.ENGLISH,"%d_%s.shift", tid, eventName);
    }

    public void save() {
        CacheCipher.writeEncrypted(getEventFilePath(tid, eventName), fixedData);
        CacheCipher.writeEncrypted(getShiftFilePath(tid, eventName), shiftyData);
    }

    @Override
    public String toString() {
        return "AppData{" +
                ", eventName='" + eventName + '\'' +
                ", fixedData='" + fixedData + '\'' +
                ", shiftyData='" + shiftyData + '\'' +
                '}';
    }

    @Override
    public void buildJson(JSONObject json) {
        try {
            json.put("event", eventName);
            // Fixed keys are copied first, so a shifty key of the same name overwrites them;
            // either may also overwrite the "event" value put above.
            if (null != fixedData && !TextUtils.isEmpty(fixedData)) {
                JSONObject obj = new JSONObject(fixedData);
                Iterator<String> it = obj.keys();
                while(it.hasNext()) {
                    String key  = it.next();
                    Object value= obj.get(key);
                    json.put(key, value);
                }
            }
            if (null != shiftyData && !TextUtils.isEmpty(shiftyData)) {
                JSONObject obj = new JSONObject(shiftyData);
                Iterator<String> it = obj.keys();
                while(it.hasNext()) {
                    String key  = it.next();
                    Object value= obj.get(key);
                    // Removes every "&add" and "&append" in the key, wherever they appear;
                    // example: "count&add" is sent as "count".
                    key= key.replace("&add", "").replace("&append", "");
                    json.put(key, value);
                }
            }
        }  catch (Exception e) {
            // A parse error stops the merge but keeps any keys already put into json.
            AthenaUtils.logger.e("buildJson error:" + e.getMessage());
            AthenaUtils.logger.e(Log.getStackTraceString(e));
        }

    }

    public void setFixedData(String fixedData) {
        this.fixedData = fixedData;
    }

    public String getShiftyData() {
        return shiftyData;
    }

    public void setShiftyData(String shiftyData) {
        this.shiftyData = shiftyData;
    }
}
