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
    private static final String TAG = HttpErrorListener.StringDecoder.decrypt("");
    private JSONObject headers;
    public JsonHttpRequest(int method, String url, JSONObject data, JSONObject headers, Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, data, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        setTag(url);
        this.headers = headers;
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        TSLog.logVerbose(HttpErrorListener.StringDecoder.decrypt("") + response.statusCode);

        String data = null;
        Bundle event = new Bundle();
        event.putString(HttpErrorListener.StringDecoder.decrypt(""), HttpErrorListener.StringDecoder.decrypt(""));
        event.putInt(HttpErrorListener.StringDecoder.decrypt(""), response.statusCode);
        event.putBoolean(HttpErrorListener.StringDecoder.decrypt(""), true);

        if (response.data != null) {
            data = new String(response.data);
            event.putString(HttpErrorListener.StringDecoder.decrypt(""), data);
        }
        EventBus.getDefault().post(event);

        // Anything other than 200, 201, 204 or 401 is reported as an error.
        if ((response.statusCode != 200)
                && (response.statusCode != 201)
                && (response.statusCode != 204)
                && (response.statusCode != 401)) {
            if (data != null) {
                TSLog.logError(HttpErrorListener.StringDecoder.decrypt(""));
                Log.i(HttpErrorListener.StringDecoder.decrypt(""), data);
                VolleyError error = new VolleyError(HttpErrorListener.StringDecoder.decrypt("") + response.statusCode);
                return Response.error(error);
            }
            VolleyError error = new VolleyError(HttpErrorListener.StringDecoder.decrypt(""));
            return Response.error(error);
        }
        JSONObject json = new JSONObject();
        try {
            if (data != null && data.length() > 0) {
                json = new JSONObject(data);
            }
        } catch (JSONException e) {
            TSLog.logWarning(HttpErrorListener.StringDecoder.decrypt(""));
        }

        return Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public Map getHeaders() {
        Map headerMap = new HashMap();
        Iterator<String> iterator = headers.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    headerMap.put(key, headers.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return headerMap;
    }
}
