/*
 * Checks that AuthRequest hands its outcome to onResponse or onError on the main looper, both when
 * the local ScoreloopServer answers and when it is not running. SignIn sends one GET from its
 * constructor and records which callback ran, what it received and on which thread it ran.
 */
package com.scoreloop.client.android.core.socialprovider;

import static com.fensaria.greatsolitaire.GameTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.settings.Settings;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreloopServer;

@RunWith(RobolectricTestRunner.class)
public class AuthRequestTest {

    static class SignIn extends AuthRequest {
        HttpResponse response;
        Throwable error;
        boolean onMainThread;

        SignIn() {
            // The request is sent inside the constructor, so a test only builds SignIn and waits
            // for a field to be set.
            super(null, new Session(RuntimeEnvironment.getApplication()));
            // Asks for the terms page of version 1, which the running server sends back with
            // status 200.
            sendRequest(new HttpGet(Settings.TERMS_OF_SERVICE_URL + "/1"));
        }

        @Override
        protected void onError(final Throwable ex) {
            error = ex;
            // Set in both callbacks, since the tests assert the thread the outcome arrived on and
            // not only the value.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        protected void onResponse(final HttpResponse response) {
            this.response = response;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }
    }

    @Test
    public void responseArrivesOnMainThread() throws Exception {
        ScoreloopServer.start();
        try {
            final SignIn request = new SignIn();
            waitFor(() -> request.response != null);
            assertEquals(200, request.response.getStatusLine().getStatusCode());
            assertTrue(request.onMainThread);
        } finally {
            ScoreloopServer.stop();
        }
    }

    @Test
    public void errorArrivesOnMainThreadWhenNothingListens() throws Exception {
        // No server is started here, so the request fails; a null response shows onResponse never
        // ran and only onError did.
        final SignIn request = new SignIn();
        waitFor(() -> request.error != null);
        assertNull(request.response);
        assertTrue(request.onMainThread);
    }
}
