package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.requests.ResultState;

public class PaymentAdministrationResult<S> extends Result {

    private S result;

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

    public static <S> PaymentAdministrationResult<S> success(PaymentResultConvertible resultConvertable) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();

	administrationResult.state = resultConvertable.overallResult();
	administrationResult.terminalId = resultConvertable.terminalId();
	administrationResult.terminalConfiguration = resultConvertable.terminalConfiguration();
	administrationResult.oamServerApplications = resultConvertable.oamServerApplications();
	administrationResult.cardCircuits = resultConvertable.cardCircuits();
	administrationResult.requestTypes = resultConvertable.requestTypes();
	administrationResult.cashbackPossible = resultConvertable.cashbackPossible();
	administrationResult.reconciliationResponse = resultConvertable.reconciliation();
	administrationResult.passwordLevel = resultConvertable.passwordLevel();
	administrationResult.passwordCheck = resultConvertable.passwordCheck();
	administrationResult.elmeVersionInfo = resultConvertable.elmeVersionInfo();
	administrationResult.merchantReferenceNumber = resultConvertable.merchantReferenceNumber();
	administrationResult.regularCustomer = resultConvertable.regularCustomer();
	administrationResult.displayResponse = resultConvertable.displayResponse();
	administrationResult.eReceiptUrl = resultConvertable.eReceiptUrl();
	administrationResult.openPreAuthorisations = resultConvertable.openPreAuthorisations();
	administrationResult.timestamp = resultConvertable.timestamp();
	administrationResult.accounts = resultConvertable.accounts();
	administrationResult.authorisationResponse = resultConvertable.authorisationResponse();
	administrationResult.cardLanguageCode = resultConvertable.cardLanguageCode();
	administrationResult.flexoParameters = resultConvertable.flexoParameters();
	administrationResult.tunnelResponse = resultConvertable.tunnelResponse();
	administrationResult.tokenItem = resultConvertable.tokenItem();
	administrationResult.flexoResponse = resultConvertable.flexoResponse();
	administrationResult.privateDataResponse = resultConvertable.privateDataResponse();

	administrationResult.originalHeader = resultConvertable.originalHeader();

	administrationResult.requestId = resultConvertable.requestId();
	administrationResult.transactionOverview = resultConvertable.transactionOverview();
	administrationResult.requestType = resultConvertable.requestType();

	return administrationResult;
    }

    public static <S extends Result> PaymentAdministrationResult<S> success(S result) {
	return PaymentAdministrationResult.success(result, result.requestType());
    }

    public static <S extends Result> PaymentAdministrationResult<S> success(S result, RequestType requestType) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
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

    public static <S extends Result> PaymentAdministrationResult<S> failure(S result) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.state = ResultState.FAILURE;
	administrationResult.errorCode = result.errorCode();
	administrationResult.errorText = result.errorText();
	administrationResult.result = result;
	administrationResult.requestType = result.requestType();
	return administrationResult;
    }

    public static <S> PaymentAdministrationResult<S> failure(PaymentResultConvertible resultConvertable) {

	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.state = resultConvertable.overallResult();
	administrationResult.errorCode = resultConvertable.errorCode();
	administrationResult.errorText = resultConvertable.errorText();
	administrationResult.transactionDeclineInformation = resultConvertable.transactionDeclineInformation();
	administrationResult.tunnelResponse = resultConvertable.tunnelResponse();
	administrationResult.requestType = resultConvertable.requestType();

	return administrationResult;
    }

    public static <S> PaymentAdministrationResult<S> failure(ResultState resultState) {
	PaymentAdministrationResult<S> administrationResult = new PaymentAdministrationResult<>();
	administrationResult.errorCode = resultState.toString();
	administrationResult.state = resultState;
	return administrationResult;
    }

    @Override
    public String toString() {
	return "PaymentAdministrationResult{" + "resultState=" + result + "} " + super.toString();
    }
}
