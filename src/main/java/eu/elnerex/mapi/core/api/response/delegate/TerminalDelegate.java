/*
 * Receives an administration request's outcome and, when overridden, the terminal's configuration
 * values, which are otherwise ignored.
 */
package eu.elnerex.mapi.core.api.response.delegate;

import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;

public interface TerminalDelegate extends DeviceDelegate {

    void onPaymentAdministrationSuccess(PaymentAdministrationResult<?> paymentAdministrationResult);

    default void configData(ConfigData configData) {
    }
}
