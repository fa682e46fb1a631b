/*
 * Stand-in replacement of the outside REST client eu.elnerex.pi_api, written from its callers.
 */
package eu.elnerex.pi_api.domain;

/** Request body answering the server's DELIVERYBOX user action. */
public class DeliveryBoxCallback {

    private final boolean delivered;

    public DeliveryBoxCallback(boolean delivered) {
        this.delivered = delivered;
    }
}
