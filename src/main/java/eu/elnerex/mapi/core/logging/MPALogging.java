package eu.elnerex.mapi.core.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The library logs its requests and the terminal's answers here; every registered logger gets
 * each line.
 */
public final class MPALogging {

    private static final List<MPALogger> LOGGERS = new CopyOnWriteArrayList<>();

    private MPALogging() {
    }

    public static void addLogger(MPALogger logger) {
        LOGGERS.add(logger);
    }

    public static void removeLogger(MPALogger logger) {
        LOGGERS.remove(logger);
    }

    public static void log(String message) {
        for (MPALogger logger : LOGGERS) {
            logger.log(message);
        }
    }
}
