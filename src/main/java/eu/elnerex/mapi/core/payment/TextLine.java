package eu.elnerex.mapi.core.payment;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * One line of terminal output; menuItem is the number the cashier types to choose it.
 */
@AllArgsConstructor
@Getter
@ToString
public class TextLine {
    private final String menuItem;
    private final String text;
}
