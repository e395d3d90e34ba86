/*
 * Generic one-method callback, typed by the value it delivers.
 */
package com.scoreloop.client.android.core.model;

/**
 * Receives the outcome of an asynchronous operation: a value, or the exception that ended it.
 */
public interface Continuation<T> {
    void withValue(T value, Exception exception);
}
