/*
 * Receives a payment's outcome and the questions the terminal asks during it, on top of the shared
 * device callbacks. Each default answers at once, with an empty signature, signatureAsked or
 * proceed, so a delegate overrides only the questions it handles.
 */
package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.Callback;
import eu.elnerex.mapi.core.DeliveryBoxCallback;
import eu.elnerex.mapi.core.machine.CustomerSignatureCallback;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.SignatureDelegate;

public interface PaymentDelegate extends DeviceDelegate {

    void onPaymentSuccess(PaymentResult paymentResult);

    void onDeliverGoodsOrServices(DeliveryBoxCallback callback);

    default void printDccOffer(PaymentReceipt receipt) {
    }

    default void drawCustomerSignature(CustomerSignatureCallback callback) {
        callback.signature(new byte[0]);
    }

    /**
     * Overloaded with the Callback version below; the two differ only in the kind of
     * acknowledgement they give.
     */
    default void askCustomerSignature(SignatureDelegate.SignatureAsked signatureAsked) {
        signatureAsked.signatureAsked();
    }

    default void askCustomerSignature(Callback callback) {
        callback.proceed();
    }

    default void askCustomerIdentification(Callback callback) {
        callback.proceed();
    }

    default void askMerchantSignature(Callback callback) {
        callback.proceed();
    }
}
