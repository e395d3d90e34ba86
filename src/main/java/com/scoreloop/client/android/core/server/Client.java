/*
 * Minimal HTTP client for the Scoreloop server. runInBackground queues work on one thread, and
 * send does a blocking JSON POST.
 */
package com.scoreloop.client.android.core.server;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Scoreloop server, one request at a time, on a background thread.
 */
public class Client {
    private final String _serverUrl;
    /**
     * One thread means queued work runs strictly one at a time, in order.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();

    public Client(final String serverUrl) {
        _serverUrl = serverUrl;
    }

    public void runInBackground(final Runnable runnable) {
        _executor.execute(runnable);
    }

    /**
     * Posts the request to the path on the server and returns its answer. An answer other than
     * 200 OK throws.
     */
    public JSONObject send(final String path, final JSONObject request) throws IOException, JSONException {
        // The path is added straight to the base, so "/session" becomes SERVER_URL followed by
        // "/session".
        final HttpPost post = new HttpPost(_serverUrl + path);
        post.setEntity(new StringEntity(request.toString(), "UTF-8"));
        // A new HTTP client for every call, so no connection state is shared between requests.
        final HttpResponse response = new DefaultHttpClient().execute(post);
        // The body is read before the status check.
        final String answer = EntityUtils.toString(response.getEntity());
        if (response.getStatusLine().getStatusCode() != 200) {
            // The exception message holds the path and status line, not the body.
            throw new IOException(path + ": " + response.getStatusLine());
        }
        // An answer that is not a JSON object throws JSONException.
        return new JSONObject(answer);
    }
}
