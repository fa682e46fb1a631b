/*
 * One card circuit by name with its state, with Lombok's fluent, chainable accessors and toString.
 */
package eu.elnerex.mapi.core.payment;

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
public class CardCircuits {
    private String name;
    private CardCircuitStateType state;
}
