/*
 * Sends each CSLogger call to a java.util.logging logger at a fixed level: info to INFO, warn to
 * WARNING and error to SEVERE. Calls with a message and a throwable pass both, so the log record
 * carries the stack trace.
 */
package com.solnotix.core.utils.log;

import java.util.logging.Level;

/**
 * CSLogger over a java.util.logging logger. Debug is Java's FINE and trace is FINEST, as the
 * Log4j-style formatter in {@link Logger} maps them back.
 */
public class CSLoggerImpl implements CSLogger {

    /**
     * The caller chooses this logger, and its level and handlers decide what is written.
     */
    private final java.util.logging.Logger logger;

    public CSLoggerImpl(java.util.logging.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void info(String message) {
        logger.log(Level.INFO, message);
    }

    @Override
    public void info(String message, Throwable throwable) {
        logger.log(Level.INFO, message, throwable);
    }

    @Override
    public void info(Throwable throwable) {
        // Throwable-only calls use its toString as the message; String.valueOf turns a null
        // throwable into the text null instead of throwing.
        logger.log(Level.INFO, String.valueOf(throwable), throwable);
    }

    @Override
    public void error(String message) {
        logger.log(Level.SEVERE, message);
    }

    @Override
    public void error(String message, Throwable throwable) {
        logger.log(Level.SEVERE, message, throwable);
    }

    @Override
    public void error(Throwable throwable) {
        logger.log(Level.SEVERE, String.valueOf(throwable), throwable);
    }

    @Override
    public void trace(String message) {
        // FINEST is dropped unless the logger and its handlers are set to that level; the default
        // INFO setup hides it.
        logger.log(Level.FINEST, message);
    }

    @Override
    public void trace(String message, Throwable throwable) {
        logger.log(Level.FINEST, message, throwable);
    }

    @Override
    public void trace(Throwable throwable) {
        logger.log(Level.FINEST, String.valueOf(throwable), throwable);
    }

    @Override
    public void warn(String message) {
        logger.log(Level.WARNING, message);
    }

    @Override
    public void warn(String message, Throwable throwable) {
        logger.log(Level.WARNING, message, throwable);
    }

    @Override
    public void warn(Throwable throwable) {
        logger.log(Level.WARNING, String.valueOf(throwable), throwable);
    }

    @Override
    public void debug(String message) {
        // FINE is also hidden under the default INFO setting.
        logger.log(Level.FINE, message);
    }

    @Override
    public void debug(String message, Throwable throwable) {
        logger.log(Level.FINE, message, throwable);
    }

    @Override
    public void debug(Throwable throwable) {
        logger.log(Level.FINE, String.valueOf(throwable), throwable);
    }
}
