/*
 * Error kinds, each with a fixed English description read through description(). toString is not
 * overridden, so it still returns the constant name.
 */
package eu.elnerex.mapi.core;

public enum MAPIError {
    UNSUPPORTED("The operation is not supported"),
    TERMINAL_UNREACHABLE("The terminal could not be reached"),
    COMMUNICATION_ERROR("The communication with the terminal failed"),
    REQUEST_FAILED("The terminal reported a failure"),
    ABORTED("The request was aborted");

    private final String description;

    MAPIError(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
