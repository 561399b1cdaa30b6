/*
 * Starts an external program from a command array. A null or empty command returns null instead of
 * starting a process, so callers must handle null.
 */
package com.solnotix.core.utils;

import java.io.IOException;

public class ProcessUtils {
    public static Process executeBinary(String... command) throws IOException {
        if (command == null || command.length == 0) {
            return null;
        }

        ProcessBuilder processBuilder = new ProcessBuilder(command);
        return processBuilder.start();
    }
}
