/*
 * Stand-in for the maker's logging class, which is not a dependency of this library: it writes
 * each message to standard error.
 */
package org.jpedal.utils;

/**
 * Writes log messages.
 */
public final class LogWriter {

    private LogWriter() {
    }

    /**
     * Writes message as one line to standard error.
     */
    public static void writeLog(final String message) {
        System.err.println(message);
    }
}
