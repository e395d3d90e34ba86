/*
 * Sends requests about one Payment to /payments/<identifier>, plus "" to load, "/book" or
 * "/cancel". It copies the answer's state onto that payment. setPayment must come before any
 * request.
 */
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads, books and cancels a payment at the Scoreloop server; the payment takes the state of the
 * server's answer.
 */
public class PaymentController extends RequestController {
    private Payment _payment;

    public PaymentController(final RequestControllerObserver observer) {
        // A null session makes RequestController use the current session.
        this(null, observer);
    }

    public PaymentController(final Session session, final RequestControllerObserver observer) {
        super(session, observer);
    }

    public Payment getPayment() {
        return _payment;
    }

    public void setPayment(final Entity payment) {
        // Any other Entity type fails this cast with ClassCastException.
        _payment = (Payment) payment;
    }

    public void loadPayment() {
        sendPaymentRequest("", null);
    }

    public void bookPayment(final Payment.Credential credential) {
        sendPaymentRequest("/book", credential);
    }

    public void cancelPayment(final Payment.Credential credential) {
        sendPaymentRequest("/cancel", credential);
    }

    /**
     * For identifier "42", bookPayment posts to "/payments/42/book" and loadPayment to
     * "/payments/42".
     */
    private void sendPaymentRequest(final String action, final Payment.Credential credential) {
        final JSONObject request = new JSONObject();
        // Without a credential, the body is an empty JSON object.
        if (credential != null) {
            try {
                credential.writeTo(request);
            } catch (final JSONException e) {
                // A credential that cannot write itself fails at once on the caller's thread, and
                // nothing is sent.
                throw new IllegalArgumentException(e);
            }
        }
        sendRequest("/payments/" + _payment.getIdentifier() + action, request);
    }

    @Override
    void onResponse(final JSONObject response) throws JSONException {
        // The state text must match a State constant exactly, such as "BOOKED".
        _payment.setState(Payment.State.valueOf(response.getJSONObject("payment").getString("state")));
    }
}
