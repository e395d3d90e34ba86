/*
 * A server-side payment. Its state stays null until PaymentController sets it from an answer, and
 * its Credential writes the proof fields into a book or cancel body.
 */
package com.scoreloop.client.android.core.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A payment at the Scoreloop server; its state is the server's.
 */
public class Payment extends Entity {
    public static final String ENTITY_NAME = "payment";

    /**
     * Proof of the purchase that goes with a book or cancel request.
     */
    public interface Credential {
        /**
         * Adds its fields to the request body that PaymentController will send.
         */
        void writeTo(JSONObject jsonObject) throws JSONException;
    }

    public enum State {
        CREATED, PENDING, BOOKED, CANCELED
    }

    private State _state;

    public Payment(final String identifier) {
        super(identifier);
    }

    public State getState() {
        return _state;
    }

    public void setState(final State state) {
        _state = state;
    }
}
