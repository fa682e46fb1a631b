package eu.elnerex.mapi.core.api.response;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The totals of one shift as the terminal counted them; reservedAmount is held by open
 * reservations and pre-authorisations.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@NoArgsConstructor
@ToString
public class TransactionOverview {
    private int shiftNumber;
    private int transactionCount;
    private BigDecimal totalAmount;
    private BigDecimal reservedAmount;
}
