/*
 * Handles a failed batch upload. It passes the Volley error to the sync manager's handleError,
 * then reports the whole list as failed through handleBatchResult(false, ...).
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.List;

class ListErrorListener implements Response.ErrorListener {
    final LocationSyncManager uploader;
    final List locations;

    ListErrorListener(LocationSyncManager aUploader, List aLocations) {
        this.uploader = aUploader;
        this.locations = aLocations;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.uploader.handleError(error);
        this.uploader.handleBatchResult(false, this.locations);
    }
}
