/*
 * Card circuit names that share one state. PaymentService.payment sends one CardCircuit element
 * per name, each with this state.
 */
package eu.elnerex.mapi.core.api.request;

import eu.elnerex.mapi.core.payment.CardCircuitStateType;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class CardCircuitCollectionRequest {
    private CardCircuitStateType cardCircuitState;
    private List<String> cardCircuitCollection;
}
