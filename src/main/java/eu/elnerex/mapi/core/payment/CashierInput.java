package eu.elnerex.mapi.core.payment;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A question of the terminal to the cashier: the command (GetMenu, GetAmount, GetDecimals,
 * GetConfirmation, GetChar) with the lines the terminal shows.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class CashierInput {
    private final CommandRequest commandRequest;
    private final List<TextLine> outputLines;
    private final String output;

    @AllArgsConstructor
    @Getter
    @Accessors(fluent = true)
    @ToString
    public static class CommandRequest {
        private final String command;
    }
}
