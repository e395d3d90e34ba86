/*
 * Immutable pair of an order's developer payload and purchase state; nothing here parses or checks
 * the payload.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

/**
 * A Google Market order: its developer payload carries the Scoreloop payment's identifier.
 */
public class BillingOrder {
    private final String _developerPayload;
    private final Consts.PurchaseState _purchaseState;

    /**
     * Both values are stored as given, null included.
     */
    public BillingOrder(final String developerPayload, final Consts.PurchaseState purchaseState) {
        _developerPayload = developerPayload;
        _purchaseState = purchaseState;
    }

    public String getDeveloperPayload() {
        return _developerPayload;
    }

    public Consts.PurchaseState getPurchaseState() {
        return _purchaseState;
    }
}
