package eu.elnerex.mapi.core.api.request;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Names one administration operation: a TerminalOperationType or a TerminalAdministrationOperationType, with an optional parameter.
 */
@Builder
@Getter
@Accessors(fluent = true)
@ToString
public class TerminalAdministrationRequest {
    private TerminalOperationType operationType;
    private TerminalAdministrationOperationType administrationOperationType;
    private String parameter;
}
