/*
 * Handles a failed upload of a single location record. It passes the Volley error to the sync
 * manager, logs it, and then reports that record as not sent.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;

class HttpErrorListener implements Response.ErrorListener {
    final LocationSyncManager uploader;
    final LocationRecord record;

    HttpErrorListener(LocationSyncManager aUploader, LocationRecord aLocation) {
        this.uploader = aUploader;
        this.record = aLocation;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        this.uploader.handleError(error);
        TSLog.logError(StringDecoder.decrypt("")
                + error);
        // The failure result is reported last, after the error has already been handed on and
        // logged.
        this.uploader.handleResult(false, this.record);
    }
}
