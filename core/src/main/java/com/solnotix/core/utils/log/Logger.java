package com.solnotix.core.utils.log;

import com.solnotix.core.utils.FeatureFlag;
import com.solnotix.core.utils.LoggerUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * Hands out java.util.logging loggers that all share one rotating file handler.
 */
public class Logger {

    // Maximum size in bytes of a single log file (50 MB).
    public static final int FILE_SIZE = 50 * 1024 * 1024;

    /**
     * A single handler is shared by every logger from getLogger. It stays null if setup failed.
     */
    private static FileHandler handler;

    /**
     * Maps Java logging levels to Log4j level names for the log output.
     */
    enum Log4JLevel {
        WARN,
        DEBUG,
        TRACE,
        ERROR,
        INFO;
        /**
         * Levels not listed here, such as CONFIG or FINER, fall back to Java's own level name.
         */
        static String fromJavaLevel(Level level) {
            if (Level.WARNING.equals(level)) {
                return Log4JLevel.WARN.name();
            } else if (Level.FINE.equals(level)) {
                return Log4JLevel.DEBUG.name();
            } else if (Level.FINEST.equals(level)) {
                return Log4JLevel.TRACE.name();
            } else if (Level.SEVERE.equals(level)) {
                return Log4JLevel.ERROR.name();
            } else if (Level.INFO.equals(level)) {
                return Log4JLevel.INFO.name();
            }

            return level.toString();
        }
    }

    private static final FeatureFlag SOLNOTIX_DESKTOP_DEBUG_LOG = new FeatureFlag("SOLNOTIX_DESKTOP_DEBUG_LOG");
    private static final FeatureFlag SOLNOTIX_DESKTOP_TRACE_LOG = new FeatureFlag("SOLNOTIX_DESKTOP_TRACE_LOG");

    private static Path logFilePath;

    static {
        // On IOException the handler stays null, and getLogger then returns loggers that keep
        // their default parent handlers.
        try {
            logFilePath = LoggerUtils.generateLogFilePath();
            handler = newFileHandler(logFilePath);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static CSLogger getLogger(String moduleName) {
        java.util.logging.Logger logger = java.util.logging.Logger.getLogger(moduleName);

        if (handler != null) {
            logger.removeHandler(handler);
            logger.addHandler(handler);

            // This line below is to stop logs from being printed to `stderr`
            logger.setUseParentHandlers(false);

            // Set the level to all, so that logger can properly capture the message. The attached `handler`
            // decides which levels are written to the file.
            logger.setLevel(Level.ALL);
        }

        return new CSLoggerImpl(logger);
    }

    public static CSLogger getLogger(Class clazz) {
        return getLogger(clazz.getName());
    }

    /**
     * The notice is logged before the handler is swapped, so it is written to the old file.
     */
    public static synchronized void updateLoggingOutputFileLocation() {
        Path newLogPath = LoggerUtils.generateLogFilePath();

        // Write to the previous log location that logging will now be going to a new location.
        getLogger(Logger.class.toString()).info("\n"
                + "############################################################\n"
                + "# Starting new log file at: " + newLogPath + "\n"
                + "# The previous log file was located at: " + (logFilePath == null ? "(none)" : logFilePath.toString()) + "\n"
                + "############################################################");

        try {
            FileHandler oldHandler = handler;
            logFilePath = newLogPath;
            handler = newFileHandler(logFilePath);

            // Replace the previous handler with the new one on every existing logger.
            Enumeration<String> loggerNames = LogManager.getLogManager().getLoggerNames();
            while (loggerNames.hasMoreElements()) {
                java.util.logging.Logger logger = LogManager.getLogManager().getLogger(loggerNames.nextElement());
                if (logger != null) {
                    logger.removeHandler(oldHandler);
                    logger.addHandler(handler);
                }
            }
            if (oldHandler != null) {
                oldHandler.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static FileHandler newFileHandler(Path logFilePath) throws IOException {
        Files.createDirectories(logFilePath.getParent());
        // Rotates over 5 files of up to FILE_SIZE bytes each. Append is false, so the current file
        // is truncated when the handler opens.
        FileHandler handler = new FileHandler(logFilePath.toString(), FILE_SIZE, 5, false);
        handler.setLevel(Level.INFO); // INFO should be the default log level
        // The trace flag wins over the debug flag when both are enabled.
        if (SOLNOTIX_DESKTOP_TRACE_LOG.isEnabled()) {
            handler.setLevel(Level.ALL); // Set to ALL if this feature flag is enabled
        } else if (SOLNOTIX_DESKTOP_DEBUG_LOG.isEnabled()) {
            handler.setLevel(Level.FINE); // FINE is Java's DEBUG
        }

        // Write records in a Log4j-style format.
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record)
            {
                String level = Log4JLevel.fromJavaLevel(record.getLevel());
                // Writes date, time, the level right-aligned to 5 characters (INFO becomes "
                // INFO"), the logger name, and the raw message with no parameter substitution.
                final String result = String.format("%1$tY-%1$tm-%1$td %1$tT %2$5s %3$s - %4$s%5$s",
                        record.getMillis(),
                        level,
                        record.getLoggerName(),
                        record.getMessage(),
                        System.lineSeparator());
                Throwable thrown = record.getThrown();
                if (thrown != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    thrown.printStackTrace(pw);
                    // The stack trace follows the formatted line.
                    return result + sw;
                } else {
                    return result;
                }
            }
        });
        return handler;
    }

    /**
     * Close the logger. All internal handles to the log file will be closed. However, be aware that this is a global
     * operation. Any CSLogger object that exists throughout the application will be using a closed handle.
     */
    public static void closeLogger() {
        handler.close();
    }
}
