/*
 * Callback that reports how a terms-of-service flow ended, as a Boolean that may be null.
 */
package com.scoreloop.client.android.core.controller;

public interface TermsOfServiceControllerObserver {
    /**
     * Called when the controller has finished: TRUE if the terms are accepted, FALSE if they are
     * rejected, and null otherwise.
     */
    void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted);
}
