/*
 * Contract for objects that add their fields to a shared JSONObject.
 */
package com.transsion.athena.entry.event;

import org.json.JSONObject;

public interface JsonBuilder {
    void buildJson(JSONObject json);
}
