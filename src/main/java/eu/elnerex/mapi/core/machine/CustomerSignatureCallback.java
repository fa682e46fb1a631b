/*
 * Receives a signature as bytes; PaymentDelegate's default passes an empty array.
 */
package eu.elnerex.mapi.core.machine;

public interface CustomerSignatureCallback {
    void signature(byte[] signature);
}
