/*
 * A Volley HTTP stack whose connections do not follow redirects, so a redirect response comes back
 * to the caller as is.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class NoRedirectHurlStack extends HurlStack {
    final LocationSyncManager syncManager;

    NoRedirectHurlStack(LocationSyncManager syncManager){
        super();
        this.syncManager = syncManager;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = super.createConnection(url);
        // This per-connection setting leaves the static default for other HttpURLConnection users
        // unchanged.
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
