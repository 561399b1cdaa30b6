/*
 * Builds the path for a new plugin log file and lists the log files already on disk.
 * generateLogFilePath puts a "logs" folder under the plugin directory and adds a name made from a
 * fixed prefix, the IDE name when it is known, and the current local time to the second. Two calls
 * can therefore give different names. getAllPluginLogFiles uses only the parent folder of that
 * path.
 */
package com.solnotix.core.utils;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public enum LoggerUtils {
    ;

    /**
     * Positional format: argument 1 is a date/time shown as year-month-day and time of day,
     * argument 2 is right-aligned in a five-character field, and arguments 3 to 5 are inserted as
     * they are.
     */
    public static final String LOGGER_FORMAT = "%1$tY-%1$tm-%1$td %1$tT %2$5s %3$s - %4$s%5$s";
    private static final String JAVA_LOGGING_LOCK_FILE_EXTENSION = "lck";


    public static Path generateLogFilePath() {
        String pluginHomePath = EnvironmentUtils.getPluginDirectory();
        Path logFilePath = Paths.get(pluginHomePath, "logs");
        String logFileName = buildLogFileName();

        return logFilePath.resolve(logFileName);
    }

    private static String buildLogFileName() {
        String logName = "solnotix_plugin";

        if (IdeInfo.name != null) {
            logName += "-" + IdeInfo.name.replace(" ", "-");
        }

        // Result looks like "solnotix_plugin-<ide-name>-yyyyMMddTHHmmss.log", with spaces in the
        // IDE name turned into hyphens.
        logName += "-" + new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date()) +
                ".log";

        return logName;
    }

    public static List<String> getAllPluginLogFiles() throws IOException {
        Path pluginLogsDir = generateLogFilePath().getParent();

        // Depth 1 lists only direct children, but the walk also yields the folder itself, which
        // the string comparison removes. Names ending in "lck" are dropped. If the folder does not
        // exist, the walk throws an IOException.
        return Files.walk(pluginLogsDir, 1, new FileVisitOption[0])
                .map(f -> f.toAbsolutePath().toString())
                .filter(f -> !f.endsWith(JAVA_LOGGING_LOCK_FILE_EXTENSION) && !f.equals(pluginLogsDir.toString()))
                .collect(Collectors.toList());
    }
}
