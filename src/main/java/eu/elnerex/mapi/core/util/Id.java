package eu.elnerex.mapi.core.util;

import java.security.SecureRandom;

public final class Id {

    private static final SecureRandom RANDOM = new SecureRandom();

    private Id() {
    }

    /**
     * A new request id: a positive number that fits an Integer.
     */
    public static String generate() {
        return String.valueOf(1 + RANDOM.nextInt(Integer.MAX_VALUE - 1));
    }
}
