/*
 * Turns tracks into EventRecord objects in two ways: mergeTrack folds a track's JSON into the
 * record's shifty data and saves it, while save puts one record into a TrackBuffer and commits it.
 * flushFiles later scans the event directory for a tid's files, adds each to the buffer, deletes
 * them and commits once. One HeaderBuilder is shared by every fill.
 */
package com.transsion.athena.data.store;

import android.util.Log;

import app.athena.upload.FileUploader;
import app.athena.util.AthenaUtils;
import app.util.MessageBuilder;

import com.transsion.athena.data.TrackBuffer;
import com.transsion.athena.entry.Track;
import com.transsion.athena.entry.event.EventRecord;
import com.transsion.athena.entry.event.HeaderBuilder;
import com.transsion.core.deviceinfo.DeviceInfo;

import java.io.File;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * methods related to event saving
 */
public class TrackSaver {

    private HeaderBuilder header = new HeaderBuilder();

    /**
     * Copies the buffer's tid and the device GAID into the shared header and attaches it, so the
     * buffer's tid must be set first.
     */
    private void fillHeader(TrackBuffer bb) {
        header.setTid(bb.getTid());
        header.setGaid(DeviceInfo.getGAId());
        bb.setHeader(header);
    }

    public void mergeTrack(Track track) {
        try {
            JSONObject jsonObject = new JSONObject(track.getJsonData());
            Iterator<String> iterator = jsonObject.keys();
            EventRecord event = new EventRecord(track, track.getEventName());
            JSONObject result = new JSONObject();
            // If the record's shifty data is not a JSON object, this constructor throws and the
            // catch below drops the whole merge.
            JSONObject existJson = new JSONObject(event.getShiftyData());
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = jsonObject.get(key);
                String[] split = key.split("&");
                // Array values are concatenated onto any array under the same key before the "&"
                // suffix is checked, so ["a"] over ["x"] gives ["x","a"].
                if (value.getClass().getName().contains("JSONArray")) {
                    JSONArray newArray = new JSONArray();
                    if (existJson.has(key)) {
                        newArray = existJson.getJSONArray(key);
                    }
                    JSONArray newValue = (JSONArray) value;
                    for (int i = 0; i < newValue.length(); i++) {
                        newArray.put(newValue.get(i));
                    }
                    existJson.put(key, newArray);
                } else if (split.length > 2) {
                    // More than one "&" aborts the whole merge through the outer catch, so nothing
                    // from this track is saved.
                    throw new IllegalArgumentException("value &  > 2");
                } else if (split.length == 1) {
                    try {
                        result.put(key, value);
                    } catch (Exception ex) {
                        AthenaUtils.logger.e(Log.getStackTraceString(ex));
                    }
                } else if (split.length == 2) {
                    // Suffixes other than add and append leave the key out of both objects.
                    if (existJson.has(key)) {
                        if ("add".equals(split[1])) {
                            long exist = existJson.getLong(key);
                            // Sums as longs under the suffixed key: stored "count&add":3 plus 2
                            // becomes 5. A non-integer value throws and drops the merge.
                            existJson.put(key, Long.parseLong(value + "") + exist);
                        } else if ("append".equals(split[1])) {
                            JSONArray array = existJson.getJSONArray(key);
                            array.put(value);
                            existJson.put(key, array);
                        }
                    } else {
                        if ("add".equals(split[1])) {
                            existJson.put(key, value);
                        } else if ("append".equals(split[1])) {
                            JSONArray array = new JSONArray();
                            array.put(value);
                            existJson.put(key, array);
                        }
                    }
                }
            }
            event.setFixedData(result.toString());
            event.setShiftyData(existJson.toString());
            event.save();
        } catch (Exception ex) {
            AthenaUtils.logger.e(Log.getStackTraceString(ex));
        }
    }

    public void save(TrackBuffer bb, Track track) {
        bb.setTid(track.getTid());
        // Upload mode is set to 1 here whatever the caller set.
        bb.setUploadMode(1);
        fillHeader(bb);
        EventRecord event = new EventRecord(track, track.getEventName());
        event.setFixedData(track.getJsonData());
        event.setShiftyData("");
        bb.addEvent(event);
        bb.commit();
    }

    public void flushFiles(TrackBuffer bb) {
        List<File> listEvents = FileUploader.listSortedFiles(EventRecord
                .getDirPath());
        // A null or empty listing returns before commit.
        if (listEvents == null || listEvents.size() == 0) {
            return;
        }
        String prefix = MessageBuilder.of("").append(bb.getTid()).append("_").toString();
        for (File file : listEvents) {
            if (file.isFile()) {
                String path = file.getName();
                // Takes only this tid's files ending in "event" and under 921600 bytes; larger
                // ones stay on disk.
                if (path.startsWith(prefix) && path.endsWith("event") && file.length() < 1024 * 900) {
                    // The event name lies between the first "_" and the first ".":
                    // "12_click.event" gives "click".
                    String eventName = path.substring(path.indexOf("_") + 1,
                            path.indexOf("."));
                    fillHeader(bb);
                    Track track = new Track();
                    track.setTid(bb.getTid());
                    track.setFlag(Track.SAVE_FLAG_TO_DB);
                    bb.addEvent(new EventRecord(track, eventName));
                    // Both files are deleted once the record is in the buffer, before the single
                    // commit below.
                    new File(EventRecord.getEventFilePath(bb.getTid(), eventName))
                            .delete();
                    new File(EventRecord.getShiftFilePath(bb.getTid(), eventName))
                            .delete();
                }
            }
        }
        bb.commit();
    }

}
