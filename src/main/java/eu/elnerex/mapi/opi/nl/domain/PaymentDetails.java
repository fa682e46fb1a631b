/*
 * Holds the values parsed from one terminal answer. Lombok generates the builder that
 * OpiSession.parse fills, fluent getters named after the fields (amount(), not getAmount()) and
 * toString. No setters are generated, so a built instance is read through its getters only.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.PaymentResultConvertible;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * What the terminal answered to one request; the getters are the PaymentResultConvertible
 * values, so the answer converts to the caller's result. Values the terminal did not send are null.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class PaymentDetails implements PaymentResultConvertible {

    /**
     * Not null when built by OpiSession.parse: a missing or unmatched OverallResult becomes
     * UNKNOWN.
     */
    private ResultState overallResult;
    private RequestType requestType;
    private String requestId;
    private String terminalId;
    private String workstationId;
    private String errorCode;
    private String errorText;
    private String stan;
    /**
     * Taken from the text of the first TotalAmount element; currency comes from its Currency
     * attribute, or EUR when that is absent.
     */
    private BigDecimal amount;
    private Currency currency;
    private String timestamp;
    private String approvalCode;
    private String cardCircuit;
    private String cardPAN;
    private String token;
    private String hashData;
    private String trxReferenceNumber;
    private String cardReadingState;
    private String cardUID;
    private String secureId;
    private PasswordLevel passwordLevel;
    private PasswordCheck passwordCheck;
    /**
     * Holds one overview only; with several in the answer, the parser keeps the last.
     */
    private TransactionOverview transactionOverview;
    private TerminalConfiguration terminalConfiguration;
    /**
     * The parser sets these lists even when they are empty.
     */
    private List<CardCircuits> cardCircuits;
    private List<OpenPreAuthorisation> openPreAuthorisations;
    private List<String> oamServerApplications;
    /**
     * Null when the answer had no Config elements, never an empty map.
     */
    private ConfigData configData;
    private ElmeVersionInfo elmeVersionInfo;
    private TunnelResponse tunnelResponse;
    private Flexo flexoResponse;
    private PreAuthReferenceRequest preAuthReference;
}
