/*
 * One open pre-authorisation: its stan, approval code and amount as Money, with Lombok's fluent,
 * chainable accessors and toString.
 */
package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.payment.Money;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
@ToString
public class OpenPreAuthorisation {
    private String stan;
    private String approvalCode;
    private Money amount;
}
