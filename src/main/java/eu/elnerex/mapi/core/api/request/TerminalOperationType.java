/*
 * Diagnosis kinds. An administration operation type set alongside one of these takes precedence
 * over it.
 */
package eu.elnerex.mapi.core.api.request;

public enum TerminalOperationType {
    DIAGNOSIS, EMV_DIAGNOSIS, CONFIGURATION_DIAGNOSIS
}
