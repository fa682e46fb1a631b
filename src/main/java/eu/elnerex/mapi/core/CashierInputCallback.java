package eu.elnerex.mapi.core;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The cashier's answer to a terminal question: a confirmation, a number or text.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class CashierInputCallback {
    private Boolean booleanCommand;
    private Integer numberCommand;
    private String charCommand;
}
