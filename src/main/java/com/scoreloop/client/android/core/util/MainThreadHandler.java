/*
 * A Handler bound to the main looper, whatever thread creates it.
 */
package com.scoreloop.client.android.core.util;

import android.os.Handler;
import android.os.Looper;

/**
 * A handler, made on any thread, that runs what is posted to it on the main thread.
 */
public class MainThreadHandler extends Handler {
    public MainThreadHandler() {
        super(Looper.getMainLooper());
    }
}
