/*
 * Uploads stored LocationRecords to the configured server over Volley, either one record per
 * request or in batches, and reports the outcome on the default EventBus. startSync sets the
 * syncing flag and starts a chain of requests. After each successful response, handleResult or
 * handleBatchResult adds the sent records to pendingLocations, deletes them from the LocationStore
 * and requests the next record or batch. When the store yields nothing more, finishSync posts all
 * sent records as one JSON array, clears the list and resets the flag. handleError also resets the
 * flag and posts the error with its status code and body.
 */
package com.dorbefen.locationmanager.http;

import android.app.Service;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.BackgroundGeolocationService;
import com.dorbefen.locationmanager.TSLog;
import com.dorbefen.locationmanager.data.LocationRecord;
import com.dorbefen.locationmanager.data.LocationStore;
import com.dorbefen.locationmanager.event.BundleEvent;
import com.dorbefen.locationmanager.settings.Settings;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class LocationSyncManager{
    private static final String TAG = StringDecoder.decrypt("");
    private RequestQueue requestQueue;
    private Service service;
    private LocationStore locationStore;
    /**
     * Holds the LocationRecords the server accepted during the current run. It is emptied only in
     * finishSync.
     */
    private List pendingLocations = new ArrayList();

    /**
     * Stops startSync from starting a second run while one is in progress. startSync sets it, and
     * finishSync or handleError clears it.
     */
    private Boolean syncing = false;

    public LocationSyncManager(BackgroundGeolocationService service, LocationStore locationStore) {
        this.service = service;
        this.locationStore = locationStore;
        this.requestQueue = Volley.newRequestQueue(this.service, new NoRedirectHurlStack(this));
    }

    /**
     * Build a network request for a single location
     */
    private JsonHttpRequest buildRequest(final LocationRecord location) {
        TSLog.logInfo(StringDecoder.decrypt("") + location.id);
        JsonHttpRequest request = null;
        try {
            // Settings.getParams supplies the base body, and the location's JSON is added under
            // one more key. If that throws a JSONException, the method returns null.
            JSONObject params = Settings.getParams();
            params.put(StringDecoder.decrypt(""), location.json);
            request = new JsonHttpRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new LocationSuccessListener(this, location), new HttpErrorListener(this, location));
            // Replaces the URL tag that the JsonHttpRequest constructor set with this manager.
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }
    /**
     * Build a network request for a list of locations
     */
    private JsonHttpRequest buildBatchRequest(final List locations) {
        TSLog.logDebug(StringDecoder.decrypt(""));
        JsonHttpRequest request = null;
        JSONArray locationsArray = new JSONArray();

        // The records go into the array in the order the store returned them.
        for (Iterator i = locations.iterator(); i.hasNext(); ) {
            LocationRecord record = (LocationRecord) i.next();
            locationsArray.put(record.json);
        }
        try {
            JSONObject params = Settings.getParams();
            params.put(StringDecoder.decrypt(""), locationsArray);
            // The success and error listeners both receive the same list this batch was built
            // from.
            request = new JsonHttpRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new SuccessListener(this, locations), new ListErrorListener(this, locations));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }
    void handleError(VolleyError error)
    {
        // Clearing the flag lets a later startSync begin a new run.
        syncing = false;
        EventBus.getDefault().post(error);

        String errorMsg = error.getMessage();
        // statusCode stays 0 and data stays null when the error carries no network response, as
        // when no reply arrived.
        int statusCode = 0;
        String data = null;

        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putBoolean(StringDecoder.decrypt(""), true);
        event.putString(StringDecoder.decrypt(""), "");

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = new String(error.networkResponse.data);
            event.putString(StringDecoder.decrypt(""), data);
            // The event receives the full body, and only the logged copy is cut. For example, a
            // 1200-character body logs just its first 500 characters.
            if (data.length() > 500) {
                data = data.substring(0, 500);
            }
        }
        event.putInt(StringDecoder.decrypt(""), statusCode);

        EventBus.getDefault().post(event);

        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + statusCode);
        if (errorMsg != null) {
                Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + errorMsg);
        } else {
                Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + error.toString());
        }
        if (data != null) {
            Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt("") + data);
        }
        Log.i(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
    }

    /**
     * Handle the outcome of a single-location request
     */
    void handleResult(Boolean response, LocationRecord location) {
        // On success, the record joins pendingLocations, is deleted from the store and the next
        // record is taken, so requests go out one at a time. On failure, the record is only
        // released back to the store and no further request is queued.
        if (response) {
            this.pendingLocations.add(location);
            this.locationStore.delete(location);
            this.syncNext();
        }
        else {
            this.locationStore.release(location);
        }
    }
    /**
     * Handle the outcome of a batch request
     */
    void handleBatchResult(Boolean response, List locationList) {
        // On success, the next batch of up to Settings.getMaxBatchSize() records is taken. On
        // failure, the whole list is released and no further request is queued.
        if (response) {
            for(Iterator i = locationList.iterator(); i.hasNext();) {
                LocationRecord location = (LocationRecord) i.next();
                this.pendingLocations.add(location);
            }
            this.locationStore.deleteBatch(locationList);
            this.syncBatch();
        }
        else {
            this.locationStore.releaseBatch(locationList);
        }
    }

    private void syncNext() {
        // A null from takeNext means no record is left, which ends the run.
        LocationRecord location = this.locationStore.takeNext();
        if (location != null) {
            this.requestQueue.add(this.buildRequest(location));
        } else {
            this.finishSync();
        }
    }

    private void syncBatch() {
        List locations = this.locationStore.takeBatch(Settings.getMaxBatchSize());
        // An empty list from takeBatch ends the run the same way.
        if (locations.size() > 0) {
            this.requestQueue.add(this.buildBatchRequest(locations));
        } else {
            this.finishSync();
        }
    }

    private void finishSync() {
        BundleEvent event = new BundleEvent(StringDecoder.decrypt(""));
        Bundle data = event.getBundle();
        data.putBoolean(StringDecoder.decrypt(""), true);

        JSONArray records = new JSONArray();
        // Collects the JSON of every record sent in this run, in the order sent, into the event's
        // string payload.
        for(Iterator i = pendingLocations.iterator(); i.hasNext();) {
            LocationRecord location = (LocationRecord) i.next();
            records.put(location.json);
        }
        data.putString(StringDecoder.decrypt(""), records.toString());

        // The flag and the list are reset before posting, so a subscriber handling the event sees
        // isSyncing false and can start a new run with an empty list.
        this.syncing = false;
        this.pendingLocations.clear();
        // Notify subscribers that syncing is done
        EventBus.getDefault().post(event);
    }

    public void startSync() {
        if (this.syncing) {
            TSLog.logRaw(StringDecoder.decrypt(""));
            return;
        }
        this.syncing = true;
        // Settings.getBatchSync chooses the mode once for the whole run.
        if (Settings.getBatchSync()) {
            this.syncBatch();
        } else {
            this.syncNext();
        }
    }

    public boolean isSyncing() {
        return this.syncing;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager conn = (ConnectivityManager) service.getSystemService(StringDecoder.decrypt(""));
        NetworkInfo net = conn.getActiveNetworkInfo();
        // Returns true only when there is an active network and it reports being connected.
        return (net != null) && net.isConnected();
    }
}
