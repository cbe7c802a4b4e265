/*
 * Bridges Cordova's exec calls to the location adapter. execute matches each action string, reads
 * that action's arguments from the JSONArray, and hands the adapter a PluginCallback that turns
 * the adapter's answer into a PluginResult. The adapter is built once in pluginInitialize, and
 * every action relies on that having happened. Actions whose adapter method returns a value, or
 * returns nothing, answer at once; the rest answer when the adapter calls back. For "on" the
 * callback stays registered, so one listener can receive many results.
 */
package com.dorbefen.locationmanager.cordova;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location manager's Cordova plug-in: maps each action of the web page's
 * cordova.exec onto the adapter's method of the same name.
 */
public class BackgroundGeolocationPlugin extends CordovaPlugin {
    private BackgroundGeolocation adapter;

    @Override
    protected void pluginInitialize() {
        // Built from the activity once per plug-in; execute reads this field without a null check.
        adapter = new BackgroundGeolocation(cordova.getActivity());
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only "on" keeps its callback, because an event listener may answer many times; every
        // other action answers once, and Cordova then drops the callback.
        TSCallback callback = new PluginCallback(callbackContext, action.equals("on"));
        if (action.equals("configure")) {
            adapter.configure(args.getJSONObject(0), callback);
        } else if (action.equals("start")) {
            adapter.start(callback);
        } else if (action.equals("stop")) {
            // The adapter gives no answer here, so the plug-in sends an empty success itself right
            // after the call.
            adapter.stop();
            callbackContext.success();
        } else if (action.equals("startGeofences")) {
            adapter.startGeofences();
            callbackContext.success();
        } else if (action.equals("startSchedule")) {
            // startSchedule, getGeofences and getOdometer return their value directly; sending it
            // through the callback gives it the same type mapping as the asynchronous answers.
            callback.success(adapter.startSchedule());
        } else if (action.equals("setConfig")) {
            adapter.setConfig(args.getJSONObject(0), callback);
        } else if (action.equals("changePace")) {
            adapter.changePace(args.getBoolean(0), callback);
        } else if (action.equals("getCurrentPosition")) {
            adapter.getCurrentPosition(args.getJSONObject(0), callback);
        } else if (action.equals("sync")) {
            adapter.sync(callback);
        } else if (action.equals("getCount")) {
            adapter.getCount(callback);
        } else if (action.equals("getLocations")) {
            adapter.getLocations(callback);
        } else if (action.equals("insertLocation")) {
            adapter.insertLocation(args.getJSONObject(0), callback);
        } else if (action.equals("clearDatabase")) {
            adapter.clearDatabase(callback);
        } else if (action.equals("addGeofence")) {
            adapter.addGeofence(args.getJSONObject(0), callback);
        } else if (action.equals("addGeofences")) {
            adapter.addGeofences(args.getJSONArray(0), callback);
        } else if (action.equals("getGeofences")) {
            callback.success(adapter.getGeofences());
        } else if (action.equals("removeGeofence")) {
            adapter.removeGeofence(args.getString(0), callback);
        } else if (action.equals("removeGeofences")) {
            adapter.removeGeofences(callback);
        } else if (action.equals("getOdometer")) {
            callback.success(adapter.getOdometer());
        } else if (action.equals("resetOdometer")) {
            adapter.resetOdometer();
            callbackContext.success();
        } else if (action.equals("on")) {
            adapter.on(args.getString(0), callback);
        } else {
            // Returning false tells Cordova the action is unknown, and Cordova then answers the
            // page with an error itself.
            return false;
        }
        return true;
    }

    /**
     * Answers the adapter's results through Cordova; a listener keeps its callback.
     */
    static class PluginCallback implements TSCallback {
        private final CallbackContext context;
        private final boolean keep;

        PluginCallback(CallbackContext context, boolean keep) {
            this.context = context;
            this.keep = keep;
        }

        @Override
        public void success(Object result) {
            send(PluginResult.Status.OK, result);
        }

        @Override
        public void error(Object error) {
            send(PluginResult.Status.ERROR, error);
        }

        /**
         * Picks the PluginResult constructor by runtime type, in this order: JSON object, JSON
         * array, boolean, integer, then any other number as a float, so a Double 2.5 becomes 2.5f.
         * Everything else, null included, goes through String.valueOf, so null arrives as the text
         * "null".
         */
        private void send(PluginResult.Status status, Object value) {
            PluginResult result;
            if (value instanceof JSONObject) {
                result = new PluginResult(status, (JSONObject) value);
            } else if (value instanceof JSONArray) {
                result = new PluginResult(status, (JSONArray) value);
            } else if (value instanceof Boolean) {
                result = new PluginResult(status, (Boolean) value);
            } else if (value instanceof Integer) {
                result = new PluginResult(status, (Integer) value);
            } else if (value instanceof Number) {
                result = new PluginResult(status, ((Number) value).floatValue());
            } else {
                result = new PluginResult(status, String.valueOf(value));
            }
            // Set on every answer, errors included, so an error sent to an "on" listener does not
            // end that listener.
            result.setKeepCallback(keep);
            context.sendPluginResult(result);
        }
    }
}
