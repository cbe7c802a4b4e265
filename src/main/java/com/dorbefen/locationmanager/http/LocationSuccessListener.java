/*
 * Passes a successful server response for one LocationRecord to its LocationSyncManager as
 * handleResult(true, location) and ignores the response body.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

/**
 * Listener receives a JSONObject of the server's response
 */
class LocationSuccessListener implements Response.Listener<JSONObject> {
    final LocationSyncManager owner;
    final LocationRecord location;

    LocationSuccessListener(LocationSyncManager owner, LocationRecord location) {
        super();
        this.owner = owner;
        this.location = location;
    }

    public void handleResponse(JSONObject response) {
        // The owner then deletes the record from the store and sends the next one.
        this.owner.handleResult(true, location);
    }

    @Override
    public void onResponse(JSONObject response) {
        handleResponse(response);
    }
}
