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

public class LocationSyncManager {
    private static final String TAG = HttpErrorListener.StringDecoder.decrypt("");

    private Service service;
    private RequestQueue requestQueue;
    private List pendingLocations = new ArrayList();
    private Boolean syncing = false;

    private LocationStore locationStore;

    public LocationSyncManager(BackgroundGeolocationService service, LocationStore locationStore) {
        this.service = service;
        this.locationStore = locationStore;
        requestQueue = Volley.newRequestQueue(this.service, new NoRedirectHurlStack(this));
    }

    public void startSync() {
        if (syncing) {
            TSLog.logRaw(HttpErrorListener.StringDecoder.decrypt(""));
            return;
        }
        syncing = true;
        if (Settings.getBatchSync()) {
            syncBatch();
        } else {
            syncNext();
        }
    }

    private void syncNext() {
        LocationRecord location = locationStore.first();
        if (location != null) {
            requestQueue.add(buildRequest(location));
        } else {
            finishSync();
        }
    }

    private void syncBatch() {
        List batch = locationStore.fetch(Settings.getMaxBatchSize());
        if (batch.size() > 0) {
            requestQueue.add(buildBatchRequest(batch));
        } else {
            finishSync();
        }
    }

    private JsonHttpRequest buildRequest(final LocationRecord location) {
        TSLog.logVerbose(HttpErrorListener.StringDecoder.decrypt("") + location.id);
        JsonHttpRequest request = null;
        try {
            JSONObject params = Settings.getParams();
            params.put(HttpErrorListener.StringDecoder.decrypt(""), location.json);
            request = new JsonHttpRequest(Settings.getHttpMethod(), Settings.getUrl(), params, Settings.getHeaders(), new LocationSuccessListener(this, location), new HttpErrorListener(this, location));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return request;
    }

    private JsonHttpRequest buildBatchRequest(List locations) {
        TSLog.logPrefixed(HttpErrorListener.StringDecoder.decrypt(""));
        JsonHttpRequest request = null;
        JSONArray params = new JSONArray();


        for (Iterator it = locations.iterator(); it.hasNext();) {
            LocationRecord l = (LocationRecord) it.next();
            params.put(l.json);
        }
        try {
            JSONObject wrappedParam = Settings.getParams();
            wrappedParam.put(HttpErrorListener.StringDecoder.decrypt(""), params);

            request = new JsonHttpRequest(Settings.getHttpMethod(), Settings.getUrl(), wrappedParam, Settings.getHeaders(), new SuccessListener(this, locations), new ListErrorListener(this, locations));
            request.setTag(this);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return request;
    }

    private void finishSync() {
        BundleEvent syncEvent = new BundleEvent(HttpErrorListener.StringDecoder.decrypt(""));
        Bundle data = syncEvent.getBundle();
        data.putBoolean(HttpErrorListener.StringDecoder.decrypt(""), true);

        JSONArray jsonArray = new JSONArray();
        for (Object o : pendingLocations) {
            LocationRecord l = (LocationRecord) o;
            jsonArray.put(l.json);
        }

        data.putString(HttpErrorListener.StringDecoder.decrypt(""), jsonArray.toString());
        syncing = false;
        pendingLocations.clear();
        EventBus.getDefault().post(syncEvent);
    }

    public boolean isSyncing() {
        return syncing;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) this.service.getSystemService(HttpErrorListener.StringDecoder.decrypt(""));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    void handleBatchResult(Boolean success, List locations) {
        if (success) {
            for (Object locationObject : locations) {
                LocationRecord l = (LocationRecord) locationObject;
                pendingLocations.add(l);
            }
            locationStore.removeAll(locations);
            syncBatch();
        } else {
            locationStore.releaseAll(locations);
        }
    }

    void handleResult(Boolean success, LocationRecord location) {
        if (success) {
            pendingLocations.add(location);
            locationStore.remove(location);
            syncNext();
        } else {
            locationStore.release(location);
        }
    }

    void handleError(VolleyError error) {
        syncing = false;
        EventBus.getDefault().post(error);

        String errorMessage = error.getMessage();

        Bundle event = new Bundle();
        event.putString(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt(""));
        event.putBoolean(HttpErrorListener.StringDecoder.decrypt(""), true);
        event.putString(HttpErrorListener.StringDecoder.decrypt(""), "");

        int httpStatus = 0;
        String responseText = null;
        if (error.networkResponse != null) {
            httpStatus = error.networkResponse.statusCode;
            responseText = new String(error.networkResponse.data);
            event.putString(HttpErrorListener.StringDecoder.decrypt(""), responseText);
            if (responseText.length() > 500) { responseText = responseText.substring(0, 500); }
        }
        event.putInt(HttpErrorListener.StringDecoder.decrypt(""), httpStatus);

        EventBus.getDefault().post(event);

        Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt(""));
        Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt("") + httpStatus);
        if (errorMessage != null) {
            Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt("") + errorMessage);
        } else {
            Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt("") + error.toString());
        }
        if (responseText != null) {
            Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt("") + responseText);
        }
        Log.i(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt(""));
    }
}
