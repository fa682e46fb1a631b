/*
 * Has no setters: values are set through the Lombok builder and read through fluent getters such
 * as totalAmount(). PaymentService.financialAdvice sends every field. A null
 * preAuthReferenceRequest leaves both reference attributes null instead of failing.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.GermanEichrecht;
import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.eReceipt.EReceiptAdditionalTextRequest;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;
import eu.elnerex.mapi.core.payment.preAuthorisation.PreAuthReferenceRequest;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class FinancialAdviceRequest {
    private Money totalAmount;
    private Environment environment;
    private PreAuthReferenceRequest preAuthReferenceRequest;
    private List<EReceiptAdditionalTextRequest> eReceiptAdditionalTextRequestList;
    private FinancialAdviceCancellationReasonCode financialAdviceCancellationReasonCode;
    private GermanEichrecht germanEichrecht;
}
