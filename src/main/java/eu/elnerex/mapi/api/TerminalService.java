/*
 * Maps each TerminalApi call to one OpiRequest and starts it through OpiSession, with a reply
 * handler built from the caller's delegate. Most calls are bare SERVICE requests that differ only
 * in their request type string and go through the send helpers. The rest add attributes or
 * elements, use the CARD category, or go through OpiSession.abort instead of start. The class has
 * no fields, so calls for different terminals share nothing here.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.api.TerminalApi;
import eu.elnerex.mapi.core.api.request.CardDetectionRequest;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.OnlineAgentRequest;
import eu.elnerex.mapi.core.api.request.Param;
import eu.elnerex.mapi.core.api.request.TerminalAdministrationRequest;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.OpiRequest;
import eu.elnerex.mapi.opi.nl.OpiSession;

/**
 * Administration of the terminal; every call returns at once and ends in one callback of its
 * delegate.
 */
public class TerminalService implements TerminalApi {

    /**
     * Builds a SERVICE request with no request id; callers chain attributes onto it when the type
     * needs parameters.
     */
    private static OpiRequest service(ExternalTerminal terminal, String requestType) {
        return new OpiRequest(OpiRequest.SERVICE, requestType, null, terminal);
    }

    /**
     * Administration replies are wired in this one place: the delegate reaches OpiSession.start
     * both directly and through OpiSession.administration.
     */
    private static void send(ExternalTerminal terminal, OpiRequest request, TerminalDelegate delegate) {
        OpiSession.start(terminal, request, delegate, OpiSession.administration(delegate));
    }

    /**
     * Shortcut for calls that send only a request type. For example, getStatus sends a bare
     * GetStatus request.
     */
    private static void send(ExternalTerminal terminal, String requestType, TerminalDelegate delegate) {
        send(terminal, service(terminal, requestType), delegate);
    }

    @Override
    @SuppressWarnings("removal")
    public void status(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        // status only forwards to getStatus, so both send the same GetStatus request.
        getStatus(externalTerminal, resultDelegate);
    }

    @Override
    public void getStatus(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "GetStatus", resultDelegate);
    }

    @Override
    public void repeatLastMessage(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "RepeatLastMessage", resultDelegate);
    }

    @Override
    public void repeatLastServiceMessage(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "RepeatLastServiceMessage", resultDelegate);
    }

    @Override
    public void retrieveLastTicket(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        // The request type sent is TicketReprint, which does not match the method name.
        send(externalTerminal, "TicketReprint", resultDelegate);
    }

    @Override
    public void readMifareUID(ExternalTerminal externalTerminal, TokenDelegate resultDelegate) {
        // Unlike the other reads here, this is a CARD request answered through a token delegate.
        // It cannot use the send helpers, because they require a TerminalDelegate.
        OpiSession.start(externalTerminal, new OpiRequest(OpiRequest.CARD, "ReadMifareUID", null, externalTerminal),
                resultDelegate, OpiSession.token(resultDelegate));
    }

    @Override
    public void transactionOverview(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "TransactionOverview", resultDelegate);
    }

    @Override
    public void periodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "PeriodClosing", resultDelegate);
    }

    @Override
    public void partialPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "PartialPeriodClosing", resultDelegate);
    }

    @Override
    public void ticketReprintPeriodClosing(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "TicketReprintPeriodClosing", resultDelegate);
    }

    @Override
    @SuppressWarnings("removal")
    public void recoverPayment(ExternalTerminal externalTerminal, String requestId, TerminalDelegate resultDelegate) {
        // The id of the payment to recover goes out as OriginalRequestID; the new request itself
        // carries no id.
        send(externalTerminal, service(externalTerminal, "RecoverPayment").attr("OriginalRequestID", requestId), resultDelegate);
    }

    @Override
    public void cardCircuits(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "CardCircuits", resultDelegate);
    }

    @Override
    public void retrieveOpenPreAuthorisations(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "OpenPreAuthorisations", resultDelegate);
    }

    @Override
    public void activateTerminal(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "ActivateTerminal", resultDelegate);
    }

    @Override
    public void startup(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "Startup", resultDelegate);
    }

    @Override
    public void terminalAdministrationOperation(ExternalTerminal externalTerminal, TerminalAdministrationRequest request, TerminalDelegate resultDelegate) {
        // The administration operation type wins whenever it is set; the plain operation type
        // fills the Operation attribute only when it is null. For example, a request holding both
        // DIAGNOSIS and an administration type sends the administration type.
        send(externalTerminal, service(externalTerminal, "TerminalAdministration").attr("Operation",
                request.administrationOperationType() != null ? request.administrationOperationType() : request.operationType())
                .attr("Parameter", request.parameter()), resultDelegate);
    }

    @Override
    public void cardDetection(ExternalTerminal externalTerminal, CardDetectionRequest request, TerminalDelegate resultDelegate) {
        // Card detection is a CARD request, yet it is answered through the administration handler.
        // Both booleans go out in the flag form produced by OpiRequest.flag.
        send(externalTerminal, new OpiRequest(OpiRequest.CARD, "CardDetection", null, externalTerminal)
                .amount("TotalAmount", request.amount()).attr("IncludeFlexo", OpiRequest.flag(request.includeFlexo()))
                .attr("IncludeCardTunnel", OpiRequest.flag(request.includeCardTunnel()))
                .attr("TokenPurpose", request.tokenPurpose()), resultDelegate);
    }

    @Override
    public void onlineAgent(ExternalTerminal externalTerminal, OnlineAgentRequest request, TerminalDelegate resultDelegate) {
        // The request is built step by step because both parts are optional. A request may carry a
        // Flexo script, a tunnel command, both or neither; with neither, only the bare OnlineAgent
        // request is sent.
        OpiRequest agent = new OpiRequest(OpiRequest.CARD, "OnlineAgent", null, externalTerminal);
        Flexo flexo = request.flexoRequest();
        if (flexo != null) {
            agent.element("Flexo", null, "ServiceName", flexo.serviceName(), "ScriptName", flexo.scriptName());
            // Adds one Param element per entry, in list order, after the Flexo element; a null
            // list adds none.
            if (flexo.param() != null) {
                for (Param param : flexo.param()) {
                    agent.element("Param", null, "Name", param.name(), "Value", param.value());
                }
            }
        }
        if (request.tunnelRequest() != null) {
            // The tunnel command goes in the second argument of element, where payment's
            // OriginalTransaction passes null; the slot number goes as CardSlotNo.
            agent.element("Tunnel", request.tunnelRequest().command(), "CardSlotNo", request.tunnelRequest().cardSlotNo());
        }
        send(externalTerminal, agent, resultDelegate);
    }

    @Override
    public void abort(boolean force, ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        // Passes only the administration reply handler, not the bare delegate as send does. Both
        // abort variants build the same AbortRequest with force as the Silent flag, and differ
        // only in the last argument: false here, true for abortOnNewConnection.
        OpiSession.abort(externalTerminal, service(externalTerminal, "AbortRequest").attr("Silent", OpiRequest.flag(force)),
                OpiSession.administration(resultDelegate), false);
    }

    @Override
    public void abortOnNewConnection(boolean force, ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        OpiSession.abort(externalTerminal, service(externalTerminal, "AbortRequest").attr("Silent", OpiRequest.flag(force)),
                OpiSession.administration(resultDelegate), true);
    }

    @Override
    public void login(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "Login", resultDelegate);
    }

    @Override
    public void elmeExecuteCronJobs(ExternalTerminal externalTerminal, TerminalDelegate resultDelegate) {
        send(externalTerminal, "ElmeExecuteCronJobs", resultDelegate);
    }
}
