/*
 * Base class for social-provider authentication requests. Subclasses implement onResponse and
 * onError as result hooks, and send an HTTP request through sendRequest. sendRequest passes the
 * request, this object and a new MainThreadHandler to a sender run in the background by the
 * session's client.
 */
package com.scoreloop.client.android.core.socialprovider;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.util.MainThreadHandler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class AuthRequest {

    protected AuthRequest(AuthRequestDelegate delegate, Session session) {
        _delegate = delegate;
        _session = session;
    }

    protected final AuthRequestDelegate getDelegate() {
        return _delegate;
    }

    protected abstract void onError(final Throwable ex);

    protected abstract void onResponse(final HttpResponse response);

    protected final void sendRequest(final HttpUriRequest request) {
        final MainThreadHandler handler = new MainThreadHandler();
        _session.getClient().runInBackground(new AuthRequestSender(this, request, handler));
    }

    private final AuthRequestDelegate _delegate;
    private final Session _session;

}
