package eu.elnerex.mapi.core.api.response.result;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.Result;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * How a request ended when it did not succeed: the library's error and, where the terminal
 * answered, its result.
 */
@AllArgsConstructor
@Getter
@Accessors(fluent = true)
@ToString
public class Error {
    private final MAPIError mapiError;
    private final Result result;
}
