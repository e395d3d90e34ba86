/*
 * Holds the purchase states an order can be in.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

public class Consts {
    public enum PurchaseState {
        PURCHASED, CANCELED, REFUNDED
    }
}
