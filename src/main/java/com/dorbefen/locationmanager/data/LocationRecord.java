package com.dorbefen.locationmanager.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stored location: its row id, its key and its data as JSON.
 */
public class LocationRecord {
    public final LocationStore store;
    public final Integer id;
    public final String key;
    public JSONObject json;
    /**
     * Starts false.
     */
    public boolean deleted = false;

    public LocationRecord(LocationStore store, int id, String key, String data) {
        this.store = store;
        this.id = id;
        this.key = key;
        // If data is not valid JSON, the error is only printed and json stays null.
        try {
            this.json = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
