package eu.elnerex.mapi.core.terminal;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Text lines that the terminal shows in the given screen instead of its own.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class TerminalDisplayText {
    private final TerminalDisplayTextWindow window;
    private final List<String> lines;
}
