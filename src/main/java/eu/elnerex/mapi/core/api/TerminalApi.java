package eu.elnerex.mapi.core.api;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.DisplayRequest;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.RecoverPaymentRequest;
import eu.elnerex.mapi.core.api.request.RetrieveLastTicketRequest;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.core.terminal.SalesType;

public interface TerminalApi {

    @Deprecated(forRemoval = true, since = "1.32")
    default void status(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Retrieves the terminal status.
     */
    default void getStatus(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Repeats the last online message sent to the host.
     */
    default void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Repeats the last online message sent to the service host.
     */
    default void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Prints a transaction duplicate receipt from the ELME.
     */
    @Deprecated
    default void reprintLastTicket(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Retrieves the last printed ticket.
     *
     * !!! Use this rather than reprintLastTicket() !!!
     */
    default void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    default void retrieveLastTicket(ExternalTerminal externalTerminal, RetrieveLastTicketRequest retrieveLastTicketRequest, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Reads the MIFARE card's UID.
     */
    default void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Retrieves the transaction overview.
     */
    default void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Collects the period invoice and/or closes the period.
     */
    default void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Makes the ELME print a partial period closing report.
     */
    default void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Makes the ELME print a ticket reprint period closing report.
     */
    default void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Recovers payment.
     */
    @Deprecated(forRemoval = true, since = "1.36")
    default void recoverPayment(ExternalTerminal externalTerminal, String stan, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Recovers payment.
     */
    default void recoverPayment(ExternalTerminal externalTerminal, RecoverPaymentRequest recoverPaymentRequest, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Get card circuit definition
     */
    default void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Retrieves all open pre-authorisations.
     */
    default void retrieveOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Makes the ELME Agent perform the terminal activation.
     */
    default void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Starts up the terminal.
     */
    default void startup(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Performs generic Terminal Administration.
     */
    default void terminalAdministrationOperation(ExternalTerminal externalTerminal, TerminalAdministrationRequest terminalAdministrationDetails, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Shows the requested content on the ELME display.
     */
    @Deprecated
    default void showDisplay(ExternalTerminal externalTerminal, DisplayRequest displayRequest, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Performs card detection.
     */
    default void cardDetection(ExternalTerminal externalTerminal, CardDetectionRequest circuitDetectionRequest, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Triggers an online agent task.
     */
    default void onlineAgent(ExternalTerminal externalTerminal, OnlineAgentRequest onlineAgentRequest, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Aborts the running request.
     */
    default void abort(boolean force, ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Aborts the running request on a new connection.
     */
    default void abortOnNewConnection(boolean force, ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    /**
     * Shows sales of the given sales type.
     */
    default void showSales(ExternalTerminal externalTerminal, SalesType salesType, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    default void login(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    default void elmeExecuteCronJobs(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        TerminalApi.unsupported();
    }

    default void suspend(ExternalTerminal externalTerminal, TerminalDelegate delegate) {
        TerminalApi.unsupported();
    }

    static void unsupported() {
        throw new UnsupportedOperationException(MAPIError.UNSUPPORTED.description());
    }
}
