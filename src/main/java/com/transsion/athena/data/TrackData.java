package com.transsion.athena.data;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event's values, given by the app as a Bundle.
 */
public class TrackData {

    private final Bundle bundle;

    /**
     * The Bundle is kept, not copied, so later changes to it show in the next getJsonObject.
     */
    public TrackData(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * A new object each call, holding the Bundle's entries.
     */
    public JSONObject getJsonObject() {
        JSONObject json = new JSONObject();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                try {
                    // When wrap gives null, put removes the key, so a value wrap cannot convert is
                    // left out.
                    json.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException ignored) {
                }
            }
        }
        return json;
    }
}
