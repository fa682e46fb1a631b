/*
 * Turns each PaymentApi call into one OpiRequest and hands it to OpiSession.start, together with
 * the delegate and a reply handler that maps the terminal's answer onto that delegate. A request
 * is built fluently: category, request type, an optional request id and the terminal first, then
 * named attributes, amounts and child elements. Every method except cardRead uses a ready-made
 * reply handler from OpiSession (payment, token, outcome or administration); cardRead writes its
 * own. The class has no fields, so no state is kept between calls.
 */
package eu.elnerex.mapi.api;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PaymentApi;
import eu.elnerex.mapi.core.api.request.CardCircuitCollectionRequest;
import eu.elnerex.mapi.core.api.request.FinancialAdviceRequest;
import eu.elnerex.mapi.core.api.request.PreAuthorisationRequest;
import eu.elnerex.mapi.core.api.request.TerminalCommandRequest;
import eu.elnerex.mapi.core.api.response.delegate.PaymentDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TerminalDelegate;
import eu.elnerex.mapi.core.api.response.delegate.TokenDelegate;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.Agent;
import eu.elnerex.mapi.core.payment.CardReadDelegate;
import eu.elnerex.mapi.core.payment.CardReadResult;
import eu.elnerex.mapi.core.payment.CardReaderResult;
import eu.elnerex.mapi.core.payment.CardReaderStatusDelegate;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.Payment;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.terminal.ExternalTerminal;
import eu.elnerex.mapi.opi.nl.OpiRequest;
import eu.elnerex.mapi.opi.nl.OpiSession;
import eu.elnerex.mapi.opi.nl.domain.PaymentDetails;

/**
 * Payments and card operations at the terminal; every call returns at once and ends in one
 * callback of its delegate.
 */
public class PaymentService implements PaymentApi {

    @Override
    public void payment(ExternalTerminal terminal, Payment payment, PaymentDelegate delegate) {
        // The wire request type comes from the payment's own type. payment.requestId() is the only
        // request id this class passes; every other method here passes null. OriginalTransaction
        // carries the STAN, the approval code and the original request type together, so a void or
        // refund can name the transaction it refers to.
        OpiRequest request = new OpiRequest(OpiRequest.CARD, payment.type().requestType(), payment.requestId(), terminal)
                .attr("ReferenceNumber", payment.referenceNumber()).attr("LastReceiptNumber", payment.lastReceiptNumber())
                .attr("ShopLocationID", payment.myCCVShopLocationId()).attr("COFRTF", payment.cofrtf())
                .attr("Token", payment.token()).amount("TotalAmount", payment.amount())
                .element("OriginalTransaction", null, "STAN", payment.transactionId(), "ApprovalCode", payment.approvalCode(),
                        "RequestType", payment.originalTransactionRequestType())
                .receiptTexts(payment.eReceiptAdditionalTextRequestList()).eichrecht(payment.germanEichrecht());
        // Card circuits are optional. When a request is present, one CardCircuit element is added
        // per circuit name, and each element carries the same shared state. For example, names A
        // and B with state S give two elements, both with State S.
        CardCircuitCollectionRequest circuits = payment.cardCircuitCollectionRequest();
        if (circuits != null) {
            for (String circuit : circuits.cardCircuitCollection()) {
                request.element("CardCircuit", null, "Name", circuit, "State", circuits.cardCircuitState());
            }
        }
        OpiSession.start(terminal, request, delegate, OpiSession.payment(delegate));
    }

    @Override
    public void preAuthorisation(ExternalTerminal terminal, PreAuthorisationRequest preAuthorisation, TokenDelegate delegate) {
        // Sends both TotalAmount and MinimumAmount, and answers through a token delegate rather
        // than a payment delegate.
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, RequestType.CARD_PRE_AUTHORISATION, null, terminal)
                .amount("TotalAmount", preAuthorisation.totalAmount()).amount("MinimumAmount", preAuthorisation.minimumAmount())
                .attr("Environment", preAuthorisation.environment()).attr("TokenPurpose", preAuthorisation.tokenPurpose())
                .attr("ReferenceNumber", preAuthorisation.referenceNumber()), delegate, OpiSession.token(delegate));
    }

    @Override
    public void financialAdvice(ExternalTerminal terminal, FinancialAdviceRequest advice, TokenDelegate delegate) {
        // The reference is optional. When the advice has none, AuthReference and
        // AuthReferenceVersion are both given null instead of being read from a missing object.
        PreAuthReferenceRequest reference = advice.preAuthReferenceRequest();
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, RequestType.CARD_FINANCIAL_ADVICE, null, terminal)
                .amount("TotalAmount", advice.totalAmount()).attr("Environment", advice.environment())
                .attr("AuthReference", reference == null ? null : reference.authReference())
                .attr("AuthReferenceVersion", reference == null ? null : reference.version())
                .attr("CancellationReason", advice.financialAdviceCancellationReasonCode())
                .receiptTexts(advice.eReceiptAdditionalTextRequestList()).eichrecht(advice.germanEichrecht()),
                delegate, OpiSession.token(delegate));
    }

    /**
     * A terminal that answers without a card ends in onFailure.
     */
    @Override
    public void cardRead(ExternalTerminal terminal, Money amount, boolean secureId, CardReadDelegate delegate) {
        // secureId goes out in the flag form produced by OpiRequest.flag. The inline reply handler
        // calls exactly one delegate callback for each reply.
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, "CardRead", null, terminal).amount("TotalAmount", amount)
                .attr("SecureID", OpiRequest.flag(secureId)), delegate, (error, result) -> {
                    if (error == null) {
                        // With no error, only the circuit, the PAN and the secure ID are copied
                        // from the reply's payment details into the result.
                        PaymentDetails card = result.paymentDetails();
                        delegate.onSuccess(new CardReadResult().cardCircuit(card.cardCircuit()).cardPAN(card.cardPAN())
                                .secureId(card.secureId()));
                    } else if (result != null) {
                        delegate.onFailure(result.paymentDetails().overallResult());
                    } else {
                        delegate.onError(new Error(error, null));
                    }
                });
    }

    @Override
    public void cardReaderStatus(ExternalTerminal terminal, CardReaderStatusDelegate delegate) {
        // outcome is given three functions: one maps a reply to a CardReaderResult holding the
        // card-reading state, then comes the success callback, then PaymentResult::from as the
        // remaining converter.
        OpiSession.start(terminal, new OpiRequest(OpiRequest.CARD, "CardReaderStatus", null, terminal), delegate,
                OpiSession.outcome(delegate, result -> new CardReaderResult().status(result.paymentDetails().cardReadingState()),
                        delegate::onSuccess, PaymentResult::from));
    }

    @Override
    public void terminalCommand(ExternalTerminal terminal, TerminalCommandRequest command, Agent agent, TerminalDelegate delegate) {
        // Terminal commands go out as SERVICE requests, unlike every other method here, which uses
        // CARD. The chosen agent travels as an attribute next to the amounts and the prepaid card
        // data.
        OpiSession.start(terminal, new OpiRequest(OpiRequest.SERVICE, "TerminalCommand", null, terminal).attr("Agent", agent)
                .amount("TotalAmount", command.totalAmount()).amount("ReducedTaxAmount", command.reducedTaxAmount())
                .attr("PrepaidCard", command.prepaidCard()).attr("SerialNumber", command.serialNumber()),
                delegate, OpiSession.administration(delegate));
    }
}
