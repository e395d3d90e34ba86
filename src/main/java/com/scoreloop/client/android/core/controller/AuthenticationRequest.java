/*
 * Posts an empty JSON body to /session. On a successful answer, it records the server's terms
 * version in the session, then marks the session authenticated.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authenticates the session at the Scoreloop server, whose answer carries the latest terms of
 * service version.
 */
public class AuthenticationRequest extends RequestController {

    public AuthenticationRequest(final Session session, final RequestControllerObserver observer) {
        super(session, observer);
    }

    public void authenticate() {
        sendRequest("/session", new JSONObject());
    }

    @Override
    void onResponse(final JSONObject response) throws JSONException {
        // A missing terms_of_service object or version throws before the next line runs. The
        // request then fails, and the session stays unauthenticated.
        getSession().getLatestTermsOfService().setVersion(response.getJSONObject("terms_of_service").getInt("version"));
        getSession().setAuthenticated(true);
    }
}
