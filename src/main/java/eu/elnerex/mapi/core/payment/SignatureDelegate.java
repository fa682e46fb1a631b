/*
 * Holds SignatureAsked, which PaymentDelegate's default askCustomerSignature calls at once.
 */
package eu.elnerex.mapi.core.payment;

public interface SignatureDelegate {

    interface SignatureAsked {
        void signatureAsked();
    }
}
