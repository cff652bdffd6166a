/*
 * Wraps each event's JSON in a Track tagged with the appId and hands it to the AthenaWorker, which
 * holds it until a flush.
 */
package com.transsion.ga;

import com.transsion.athena.data.DataStats;
import com.transsion.athena.entry.Track;

import org.json.JSONException;
import org.json.JSONObject;

class EventSender {
    private AthenaWorker worker;

    /**
     * With a null worker, every sendEvent only reports a step.
     */
    public EventSender(AthenaWorker worker) {
        if (worker != null)
            this.worker = worker;
    }

    public void sendEvent(String eventName, JSONObject data,int appId) {
        if (worker != null) {
            Track track = new Track();
            track.setEventName(eventName);
            try {
                // Writes ts, event and possibly scode into the passed object itself. A
                // JSONException is only printed, and the track is still queued with whatever keys
                // were added.
                data.put("ts", System.currentTimeMillis());
                data.put("event", eventName);
                if(!DataStats.isEventBlocked(appId)){
                	// scode is only added when the appId is not blocked and the session is not closed.
                	if(!DataStats.isSessionClosed()){
            			data.put("scode",DataStats.getSessionId());
            		}
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            track.setJson(data);
            // The tid is the caller's appId, for example 2 for the device report.
            track.setTid(appId);
            DataStats.getStepCallBack().step(track.getTid(),122,"tid:"+track.getTid());
            worker.addTrack(track);
        }else{
        	DataStats.getStepCallBack().step(appId,202,"appId:"+appId);
        }
    }

    public AthenaWorker getWorker() {
        return worker;
    }

    public void setDelayTime(int time) {
        if (worker != null)
            worker.setFlushDelay(time);
    }
}
