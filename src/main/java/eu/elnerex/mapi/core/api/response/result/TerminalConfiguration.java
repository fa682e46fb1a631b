package eu.elnerex.mapi.core.api.response.result;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The terminal's state as it reports it: its status, the language and the shift it works in.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
@ToString
public class TerminalConfiguration {

    private String status;
    private String languageCode;
    private Integer shiftNumber;
}
