/*
 * Continuation that reports with a single boolean whether delivery succeeded.
 */
package eu.elnerex.mapi.core;

public interface DeliveryBoxCallback {
    void proceed(boolean delivered);
}
