/*
 * Sends JSON requests through Volley with caller-supplied headers and turns each HTTP response
 * into a JSONObject result. The constructor sets a single-attempt retry policy, and getHeaders
 * copies the header JSONObject into a map whenever Volley asks for it. parseNetworkResponse posts
 * a Bundle describing the response on the default EventBus, then decides success or failure from
 * the status code.
 */
package com.dorbefen.locationmanager.http;

import android.os.Bundle;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorbefen.locationmanager.TSLog;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHttpRequest extends JsonObjectRequest {
    private static final String TAG = StringDecoder.decrypt("");

    /**
     * Header names and values for the request. getHeaders reads this every time it is called, so
     * it must be non-null.
     */
    private JSONObject headers;

    public JsonHttpRequest(int method, String url, JSONObject postParams, JSONObject headers,
            Response.Listener listener, Response.ErrorListener errorListener)
    {
        super(method, url, postParams, listener, errorListener);
        // A 20000 ms timeout, zero retries and a backoff multiplier of 1.0 mean each request is
        // tried once and fails after 20 seconds without a reply.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(
                20000,
                0,
                1.0F
        );
        setRetryPolicy(policy);
        setTag(url);

        this.headers = headers;
    }

    @Override
    public Map getHeaders() {
        Map params = new HashMap();
        Iterator iter = this.headers.keys();
        // A JSONException from getString ends the loop, so the returned map then holds only the
        // headers copied before the failing key.
        try {
            while (iter.hasNext()) {
                String k = (String) iter.next();
                if (k != null) {
                    params.put(k, this.headers.getString(k));
                }

            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return params;
    }
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.logInfo(StringDecoder.decrypt("") + response.statusCode);
        String rawString = null;
        Bundle event = new Bundle();
        event.putString(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
        event.putInt(StringDecoder.decrypt(""), response.statusCode);
        event.putBoolean(StringDecoder.decrypt(""), true);

        // The body is decoded with the platform default charset. Without a body, the event carries
        // no body string and rawString stays null.
        if (response.data != null) {
            rawString = new String(response.data);
            event.putString(StringDecoder.decrypt(""), rawString);
        }
        EventBus.getDefault().post(event);

        // Only 200, 201, 204 and 401 continue as success. For example, a 500 with a body logs that
        // body and returns an error whose message ends in 500. A 500 with no body returns an error
        // that does not include the code.
        if ((response.statusCode != 200) && (response.statusCode != 201) && (response.statusCode != 204) && (response.statusCode != 401)) {
            if (rawString != null) {
                TSLog.logError(StringDecoder.decrypt(""));
                Log.i(StringDecoder.decrypt(""), rawString);
                return Response.error(new VolleyError(StringDecoder.decrypt("") + response.statusCode));
            } else {
                return Response.error(new VolleyError(StringDecoder.decrypt("")));
            }
        }
        JSONObject result = new JSONObject();

        // An empty body, as a 204 usually has, or a body that does not parse as a JSON object
        // leaves result as an empty JSONObject instead of failing.
        if (rawString != null && rawString.length() > 0) {
            try {
                result = new JSONObject(rawString);
            } catch (JSONException e) {
                TSLog.logWarning(StringDecoder.decrypt(""));
            }
        }
        return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
    }
}
