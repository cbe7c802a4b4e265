package com.dorbefen.locationmanager.http;

import com.android.volley.Response;
import com.dorbefen.locationmanager.data.LocationRecord;

import org.json.JSONObject;

class LocationSuccessListener implements Response.Listener {
    final LocationSyncManager owner;
    final LocationRecord location;
    LocationSuccessListener(LocationSyncManager owner, LocationRecord location){
        this.owner = owner;
        this.location = location;
    }
    public void handleResponse(JSONObject response) {
        this.owner.handleResult(true, this.location);
    }
    @Override
    public void onResponse(Object response) { handleResponse((JSONObject) response); }
}
