/*
 * A one-step continuation: calling proceed resumes whatever waits on it.
 */
package eu.elnerex.mapi.core;

public interface Callback {
    void proceed();
}
