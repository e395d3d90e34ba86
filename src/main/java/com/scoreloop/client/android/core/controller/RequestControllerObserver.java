/*
 * RequestController.finish makes exactly one of these calls per request, choosing by whether it
 * got a failure.
 */
package com.scoreloop.client.android.core.controller;

/**
 * Hears, on the main thread, how a request to the Scoreloop server ended.
 */
public interface RequestControllerObserver {
    void requestControllerDidFail(RequestController requestController, Exception exception);

    void requestControllerDidReceiveResponse(RequestController requestController);
}
