package com.scoreloop.client.android.core;

/**
 * Marks the API that is published since SDK 3.0.0.
 */
public @interface PublishedFor__3_0_0 {
}
