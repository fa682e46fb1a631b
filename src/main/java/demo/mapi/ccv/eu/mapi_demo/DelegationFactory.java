package demo.mapi.ccv.eu.mapi_demo;

import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;

/**
 * Makes the delegates through which a flow handler reports back; the tag names the service
 * that uses the delegate.
 */
public interface DelegationFactory {

    TokenDelegate createTokenDelegate(String tag);

    CardReadDelegate createCardReadDelegate(String tag);

    PaymentDelegate createPaymentDelegate(String tag);

    CardReaderStatusDelegate createCardReaderStatusDelegate(String tag);

    TerminalDelegate createPaymentAdministrationDelegate(String tag);
}
