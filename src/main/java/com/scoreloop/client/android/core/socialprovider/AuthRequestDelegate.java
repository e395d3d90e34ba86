package com.scoreloop.client.android.core.socialprovider;

/**
 * Whoever an AuthRequest reports to; its subclasses call it.
 */
public interface AuthRequestDelegate {
}
