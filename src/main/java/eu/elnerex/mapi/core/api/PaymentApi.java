/*
 * Card-related operations of the terminal library. Each method takes the ExternalTerminal first
 * and the delegate last, returns void and reports only through the delegate's callbacks. The
 * delegate type follows the result: PaymentDelegate for payments, and TokenDelegate for
 * pre-authorisation and financial advice. CardReadDelegate and CardReaderStatusDelegate serve the
 * card reader, and TerminalDelegate serves agent commands. PaymentService implements this
 * interface.
 */
package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

public interface PaymentApi {

    void payment(ExternalTerminal externalTerminal, Payment payment, PaymentDelegate delegate);

    void preAuthorisation(ExternalTerminal externalTerminal, PreAuthorisationRequest request, TokenDelegate delegate);

    void financialAdvice(ExternalTerminal externalTerminal, FinancialAdviceRequest request, TokenDelegate delegate);

    /**
     * Reads the card without paying; secureId asks for the card's secure ID.
     */
    void cardRead(ExternalTerminal externalTerminal, Money amount, boolean secureId, CardReadDelegate delegate);

    void cardReaderStatus(ExternalTerminal externalTerminal, CardReaderStatusDelegate delegate);

    /**
     * Sends a command to one of the terminal's agents, such as tax free or prepaid top-up.
     */
    void terminalCommand(ExternalTerminal externalTerminal, TerminalCommandRequest request, Agent agent, TerminalDelegate delegate);
}
