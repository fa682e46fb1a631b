/*
 * Wraps the outcome of a payment administration request in a Result subclass that can also carry a
 * typed payload S. Static factories fill the inherited Result fields from one of three sources: a
 * PaymentResultConvertible, another Result (which becomes the payload, with selected fields lifted
 * up), or a bare ResultState. Each factory copies a different set of fields, so a field filled on
 * one path may stay at its Result default on another. Instances stay mutable, and result(S) can
 * attach or replace the payload after creation.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

public class PaymentAdministrationResult<S> extends Result {

    /**
     * Typed payload; it is null after the no-arg constructor or the PaymentResultConvertible and
     * ResultState factories unless result(S) sets it later.
     */
    private S result;

    /**
     * Fluent setter that returns this, so a payload can be attached to an instance a factory
     * built, e.g. success(convertible).result(payload).
     */
    public PaymentAdministrationResult<S> result(S result) {
        this.result = result;
        return this;
    }

    public S result() {
	return result;
    }

    public PaymentAdministrationResult() {

    }

    public PaymentAdministrationResult(S result) {
	this.result = result;
    }

    /**
     * State comes from overallResult() rather than a fixed SUCCESS, so a converter that keeps the
     * default yields UNKNOWN. The payload stays null and S is chosen by the caller.
     */
    public static <S> PaymentAdministrationResult<S> success(PaymentResultConvertible resultConvertible) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();

	administrationResult.state = resultConvertible.overallResult();
	administrationResult.terminalId = resultConvertible.terminalId();
	administrationResult.terminalConfiguration = resultConvertible.terminalConfiguration();
	administrationResult.oamServerApplications = resultConvertible.oamServerApplications();
	administrationResult.cardCircuits = resultConvertible.cardCircuits();
	administrationResult.requestTypes = resultConvertible.requestTypes();
	administrationResult.cashbackPossible = resultConvertible.cashbackPossible();
	administrationResult.reconciliationResponse = resultConvertible.reconciliation();
	administrationResult.passwordLevel = resultConvertible.passwordLevel();
	administrationResult.passwordCheck = resultConvertible.passwordCheck();
	administrationResult.elmeVersionInfo = resultConvertible.elmeVersionInfo();
	administrationResult.merchantReferenceNumber = resultConvertible.merchantReferenceNumber();
	administrationResult.regularCustomer = resultConvertible.regularCustomer();
	administrationResult.displayResponse = resultConvertible.displayResponse();
	administrationResult.eReceiptUrl = resultConvertible.eReceiptUrl();
	administrationResult.openPreAuthorisations = resultConvertible.openPreAuthorisations();
	administrationResult.timestamp = resultConvertible.timestamp();
	administrationResult.accounts = resultConvertible.accounts();
	administrationResult.authorisationResponse = resultConvertible.authorisationResponse();
	administrationResult.cardLanguageCode = resultConvertible.cardLanguageCode();
	administrationResult.flexoParameters = resultConvertible.flexoParameters();
	administrationResult.tunnelResponse = resultConvertible.tunnelResponse();
	administrationResult.tokenItem = resultConvertible.tokenItem();
	administrationResult.flexoResponse = resultConvertible.flexoResponse();
	administrationResult.privateDataResponse = resultConvertible.privateDataResponse();

	administrationResult.originalHeader = resultConvertible.originalHeader();

	administrationResult.requestId = resultConvertible.requestId();
	administrationResult.transactionOverview = resultConvertible.transactionOverview();
	administrationResult.requestType = resultConvertible.requestType();

	return administrationResult;
    }

    /**
     * Takes the request type from the wrapped result itself; the two-argument overload lets a
     * caller report a different one.
     */
    public static <S extends Result> PaymentAdministrationResult<S> success(S result) {
	return PaymentAdministrationResult.success(result, result.requestType());
    }

    public static <S extends Result> PaymentAdministrationResult<S> success(S result, RequestType requestType) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	// SUCCESS is forced whatever the wrapped result's own state is, and only the terminal,
	// overview, circuit, pre-authorisation, display and e-receipt fields are lifted to the top
	// level.
	administrationResult.state = ResultState.SUCCESS;
	administrationResult.result = result;
	administrationResult.terminalId = result.terminalId();
	administrationResult.terminalConfiguration = result.terminalConfiguration();
	administrationResult.transactionOverview = result.transactionOverview();
	administrationResult.cardCircuits = result.cardCircuits();
	administrationResult.openPreAuthorisations = result.openPreAuthorisations();
	administrationResult.displayResponse = result.displayResponse();
	administrationResult.eReceiptUrl = result.eReceiptUrl();

	administrationResult.requestType = requestType;

	return administrationResult;
    }

    /**
     * Keeps the wrapped result as payload so it can still be inspected, while its error code and
     * text are copied up and state is forced to FAILURE.
     */
    public static <S extends Result> PaymentAdministrationResult<S> failure(S result) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.state = ResultState.FAILURE;
	administrationResult.errorCode = result.errorCode();
	administrationResult.errorText = result.errorText();
	administrationResult.result = result;
	administrationResult.requestType = result.requestType();
	return administrationResult;
    }

    /**
     * Unlike failure(S), state comes from the converter's overallResult(), so it is FAILURE only
     * if the converter says so; decline information and tunnel response travel with the error
     * fields.
     */
    public static <S> PaymentAdministrationResult<S> failure(PaymentResultConvertible resultConvertible) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.state = resultConvertible.overallResult();
	administrationResult.errorCode = resultConvertible.errorCode();
	administrationResult.errorText = resultConvertible.errorText();
	administrationResult.transactionDeclineInformation = resultConvertible.transactionDeclineInformation();
	administrationResult.tunnelResponse = resultConvertible.tunnelResponse();
	administrationResult.requestType = resultConvertible.requestType();

	return administrationResult;
    }

    /**
     * For failures with no response to draw from, the state's toString() becomes the error code;
     * error text and request type are not set here.
     */
    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.errorCode = resultState.toString();
	administrationResult.state = resultState;
	return administrationResult;
    }

    @Override
    public String toString() {
	// Prints the payload followed by the inherited Result text.
	return "PaymentAdministrationResult{" + "resultState=" + result + "} " + super.toString();
    }
}
