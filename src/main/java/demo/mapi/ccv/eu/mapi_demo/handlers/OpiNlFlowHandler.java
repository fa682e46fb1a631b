/*
 * Implements PaymentHandler by turning each screen action into one call on the payment, terminal
 * or token API, each call getting a new delegate from the DelegationFactory. Nothing is returned
 * here; results and errors reach the app only through those delegates, tagged with the name of the
 * service that made the call. Flows that move money build a Payment and go through payment(...),
 * terminal administration flows build a TerminalAdministrationRequest and go through
 * administration(...), and the rest call the terminal API directly. Apart from the factory and the
 * three API objects the handler keeps no state between calls.
 */
package demo.mapi.ccv.eu.mapi_demo.handlers;

import demo.mapi.ccv.eu.mapi_demo.DelegationFactory;
import demo.mapi.ccv.eu.mapi_demo.MapiDemoState;

import eu.elnerex.mapi.api.PaymentService;
import eu.elnerex.mapi.api.TerminalService;
import eu.elnerex.mapi.api.TokenService;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.TokenApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationOperationType;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.request.TerminalOperationType;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;

/**
 * Runs the flows through the payment library. The OPI-CH and OPI-DE handlers share this
 * implementation; the dialect itself travels in the ExternalTerminal's terminal type.
 */
public class OpiNlFlowHandler implements PaymentHandler {

    /**
     * Tags given to the delegation factory; readMifareUID also uses TERMINAL_SERVICE, for a token
     * delegate.
     */
    private static final String PAYMENT_SERVICE = "PaymentService";
    private static final String TERMINAL_SERVICE = "TerminalService";
    private static final String TOKEN_SERVICE = "TokenService";

    private final DelegationFactory delegationFactory;
    /**
     * One instance of each service per handler, created with it.
     */
    private final PaymentApi paymentService = new PaymentService();
    private final TerminalApi terminalService = new TerminalService();
    private final TokenApi tokenService = new TokenService();

    /**
     * The OPI-NL flows take all they send from the screen's arguments, not from the app state.
     */
    public OpiNlFlowHandler(DelegationFactory delegationFactory, MapiDemoState appState) {
        this(delegationFactory);
    }

    protected OpiNlFlowHandler(DelegationFactory delegationFactory) {
        this.delegationFactory = delegationFactory;
    }

    /**
     * Makes a new delegate for each call, so no delegate is shared between two requests.
     */
    private TerminalDelegate terminalDelegate() {
        return delegationFactory.createPaymentAdministrationDelegate(TERMINAL_SERVICE);
    }

    private void payment(ExternalTerminal terminal, Payment payment) {
        paymentService.payment(terminal, payment, delegationFactory.createPaymentDelegate(PAYMENT_SERVICE));
    }

    /**
     * Builds a payment from only type, amount, approval code and token; callers pass null for what
     * their flow does not send.
     */
    private void payment(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode, String token) {
        payment(terminal, Payment.builder().type(type).amount(amount).approvalCode(approvalCode).token(token).build());
    }

    private void administration(ExternalTerminal terminal, TerminalAdministrationRequest request) {
        terminalService.terminalAdministrationOperation(terminal, request, terminalDelegate());
    }

    /**
     * Shortcut for administration requests that carry nothing but their operation type.
     */
    private void administration(ExternalTerminal terminal, TerminalAdministrationOperationType operationType) {
        administration(terminal, TerminalAdministrationRequest.builder().administrationOperationType(operationType).build());
    }

    @Override
    public void startPayment(ExternalTerminal terminal, Payment payment) {
        payment(terminal, payment);
    }

    @Override
    public void startRefund(ExternalTerminal terminal, Payment.Type type, Money amount, Integer referenceNumber) {
        // A refund carries the original reference number instead of an approval code or token.
        payment(terminal, Payment.builder().type(type).amount(amount).referenceNumber(referenceNumber).build());
    }

    @Override
    public void startVoid(ExternalTerminal terminal, Payment.Type type, Money amount, String stanOrApprovalCode, RequestType originalTransactionRequestType, String token) {
        // The type and amount go in first; the shared builder is then completed with one of two
        // fields below.
        Payment.PaymentBuilder builder = Payment.builder().type(type).amount(amount)
                .originalTransactionRequestType(originalTransactionRequestType).token(token);
        // With no original request type the value goes in as transaction id, otherwise as approval
        // code; e.g. a void with type null and value "123456" sends transactionId "123456".
        payment(terminal, (originalTransactionRequestType == null
                ? builder.transactionId(stanOrApprovalCode)
                : builder.approvalCode(stanOrApprovalCode)).build());
    }

    @Override
    public void startAbort(ExternalTerminal terminal) {
        // false asks for a normal abort; silentAbort passes true for the silent one.
        terminalService.abort(false, terminal, terminalDelegate());
    }

    @Override
    public void silentAbort(ExternalTerminal terminal) {
        terminalService.abort(true, terminal, terminalDelegate());
    }

    @Override
    public void startAbortOnNewConnection(ExternalTerminal terminal) {
        terminalService.abortOnNewConnection(false, terminal, terminalDelegate());
    }

    @Override
    public void startRepeatLastMessage(ExternalTerminal terminal) {
        terminalService.repeatLastMessage(terminal, terminalDelegate());
    }

    @Override
    public void startRepeatLastServiceMessage(ExternalTerminal terminal) {
        terminalService.repeatLastServiceMessage(terminal, terminalDelegate());
    }

    @Override
    public void startRetrieveLastTicket(ExternalTerminal terminal) {
        terminalService.retrieveLastTicket(terminal, terminalDelegate());
    }

    @Override
    public void startStatus(ExternalTerminal terminal) {
        terminalService.getStatus(terminal, terminalDelegate());
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal terminal) {
        terminalService.ticketReprintPeriodClosing(terminal, terminalDelegate());
    }

    @Override
    public void performPeriodClosing(ExternalTerminal terminal) {
        terminalService.periodClosing(terminal, terminalDelegate());
    }

    @Override
    public void getTransactionOverview(ExternalTerminal terminal) {
        terminalService.transactionOverview(terminal, terminalDelegate());
    }

    @Override
    public void startInitialisation(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.INITIALISATION);
    }

    @Override
    public void startCardReaderStatus(ExternalTerminal terminal) {
        // Card reader status goes through the payment API, with its own delegate type.
        paymentService.cardReaderStatus(terminal, delegationFactory.createCardReaderStatusDelegate(PAYMENT_SERVICE));
    }

    @Override
    public void startCardRead(ExternalTerminal terminal, Money amount) {
        // The boolean is false for a plain card read and true in startCardReadSecureID.
        paymentService.cardRead(terminal, amount, false, delegationFactory.createCardReadDelegate(PAYMENT_SERVICE));
    }

    @Override
    public void startCardReadSecureID(ExternalTerminal terminal, Money amount) {
        paymentService.cardRead(terminal, amount, true, delegationFactory.createCardReadDelegate(PAYMENT_SERVICE));
    }

    @Override
    public void startPaymentAfterCardRead(ExternalTerminal terminal, Payment.Type type, Money amount) {
        // Sends the same shape as startCardReservation; only the Payment.Type the caller picks
        // tells them apart.
        payment(terminal, type, amount, null, null);
    }

    @Override
    public void showTerminalMenu(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.TERMINAL_MENU);
    }

    @Override
    public void startCardReservation(ExternalTerminal terminal, Payment.Type type, Money amount) {
        payment(terminal, type, amount, null, null);
    }

    @Override
    public void startSaleAfterReservation(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode, String token) {
        // The approval code refers to the earlier reservation and the token stands in for the
        // card.
        payment(terminal, type, amount, approvalCode, token);
    }

    @Override
    public void startReservationAdjustment(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode) {
        // Same as startReservationAdjustmentNoCardPresent but with no token, as the card is
        // present.
        payment(terminal, type, amount, approvalCode, null);
    }

    @Override
    public void startReservationAdjustmentNoCardPresent(ExternalTerminal terminal, Payment.Type type, Money amount, String approvalCode, String token) {
        payment(terminal, type, amount, approvalCode, token);
    }

    @Override
    public void callTMS(ExternalTerminal terminal, String parameter) {
        administration(terminal, TerminalAdministrationRequest.builder()
                .administrationOperationType(TerminalAdministrationOperationType.CALL_TMS).parameter(parameter).build());
    }

    @Override
    public void startFactoryReset(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.FACTORY_RESET);
    }

    @Override
    public void startResetToFactorySettings(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.RESET_TO_FACTORY_SETTINGS);
    }

    @Override
    public void startServiceMenu(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.SERVICE_MENU);
    }

    @Override
    public void oamServerApplications(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.OAM_APPLICATIONS);
    }

    @Override
    public void startDiagnosis(ExternalTerminal terminal, TerminalOperationType operationType) {
        // Sets the request's operationType, not its administration operation type as the other
        // administration calls do.
        administration(terminal, TerminalAdministrationRequest.builder().operationType(operationType).build());
    }

    @Override
    public void startConfigDataRetrieval(ExternalTerminal terminal, TerminalAdministrationOperationType operationType) {
        // The caller chooses which configuration data operation is sent.
        administration(terminal, operationType);
    }

    @Override
    @SuppressWarnings("removal")
    public void recoverPayment(ExternalTerminal terminal, String requestId) {
        terminalService.recoverPayment(terminal, requestId, terminalDelegate());
    }

    @Override
    public void cardCircuits(ExternalTerminal terminal) {
        terminalService.cardCircuits(terminal, terminalDelegate());
    }

    @Override
    public void startReadUID(ExternalTerminal terminal) {
        // Reports through a token delegate although the call goes to the terminal API.
        terminalService.readMifareUID(terminal, delegationFactory.createTokenDelegate(TERMINAL_SERVICE));
    }

    @Override
    public void flexo(ExternalTerminal terminal) {
        // Runs as a card detection request with includeFlexo set.
        cardDetection(terminal, CardDetectionRequest.builder().includeFlexo(true).build());
    }

    @Override
    public void terminalCommand(ExternalTerminal terminal, TerminalCommandRequest request, Agent agent) {
        // Runs on the payment API with the caller's agent but reports to a terminal delegate.
        paymentService.terminalCommand(terminal, request, agent, terminalDelegate());
    }

    @Override
    public void checkPassword(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.CHECK_PASSWORD);
    }

    @Override
    public void elmeVersionInfo(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.ELME_VERSION_INFO);
    }

    @Override
    public void giftCardBalance(ExternalTerminal terminal) {
        administration(terminal, TerminalAdministrationOperationType.GIFT_CARD_BALANCE);
    }

    @Override
    public void giftCardActivation(ExternalTerminal terminal, Money amount) {
        // The payment type is fixed here, so callers give only the amount.
        payment(terminal, Payment.Type.GIFT_CARD_ACTIVATION, amount, null, null);
    }

    @Override
    public void activateTerminal(ExternalTerminal terminal) {
        terminalService.activateTerminal(terminal, terminalDelegate());
    }

    @Override
    public void startup(ExternalTerminal terminal) {
        terminalService.startup(terminal, terminalDelegate());
    }

    @Override
    public void token(ExternalTerminal terminal) {
        tokenService.token(terminal, delegationFactory.createTokenDelegate(TOKEN_SERVICE));
    }

    @Override
    public void startRefundWithToken(ExternalTerminal terminal, Payment.Type type, Money amount, String token) {
        payment(terminal, type, amount, null, token);
    }

    @Override
    public void cardDetection(ExternalTerminal terminal, CardDetectionRequest request) {
        terminalService.cardDetection(terminal, request, terminalDelegate());
    }

    @Override
    public void onlineAgent(ExternalTerminal terminal, OnlineAgentRequest request) {
        terminalService.onlineAgent(terminal, request, terminalDelegate());
    }

    @Override
    public void login(ExternalTerminal terminal) {
        terminalService.login(terminal, terminalDelegate());
    }

    @Override
    public void accountVerification(ExternalTerminal terminal, Payment payment) {
        // Takes a ready-made Payment and follows the same path as startPayment and
        // startExternalVoid.
        payment(terminal, payment);
    }

    @Override
    public void elmeExecuteCronJobs(ExternalTerminal terminal) {
        terminalService.elmeExecuteCronJobs(terminal, terminalDelegate());
    }

    @Override
    public void startExternalVoid(ExternalTerminal terminal, Payment payment) {
        payment(terminal, payment);
    }

    @Override
    public void authorisationByVoice(ExternalTerminal terminal, Payment.Type type, Money amount, String voiceReferralCode) {
        // The voice referral code is sent in the approval code field.
        payment(terminal, type, amount, voiceReferralCode, null);
    }
}
