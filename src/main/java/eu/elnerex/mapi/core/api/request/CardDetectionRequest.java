/*
 * Inputs for card detection. TerminalService sends the amount, both include flags in flag form,
 * and the token purpose.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.Money;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class CardDetectionRequest {
    private Money amount;
    private boolean includeFlexo;
    private boolean includeCardTunnel;
    private TokenPurpose tokenPurpose;
}
