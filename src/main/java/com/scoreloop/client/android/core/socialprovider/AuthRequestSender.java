/*
 * Runs on a background thread for AuthRequest. It executes one HTTP request, buffers the response
 * body, and posts either onResponse or onError to the main thread through the handler it was
 * given.
 */
package com.scoreloop.client.android.core.socialprovider;

import com.scoreloop.client.android.core.util.MainThreadHandler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The background part of AuthRequest.sendRequest: executes the request, then hands the response or
 * the error to the AuthRequest on the main thread.
 */
final class AuthRequestSender implements Runnable {
    private final AuthRequest _authRequest;
    private final HttpUriRequest _request;
    private final MainThreadHandler _handler;

    AuthRequestSender(final AuthRequest authRequest, final HttpUriRequest request, final MainThreadHandler handler) {
        _authRequest = authRequest;
        _request = request;
        _handler = handler;
    }

    @Override
    public void run() {
        try {
            // Blocking call, which is why this runs off the main thread.
            final HttpResponse response = new DefaultHttpClient().execute(_request);
            // Read here, so that the main thread does no network.
            if (response.getEntity() != null) {
                // A buffered copy of the body, so it can be read again later.
                response.setEntity(new BufferedHttpEntity(response.getEntity()));
            }
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _authRequest.onResponse(response);
                }
            });
        } catch (final Exception e) {
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    _authRequest.onError(e);
                }
            });
        }
    }
}
