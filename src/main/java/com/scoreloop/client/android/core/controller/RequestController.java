/*
 * Shared send path for the Scoreloop controllers. sendRequest runs the HTTP call on the session
 * client's single background thread. finish then runs on the main thread: it lets the subclass's
 * onResponse read the answer and tells the observer the outcome.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the requests to the Scoreloop server: sends a request through the session's client
 * in the background, reads the answer and tells the observer on the main thread.
 */
public abstract class RequestController {
    private final Session _session;
    private final RequestControllerObserver _observer;

    RequestController(final Session session, final RequestControllerObserver observer) {
        // The fallback is read once here, so a session created later does not change this
        // controller.
        _session = (session != null) ? session : Session.getCurrentSession();
        _observer = observer;
    }

    Session getSession() {
        return _session;
    }

    /**
     * Reads the server's answer; an exception fails the request.
     */
    abstract void onResponse(JSONObject response) throws JSONException;

    void sendRequest(final String path, final JSONObject request) {
        // Made before going to the background, to post the outcome back to the main thread.
        final MainThreadHandler handler = new MainThreadHandler();
        // The client's executor has one thread, so one session's requests run one after another in
        // order.
        _session.getClient().runInBackground(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                Exception failure = null;
                try {
                    response = _session.getClient().send(path, request);
                } catch (final Exception e) {
                    failure = e;
                }
                final JSONObject answer = response;
                final Exception error = failure;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(answer, error);
                    }
                });
            }
        });
    }

    /**
     * The observer gets exactly one call. A JSONException thrown by onResponse counts as a
     * failure, just like a send error.
     */
    private void finish(final JSONObject response, Exception failure) {
        if (failure == null) {
            try {
                onResponse(response);
            } catch (final JSONException e) {
                failure = e;
            }
        }
        if (failure != null) {
            _observer.requestControllerDidFail(this, failure);
        } else {
            _observer.requestControllerDidReceiveResponse(this);
        }
    }
}
