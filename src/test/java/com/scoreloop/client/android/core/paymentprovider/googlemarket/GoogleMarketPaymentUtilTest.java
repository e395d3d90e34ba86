/*
 * Checks how GoogleMarketPaymentUtil.loadPaymentForOrder reconciles a store order with a payment
 * kept by the local ScoreloopServer. The helper load seeds payment p1 in a server state and runs
 * the call with fixed receipt and signature strings. It then waits for the continuation and
 * returns the state of the payment it was given, or null. Tests afterwards read the server's own
 * record to see whether a request changed it.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import static com.fensaria.greatsolitaire.GameTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ScoreloopServer;

@RunWith(RobolectricTestRunner.class)
public class GoogleMarketPaymentUtilTest {
    /**
     * These three fields are overwritten by every load call's continuation, so each assertion
     * refers to the latest call only.
     */
    private Session session;
    private Payment payment;
    private Exception error;

    @Before
    public void setUp() throws Exception {
        ScoreloopServer.start();
        session = new Session(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        ScoreloopServer.stop();
    }

    /** Reconciles the server's payment "p1" (in the given state) with an order; returns the continuation's payment state. */
    private Payment.State load(final String serverState, final String payload, final Consts.PurchaseState order) throws Exception {
        // A null serverState stores nothing, so p1 stays unknown to the server, which answers 404
        // for any payment it does not hold.
        if (serverState != null) {
            ScoreloopServer.putPayment("p1", serverState);
        }
        // A one-element array, because the lambda may only capture effectively final locals, yet
        // it must signal completion.
        final boolean[] done = new boolean[1];
        GoogleMarketPaymentUtil.loadPaymentForOrder(session, new BillingOrder(payload, order), "receipt-1", "signature-1",
                (value, exception) -> {
                    payment = (Payment) value;
                    error = exception;
                    done[0] = true;
                });
        waitFor(() -> done[0]);
        return payment == null ? null : payment.getState();
    }

    @Test
    public void purchasedOrderBooksOnlyPaidReceipt() throws Exception {
        // Until receipt-1 is marked paid, the server's book action answers 402 and changes
        // nothing, so p1 stays CREATED; after markPaid the same call ends BOOKED on both sides.
        assertEquals(Payment.State.CREATED, load("CREATED", "p1", Consts.PurchaseState.PURCHASED));
        assertEquals("CREATED", ScoreloopServer.paymentState("p1"));
        ScoreloopServer.markPaid("receipt-1");
        assertEquals(Payment.State.BOOKED, load("CREATED", "p1", Consts.PurchaseState.PURCHASED));
        assertEquals("BOOKED", ScoreloopServer.paymentState("p1"));
    }

    @Test
    public void canceledOrRefundedOrderCancelsPayment() throws Exception {
        assertEquals(Payment.State.CANCELED, load("PENDING", "p1", Consts.PurchaseState.CANCELED));
        assertEquals("CANCELED", ScoreloopServer.paymentState("p1"));
        // A refund of a booked payment also ends CANCELED in the server's record.
        assertEquals(Payment.State.CANCELED, load("BOOKED", "p1", Consts.PurchaseState.REFUNDED));
        assertEquals("CANCELED", ScoreloopServer.paymentState("p1"));
        // A created payment is only canceled here: no request goes to the server.
        assertEquals(Payment.State.CANCELED, load("CREATED", "p1", Consts.PurchaseState.CANCELED));
        assertEquals("CREATED", ScoreloopServer.paymentState("p1"));
    }

    @Test
    public void missingPayloadOrUnknownPaymentStillReachesContinuation() throws Exception {
        // Without a payload the continuation gets an error and no payment; an identifier the
        // server does not hold still yields a payment with that identifier, no error and a null
        // state.
        assertNull(load(null, null, Consts.PurchaseState.PURCHASED));
        assertNotNull(error);
        assertNull(load(null, "unknown", Consts.PurchaseState.PURCHASED));
        assertEquals("unknown", payment.getIdentifier());
        assertNull(error);
    }
}
