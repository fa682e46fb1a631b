/*
 * Receives the card reader's status besides the shared device callbacks.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.api.response.delegate.DeviceDelegate;

public interface CardReaderStatusDelegate extends DeviceDelegate {

    void onSuccess(CardReaderResult cardReaderResult);
}
