/*
 * Handles a successful batch upload. It casts the response to JSONObject and reports the whole
 * list as sent via handleBatchResult(true, ...); the response content itself is not read.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;

import java.util.List;

import org.json.JSONObject;

class SuccessListener implements Response.Listener {
    final LocationSyncManager uploader;
    final List locations;

    SuccessListener(LocationSyncManager aUploader, List aLocations) {
        this.uploader = aUploader;
        this.locations = aLocations;
    }

    public void handleSuccess(JSONObject response) {
        this.uploader.handleBatchResult(true, this.locations);
    }

    @Override
    public void onResponse(Object response) {
        // A response that is not a JSONObject makes this cast throw ClassCastException.
        this.handleSuccess(((JSONObject)response));
    }
}
