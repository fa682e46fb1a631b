/*
 * Assembles an immutable-by-API result record for payment and administration requests: callers
 * obtain a ResultBuilder from builder(), fill fields through its fluent setters, initialiseAs
 * methods and with methods, then call build(), which hands every builder field to the
 * package-private constructor. Result exposes only fluent getters, so once built its field
 * references cannot be reassigned from outside the class. Fields not set on the builder stay null
 * in the Result, and resultType stays null unless an initialiseAs method or the resultType setter
 * was called.
 */
package eu.elnerex.mapi.opi.nl.domain;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.payment.AuthorisationResponse;
import eu.elnerex.mapi.core.payment.CardCircuits;
import eu.elnerex.mapi.core.payment.FlexoParameter;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;

import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * With fluent accessors, Lombok names the getters after the fields, so callers read values as
 * result.state() or result.paymentDetails() rather than getState().
 */
@Getter
@Accessors(fluent = true)
public class Result {

  private String state;
  private ResultType resultType;
  private String terminalId;
  private PaymentDetails paymentDetails;
  /**
   * A Result can nest an earlier Result here, which initialiseAsAdministrationResult(Result) fills
   * so an administration reply can carry the last payment outcome.
   */
  private Result lastPaymentResult;
  private TransactionOverview transactionOverview;
  private TerminalConfiguration terminalConfiguration;
  private List<OpenPreAuthorisation> openPreAuthorisations;
  private List<CardCircuits> cardCircuits;
  private TransactionDeclineInformation transactionDeclineInformation;
  private TrackingToken trackingToken;
  private DisplayResponse displayResponse;
  private AuthorisationResponse authorisationResponse;
  private String cardLanguageCode;
  private MAPIError error;
  private List<FlexoParameter> flexoParameters;
  private TunnelResponse tunnelResponse;
  private String requestId;
  private TokenItem tokenItem;
  private Flexo flexoResponse;
  private PreAuthReferenceRequest preAuthReference;
  private RequestType requestType;

  /**
   * This is the only public way to create a Result, because both the builder's no-argument
   * constructor and Result's constructor are package-private.
   */
  public static ResultBuilder builder() {
    return new ResultBuilder();
  }

  /**
   * Lombok's fluent setters on this builder return the builder itself, so fields without a
   * dedicated method, such as terminalId or error, are set by chaining terminalId("...") and the
   * like.
   */
  @NoArgsConstructor(access = AccessLevel.PACKAGE)
  @Setter
  @Accessors(fluent = true)
  @ToString
  public static class ResultBuilder {
    private String state;
    private ResultType resultType;
    private String terminalId;
    private PaymentDetails paymentDetails;
    private Result lastPaymentResult;
    private TransactionOverview transactionOverview;
    private TerminalConfiguration terminalConfiguration;
    private List<OpenPreAuthorisation> openPreAuthorisations;
    private List<CardCircuits> cardCircuits;
    private TransactionDeclineInformation transactionDeclineInformation;
    private TrackingToken trackingToken;
    private DisplayResponse displayResponse;
    private AuthorisationResponse authorisationResponse;
    private String cardLanguageCode;
    private MAPIError error;
    private List<FlexoParameter> flexoParameters;
    private TunnelResponse tunnelResponse;
    private String requestId;
    private TokenItem tokenItem;
    private Flexo flexoResponse;
    private PreAuthReferenceRequest preAuthReference;
    private RequestType requestType;

    /**
     * Arguments are passed by position and must stay in the constructor's parameter order; state
     * and terminalId are both Strings and sit close together, so swapping them would still compile
     * but would store each value in the other field. Each call creates a new Result that shares
     * the same list and object references held by the builder.
     */
    public Result build() {
      return new Result(
          state,
          resultType,
          terminalId,
          paymentDetails,
          lastPaymentResult,
          transactionOverview,
          terminalConfiguration,
          openPreAuthorisations, cardCircuits,
          transactionDeclineInformation,
          trackingToken,
          displayResponse,
          authorisationResponse,
          cardLanguageCode,
          error,
          flexoParameters,
          tunnelResponse,
          requestId,
          tokenItem,
          flexoResponse,
          preAuthReference,
          requestType);
    }

    /**
     * Sets the type to PAYMENT and stores the details; a later initialiseAs call replaces the type
     * but keeps these details, so whichever initialiseAs call runs last decides resultType.
     */
    public ResultBuilder initialiseAsPaymentResult(PaymentDetails paymentDetails) {
      this.resultType = ResultType.PAYMENT;
      this.paymentDetails = paymentDetails;
      return this;
    }

    /**
     * Only marks the type as PAYMENT and leaves paymentDetails as whatever was set before, which
     * is null if nothing was.
     */
    public ResultBuilder initialiseAsPaymentResult() {
      this.resultType = ResultType.PAYMENT;
      return this;
    }

    /**
     * Each administration overload sets the type to ADMINISTRATION and stores at most one payload,
     * so chaining, for example, the TransactionOverview and List overloads leaves both payloads
     * filled.
     */
    public ResultBuilder initialiseAsAdministrationResult(Result lastPaymentResult) {
      this.resultType = ResultType.ADMINISTRATION;
      this.lastPaymentResult = lastPaymentResult;
      return this;
    }

    public ResultBuilder initialiseAsAdministrationResult(TransactionOverview transactionOverview) {
      this.resultType = ResultType.ADMINISTRATION;
      this.transactionOverview = transactionOverview;
      return this;
    }

    /**
     * The list is stored by reference, so changes the caller makes to it afterwards show up in any
     * Result built from this builder.
     */
    public ResultBuilder initialiseAsAdministrationResult(List<CardCircuits> cardCircuits) {
      this.resultType = ResultType.ADMINISTRATION;
      this.cardCircuits = cardCircuits;
      return this;
    }

    /**
     * Sets only the type, for administration replies whose payload arrives through other setters.
     */
    public ResultBuilder initialiseAsAdministrationResult() {
      this.resultType = ResultType.ADMINISTRATION;
      return this;
    }

    /**
     * The with methods set the same fields as the generated fluent setters, for example
     * withState(s) and state(s) have the same effect, and a repeated call overwrites the earlier
     * value.
     */
    public ResultBuilder withState(String state) {
      this.state = state;
      return this;
    }

    public ResultBuilder withRequestType(RequestType requestType) {
      this.requestType = requestType;
      return this;
    }

    public ResultBuilder withTrackingToken(TrackingToken trackingToken) {
      this.trackingToken = trackingToken;
      return this;
    }

    public ResultBuilder withDisplayResponse(DisplayResponse displayResponse) {
      this.displayResponse = displayResponse;
      return this;
    }

    public ResultBuilder withFlexoResponse(Flexo flexoResponse) {
      this.flexoResponse = flexoResponse;
      return this;
    }

    public ResultBuilder withTunnel(TunnelResponse tunnelResponse) {
      this.tunnelResponse = tunnelResponse;
      return this;
    }

    public ResultBuilder withTransactionDeclineInformation(
        TransactionDeclineInformation transactionDeclineInformation) {
      this.transactionDeclineInformation = transactionDeclineInformation;
      return this;
    }

    public ResultBuilder withOpenPreAuthorisations(
        List<OpenPreAuthorisation> openPreAuthorisations) {
      this.openPreAuthorisations = openPreAuthorisations;
      return this;
    }
  }

  /**
   * Package-private so that construction goes through ResultBuilder.build(); it assigns each
   * argument to its field without checks, so nulls are accepted for every field.
   */
  Result(
      String state,
      ResultType resultType,
      String terminalId,
      PaymentDetails paymentDetails,
      Result lastPaymentResult,
      TransactionOverview transactionOverview,
      TerminalConfiguration terminalConfiguration,
      List<OpenPreAuthorisation> openPreAuthorisations, List<CardCircuits> cardCircuits,
      TransactionDeclineInformation transactionDeclineInformation,
      TrackingToken trackingToken,
      DisplayResponse displayResponse,
      AuthorisationResponse authorisationResponse,
      String cardLanguageCode,
      MAPIError error,
      List<FlexoParameter> flexoParameters,
      TunnelResponse tunnelResponse,
      String requestId,
      TokenItem tokenItem,
      Flexo flexoResponse,
      PreAuthReferenceRequest preAuthReference,
      RequestType requestType) {
    this.state = state;
    this.resultType = resultType;
    this.terminalId = terminalId;
    this.paymentDetails = paymentDetails;
    this.lastPaymentResult = lastPaymentResult;
    this.transactionOverview = transactionOverview;
    this.terminalConfiguration = terminalConfiguration;
    this.openPreAuthorisations = openPreAuthorisations;
    this.cardCircuits = cardCircuits;
    this.transactionDeclineInformation = transactionDeclineInformation;
    this.trackingToken = trackingToken;
    this.displayResponse = displayResponse;
    this.authorisationResponse = authorisationResponse;
    this.cardLanguageCode = cardLanguageCode;
    this.error = error;
    this.flexoParameters = flexoParameters;
    this.tunnelResponse = tunnelResponse;
    this.requestId = requestId;
    this.tokenItem = tokenItem;
    this.flexoResponse = flexoResponse;
    this.preAuthReference = preAuthReference;
    this.requestType = requestType;
  }
}
