/*
 * Inputs of a pre-authorisation. PaymentService sends both amounts as TotalAmount and
 * MinimumAmount, and the boxed referenceNumber as ReferenceNumber, next to the environment and the
 * token purpose.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;
import eu.elnerex.mapi.core.payment.preAuthorisation.Environment;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class PreAuthorisationRequest {
    private Money minimumAmount;
    private Money totalAmount;
    private Environment environment;
    private TokenPurpose tokenPurpose;
    private Integer referenceNumber;
}
