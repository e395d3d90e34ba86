package com.scoreloop.client.android.core;

/**
 * Marks the API that the Scoreloop app uses.
 */
public @interface UsedByScoreloopApp {
}
