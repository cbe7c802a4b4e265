package com.dorbefen.locationmanager.adapter;

/**
 * Answers a call of the adapter: a JSONObject, a String, a number or a boolean.
 */
public interface TSCallback {
    /**
     * Receives the result of a call.
     */
    void success(Object result);

    /**
     * Receives the failure instead of success.
     */
    void error(Object error);
}
