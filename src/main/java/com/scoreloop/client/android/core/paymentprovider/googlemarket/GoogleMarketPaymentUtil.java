/*
 * Matches a Google Market billing order with its server-side payment and reports the result
 * through a continuation. The order's developer payload carries the payment identifier; the
 * payment is loaded, then booked, cancelled or left as it is, depending on its state and the
 * order's purchase state. Every path after the load reports the payment with a null error; only an
 * order without an identifier reports an error, and then no request is sent.
 */
package com.scoreloop.client.android.core.paymentprovider.googlemarket;

import com.scoreloop.client.android.core.controller.PaymentController;
import com.scoreloop.client.android.core.controller.RequestController;
import com.scoreloop.client.android.core.controller.RequestControllerObserver;
import com.scoreloop.client.android.core.model.Continuation;
import com.scoreloop.client.android.core.model.Entity;
import com.scoreloop.client.android.core.model.Payment;
import com.scoreloop.client.android.core.model.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleMarketPaymentUtil {
    public static void loadPaymentForOrder(final Session session, final BillingOrder order, String receiptData, String receiptSignature,
            final Continuation continuation) {

        final String paymentIdentifier = order.getDeveloperPayload();

        // A missing identifier stops the process before any request is made.
        if (paymentIdentifier == null) {
            continuation.withValue(null, new Exception("order without a payment-identifier in the developer-payload slot"));
            return;
        }

        // Builds a local payment entity with just the identifier; loadPayment fills in the rest,
        // including its state.
        final Entity payment = session.getEntityFactory().createEntity(Payment.ENTITY_NAME, paymentIdentifier);
        final Payment.Credential credential = new ReceiptCredential(receiptData, receiptSignature);

        final PaymentController paymentController = new PaymentController(new RequestControllerObserver() {
            // A failed load still passes on the controller's payment, with no error.
            public void requestControllerDidFail(RequestController requestController, Exception exception) {
                final Payment payment = ((PaymentController) requestController).getPayment();
                continuation.withValue(payment, null);
            }

            public void requestControllerDidReceiveResponse(RequestController requestController) {
                final Payment payment = ((PaymentController) requestController).getPayment();

                // A second controller books or cancels the payment; success and failure both
                // report the loaded payment, with no error.
                final PaymentController paymentController = new PaymentController(session, new RequestControllerObserver() {
                    public void requestControllerDidFail(RequestController requestController, Exception exception) {
                        continuation.withValue(payment, null);
                    }

                    public void requestControllerDidReceiveResponse(RequestController requestController) {
                        continuation.withValue(payment, null);
                    }
                });
                paymentController.setPayment(payment);

                // Outcomes by state: CREATED with PURCHASED books, and CREATED otherwise is set to
                // CANCELED locally with no request; PENDING with PURCHASED books, and PENDING
                // otherwise cancels; BOOKED with CANCELED or REFUNDED cancels; anything else falls
                // through to the report below.
                if (payment.getState() == Payment.State.CREATED) {

                    if (order.getPurchaseState() == Consts.PurchaseState.PURCHASED) {
                        paymentController.bookPayment(credential);
                        return;

                    } else {
                        payment.setState(Payment.State.CANCELED);
                    }

                } else if (payment.getState() == Payment.State.PENDING) {

                    if (order.getPurchaseState() == Consts.PurchaseState.PURCHASED) {
                        paymentController.bookPayment(credential);
                        return;
                    } else {
                        paymentController.cancelPayment(credential);
                        return;
                    }

                } else if (payment.getState() == Payment.State.BOOKED) {
                    if (order.getPurchaseState() == Consts.PurchaseState.CANCELED || order.getPurchaseState() == Consts.PurchaseState.REFUNDED) {
                        paymentController.cancelPayment(credential);
                        return;
                    }

                }

                // Covers the cases with no server call, such as a BOOKED payment whose order is
                // still PURCHASED.
                continuation.withValue(payment, null);
                return;

            }
        });

        paymentController.setPayment(payment);
        paymentController.loadPayment();
    }

    /**
     * The credential sent with book and cancel requests writes the receipt data and signature as
     * two JSON fields.
     */
    static final class ReceiptCredential implements Payment.Credential {
        private final String receiptData;
        private final String receiptSignature;

        public ReceiptCredential(String receiptData, String receiptSignature) {
            this.receiptData = receiptData;
            this.receiptSignature = receiptSignature;
        }

        @Override
        public final void writeTo(JSONObject jsonObject) throws JSONException {
            jsonObject.put("receipt_data", receiptData);
            jsonObject.put("receipt_signature", receiptSignature);
        }
    }
}
