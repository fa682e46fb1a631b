package eu.elnerex.mapi.core.logging;

/**
 * Receives the library's log lines; register one with MPALogging.addLogger.
 */
public interface MPALogger {
    void log(String message);
}
