/*
 * Lists the operations a demo screen can start on a payment terminal. Each takes the target
 * ExternalTerminal first, then only the data that operation needs, such as a Payment, a Money
 * amount, an approval code or a token. Every method returns void, so a caller learns nothing from
 * the call itself and must wait for the delegate. Several flows come in pairs that differ by one
 * input, such as with or without a token.
 */
package demo.mapi.ccv.eu.mapi_demo.handlers;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Runs the attended screen's flows against a terminal in one OPI dialect. Each flow reports its
 * outcome through a delegate of the handler's DelegationFactory.
 */
public interface PaymentHandler {

    void startPayment(ExternalTerminal terminal, Payment payment);

    /**
     * referenceNumber is a boxed Integer, so null is a legal argument at the type level.
     */
    void startRefund(ExternalTerminal terminal, Payment.Type type, Money amount, Integer referenceNumber);

    /**
     * Voids by STAN when no original request type is given, else by approval code.
     */
    void startVoid(ExternalTerminal terminal, Payment.Type type, Money amount, String stanOrApprovalCode, RequestType originalTransactionRequestType, String token);

    /**
     * startAbort, silentAbort and startAbortOnNewConnection all take only the terminal, so any
     * difference between them lies in the implementation, not in their inputs.
     */
    void startAbort(ExternalTerminal terminal);

    void silentAbort(ExternalTerminal terminal);

    void startAbortOnNewConnection(ExternalTerminal terminal);

    void startRepeatLastMessage(ExternalTerminal terminal);

    void startRepeatLastServiceMessage(ExternalTerminal terminal);

    void startRetrieveLastTicket(ExternalTerminal terminal);

    void startStatus(ExternalTerminal terminal);

    void ticketReprintPeriodClosing(ExternalTerminal terminal);

    void performPeriodClosing(ExternalTerminal terminal);

    void getTransactionOverview(ExternalTerminal terminal);

    void startInitialisation(ExternalTerminal terminal);

    void startCardReaderStatus(ExternalTerminal terminal);

    /**
     * startCardRead and startCardReadSecureID take the same terminal and amount, so the method
     * name alone selects the variant.
     */
    void startCardRead(ExternalTerminal terminal, Money amount);

    void startCardReadSecureID(ExternalTerminal terminal, Money amount);

    void startPaymentAfterCardRead(ExternalTerminal terminal, Payment.Type type, Money amount);

    void showTerminalMenu(ExternalTerminal terminal);

    /**
     * startCardReservation takes no approval code, while the sale and both adjustments below each
     * take one, which ties them to an earlier approval.
     */
    void startCardReservation(ExternalTerminal terminal, Payment.Type type, Money amount);

    void startSaleAfterReservation(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode, String token);

    void startReservationAdjustment(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode);

    /**
     * Compared with startReservationAdjustment, this variant adds only a token as input.
     */
    void startReservationAdjustmentNoCardPresent(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode, String token);

    void callTMS(ExternalTerminal terminal, String parameter);

    void startFactoryReset(ExternalTerminal terminal);

    void startResetToFactorySettings(ExternalTerminal terminal);

    void startServiceMenu(ExternalTerminal terminal);

    void oamServerApplications(ExternalTerminal terminal);

    /**
     * startDiagnosis and startConfigDataRetrieval take the same two operation enums that
     * TerminalAdministrationRequest holds.
     */
    void startDiagnosis(ExternalTerminal terminal, TerminalOperationType operationType);

    void startConfigDataRetrieval(ExternalTerminal terminal, TerminalAdministrationOperationType operationType);

    /**
     * requestId names the earlier request to recover; TerminalService.recoverPayment sends such an
     * id as OriginalRequestID.
     */
    void recoverPayment(ExternalTerminal terminal, String requestId);

    void cardCircuits(ExternalTerminal terminal);

    void startReadUID(ExternalTerminal terminal);

    void flexo(ExternalTerminal terminal);

    /**
     * Takes the same request and agent as PaymentApi.terminalCommand but no delegate, since the
     * handler routes outcomes itself.
     */
    void terminalCommand(ExternalTerminal terminal, TerminalCommandRequest request, Agent agent);

    void checkPassword(ExternalTerminal terminal);

    void elmeVersionInfo(ExternalTerminal terminal);

    void giftCardBalance(ExternalTerminal terminal);

    void giftCardActivation(ExternalTerminal terminal, Money amount);

    void activateTerminal(ExternalTerminal terminal);

    void startup(ExternalTerminal terminal);

    void token(ExternalTerminal terminal);

    void startRefundWithToken(ExternalTerminal terminal, Payment.Type type, Money amount, String token);

    void cardDetection(ExternalTerminal terminal, CardDetectionRequest request);

    void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request);

    void login(ExternalTerminal terminal);

    void accountVerification(ExternalTerminal terminal, Payment payment);

    void elmeExecuteCronJobs(ExternalTerminal terminal);

    void startExternalVoid(ExternalTerminal terminal, Payment payment);

    void authorisationByVoice(ExternalTerminal terminal, Payment.Type type, Money amount, String voiceReferralCode);
}
