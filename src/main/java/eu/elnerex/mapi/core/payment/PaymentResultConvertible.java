/*
 * Describes a terminal response as a set of accessors that PaymentAdministrationResult's factories
 * read to fill a Result. Every accessor is a default method, so an implementation overrides only
 * what its response carries and inherits a placeholder for the rest. The placeholders fall into
 * two groups: the earlier accessors return empty strings, empty lists, zero, false or an UNKNOWN
 * constant, while those from ageVerification() onward return null, partialApproval() aside.
 * Callers can read the first group without null checks but must guard the second.
 */
package eu.elnerex.mapi.core.payment;

import eu.elnerex.mapi.core.PaymentAuthenticationDetails;
import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.TransactionDeclineInformation;
import eu.elnerex.mapi.core.api.PasswordCheck;
import eu.elnerex.mapi.core.api.PasswordLevel;
import eu.elnerex.mapi.core.api.request.Flexo;
import eu.elnerex.mapi.core.api.request.TokenItem;
import eu.elnerex.mapi.core.api.response.TransactionOverview;
import eu.elnerex.mapi.core.api.response.result.AgeVerification;
import eu.elnerex.mapi.core.api.response.result.ConfigData;
import eu.elnerex.mapi.core.api.response.result.DisplayResponse;
import eu.elnerex.mapi.core.api.response.result.ElmeVersionInfo;
import eu.elnerex.mapi.core.api.response.result.OpenPreAuthorisation;
import eu.elnerex.mapi.core.api.response.result.ReconciliationResponse;
import eu.elnerex.mapi.core.api.response.result.TerminalConfiguration;
import eu.elnerex.mapi.core.api.response.result.TerminalState;
import eu.elnerex.mapi.core.api.response.result.TrackingToken;
import eu.elnerex.mapi.core.api.response.result.TunnelResponse;
import eu.elnerex.mapi.core.api.response.result.privateData.DefaultPrivateData;
import eu.elnerex.mapi.core.api.response.result.privateData.PrivateDataResponse;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import eu.elnerex.mapi.core.requests.ResultState;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Map;

public interface PaymentResultConvertible {

    /**
     * An empty string stands for a value the response did not carry, so through this interface an
     * empty reported value and an absent one look the same.
     */
    default String originalResult() {
	return "";
    }

    default String originalRequestId() {
	return "";
    }

    default String errorCode() {
	return "";
    }

    default String errorText() {
	return "";
    }

    /**
     * success(convertible) and failure(convertible) both use this as the result state, so an
     * implementation that does not override it makes both produce UNKNOWN.
     */
    default ResultState overallResult() {
	return ResultState.UNKNOWN;
    }

    default String  stan() {
	return "";
    }

    default String terminalId() {
	return "";
    }

    /**
     * Zero rather than null when no amount is reported, so a real zero-amount transaction looks
     * the same.
     */
    default BigDecimal amount() {
	return BigDecimal.ZERO;
    }

    default String timestamp() {
	return "";
    }

    default String acquirerId() {
	return "";
    }

    default String requestId() {
	return "";
    }

    default String cardCircuit() {
	return "";
    }

    default String cardPAN() {
	return "";
    }

    default String panHash() {
	return "";
    }

    default String expiryDate() {
	return "";
    }

    default String receiptNumber() {
	return "";
    }

    default String merchantId() {
	return "";
    }

    default String cardHolderAuthentication() {
	return "";
    }

    default String authorisationType() {
	return "";
    }

    default String approvalCode() {
	return "";
    }

    /**
     * A new TransactionOverview is built on each call, so the default never shares one instance
     * between callers.
     */
    default TransactionOverview transactionOverview() {
	return new TransactionOverview();
    }

    /**
     * Collections.emptyList() is immutable; code that wants to add to the returned list must copy
     * it first.
     */
    default List<String> oamServerApplications() {
	return Collections.emptyList();
    }

    default List<RequestType> requestTypes() {
	return Collections.emptyList();
    }

    default String workstationId() {
	return "";
    }


    default List<CardCircuits> cardCircuits() {
	return  Collections.emptyList();
    }

    default String returnCode() {
	return "";
    }

    default String actionCode() {
	return "";
    }

    default String answerCode() {
	return "";
    }

    default String trxReferenceNumber() {
	return "";
    }

    /**
     * Both password accessors default to their UNKNOWN constants rather than null.
     */
    default PasswordLevel passwordLevel() {
	return PasswordLevel.UNKNOWN;
    }

    default PasswordCheck passwordCheck() {
	return PasswordCheck.UNKNOWN;
    }

    default List<OpenPreAuthorisation> openPreAuthorisations() {
	return Collections.emptyList();
    }

    default String eReceiptUrl() {
	return "";
    }

    /**
     * Boxed type, but the default is FALSE rather than null, so unboxing it does not throw unless
     * an implementation returns null.
     */
    default Boolean cashbackPossible() {
	return Boolean.FALSE;
    }

    default String serialNumber() {
	return "";
    }

    default String cardReadingState() {
	return "";
    }

    default String elmeErrorText() {
	return "";
    }

    default String elmeErrorCode() {
	return "";
    }

    default TerminalState terminalState() {
	return TerminalState.UNKNOWN;
    }

    default String token() {
	return "";
    }

    default Boolean regularCustomer() {
	return false;
    }

    default String hashData() {
	return "";
    }

    default List<String> accounts() {
	return  Collections.emptyList();
    }

    /**
     * From here on the defaults are null, so values copied from these, such as
     * authorisationResponse or displayResponse in PaymentAdministrationResult, arrive as null
     * unless overridden.
     */
    default AgeVerification ageVerification() {
	return null;
    }

    default AuthorisationResponse authorisationResponse() {
    	return null;
	}

    default String cardLanguageCode() {
	return null;
	}

    default String cardToken() {
	return null;
	}

    default ConfigData configData() {
    	return null;
	}

    default Currency currency() {
    	return null;
	}

    default DisplayResponse displayResponse() {
    	return null;
	}

    default ElmeVersionInfo elmeVersionInfo() {
    	return null;
	}

    default String emvCustomerReceiptData() {
	return null;
	}

    default List<FlexoParameter> flexoParameters() {
   	return null;
   	}

    default Flexo flexoResponse() {
	return null;
	}

    default String hostCorrelationID() {
	return null;
	}

    /**
     * Boxed Boolean whose null default lets a caller tell "not reported" from an explicit true or
     * false; unboxing it unchecked would throw NullPointerException.
     */
    default Boolean merchantReferenceNumber() {
    	return null;
	}

    default BigDecimal originalAmount() {
 	return null;
 	}

    default OriginalHeader originalHeader() {
	return null;
	}

    /**
     * Primitive boolean, so unlike its neighbours it cannot be null and defaults to false.
     */
    default boolean partialApproval() {
       	return false;
       	}

    default String payId() {
	return null;
	}

    default PaymentAuthenticationDetails paymentAuthenticationDetails() {
    	return null;
	}

    default String posCorrelationID() {
	return null;
	}

    default PreAuthReferenceRequest preAuthReference() {
    	return null;
    }

    default List<PrivateDataResponse> privateData() {
	return null;
	}

    default Map<String, String> privateDataKeyValuePairs() {
    	return null;
    	}

    default List<DefaultPrivateData> privateDataResponse() {
    	return null;
	}

    default ReconciliationResponse reconciliation() {
	return null;
	}

    /**
     * Both convertible factories copy this into the result's requestType, so left at null it
     * leaves that field null.
     */
    default RequestType requestType() {
	return null;
	}

    default TerminalConfiguration terminalConfiguration() {
	return null;
	}


    default TokenItem tokenItem() {
	return null;
	}

    default TrackingToken trackingToken() {
	return null;
	}

    /**
     * Read by failure(convertible) but not by success(convertible).
     */
    default TransactionDeclineInformation transactionDeclineInformation() {
	return null;
	}

    /**
     * Copied on both the success and the failure convertible path, so a tunnel response reaches
     * the caller whether or not the request succeeded.
     */
    default TunnelResponse tunnelResponse() {
	return null;
	}
}
