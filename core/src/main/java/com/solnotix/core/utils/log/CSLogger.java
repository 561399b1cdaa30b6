/*
 * Logging contract with five levels, each taking a message, a message with a throwable, or a
 * throwable alone. Logger.getLogger returns CSLoggerImpl instances backed by java.util.logging.
 */
package com.solnotix.core.utils.log;

public interface CSLogger {

    void info(String message);

    void info(String message, Throwable throwable);

    void info(Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);

    void error(Throwable throwable);

    void trace(String message);

    void trace(String message, Throwable throwable);

    void trace(Throwable throwable);

    void warn(String message);

    void warn(String message, Throwable throwable);

    void warn(Throwable throwable);

    void debug(String message);

    void debug(String message, Throwable throwable);

    void debug(Throwable throwable);
}
