/*
 * Launches an external controller executable, waits for it to write a readable startup config
 * file, and tracks that process and file so callers can check liveness, find the file and clear
 * both. start checks the executable, keeps a live process or clears a dead one, then
 * startController builds the command and environment and polls for the file. monitorController
 * drains the process output until it ends, saves a transcript, then clears state only if that
 * process is still the held one. Locking methods take the instance monitor before processLock or
 * configLock, never the reverse.
 */
package com.solnotix.core.controller.client.internal;

import com.solnotix.core.controller.ControllerGrpcClient;
import com.solnotix.core.controller.ControllerPathService;
import com.solnotix.core.controller.client.ControllerProcess;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.feature.FeatureService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.wrapper.FilesWrapper;
import com.solnotix.core.wrapper.SystemWrapper;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ControllerProcessImpl implements ControllerProcess {

    private static final CSLogger logger = Logger.getLogger(ControllerProcessImpl.class);
    private static final String LINE_SEPARATOR = System.lineSeparator();
    private static final String DASH_LINE = "---------------------------------------------------";
    /**
     * Upper bound on polling for a valid startup file; at 50 ms per poll that is about 6000
     * checks.
     */
    private static final int START_TIMEOUT_MILLIS = 300_000; // 5 mins

    private final ServiceProvider serviceProvider;
    private final File controllerExe;
    private final String version;

    /**
     * Current child process, read and written only under processLock; null before start, after
     * kill, after a failed startup and after the watched process ends.
     */
    private Process controllerProcess = null;
    private final Object processLock = new Object();
    /**
     * Startup config file of the running controller, guarded by configLock; set only after the
     * file passed validation, and deleted from disk when cleared.
     */
    private File outputConfigFile = null;
    private final Object configLock = new Object();

    public ControllerProcessImpl(ServiceProvider serviceProvider, File controllerExe, String version) {
        this.serviceProvider = serviceProvider;
        this.controllerExe = controllerExe;
        this.version = version;
    }

    @Override
    public synchronized void start() throws Exception {
        logger.info("Starting controller at " + controllerExe);

        if (controllerExe == null || !controllerExe.exists()) {
            throw new FileNotFoundException(
                    controllerExe == null ? "<no controller location>" : controllerExe.toString());
        }

        FilesWrapper filesWrapper = serviceProvider.getService(FilesWrapper.class);
        if (!filesWrapper.isExecutable(controllerExe.toPath())) {
            throw new AccessDeniedException(controllerExe.toString(), null, "File is not executable");
        }

        synchronized (processLock) {
            // A live process is kept, so repeated start calls launch at most one controller; a
            // dead one is cleared through kill, which also deletes its old startup file.
            if (controllerProcess != null) {
                if (controllerProcess.isAlive()) {
                    logger.info("Controller process already running at " + controllerExe +
                            " so new process will not be started");
                    return;
                } else {
                    kill();
                }
            }

            startController();
        }
    }

    @Override
    public synchronized void kill() {
        synchronized (processLock) {
            if (controllerProcess != null) {
                logger.info("Process is not null: " + controllerExe);
                logger.info("Logging where Code Sight would try to kill the process but is now setting to null");

                // Clearing the reference makes isRunning false and lets the next start launch a
                // fresh process.
                controllerProcess = null;
            }
        }

        cleanOutputConfigFile();
    }

    @Override
    public synchronized boolean isRunning() {
        synchronized (processLock) {
            return controllerProcess != null && controllerProcess.isAlive();
        }
    }

    @Override
    public synchronized File getOutputConfigFile() {
        synchronized (configLock) {
            return outputConfigFile;
        }
    }

    private synchronized void cleanOutputConfigFile() {
        synchronized (configLock) {
            if (outputConfigFile != null) {
                // Ignore result, not relevant
                //noinspection ResultOfMethodCallIgnored
                outputConfigFile.delete();
                outputConfigFile = null;
            }
        }
    }
    
    private synchronized void startController() throws Exception {
        synchronized (processLock) {
            if (controllerProcess != null) {
                return;
            }

            File startupFile = serviceProvider.getService(ControllerPathService.class)
                    .getStartupOutputConfigFile(version);

            File workingDir = new File(EnvironmentUtils.getWorkingDirectory());
            // The controller is told where to write its startup config and which working directory
            // to use, both as absolute paths.
            ImmutableList.Builder<String> commandBuilder = new ImmutableList.Builder<String>()
                    .add(controllerExe.toString())
                    .add("--output-config").add(startupFile.getAbsolutePath())
                    .add("--working-dir").add(workingDir.getAbsolutePath());
                    
            ProcessBuilder procBuilder = new ProcessBuilder();
            procBuilder.command(commandBuilder.build());
            // propagate environment vars
            SystemWrapper systemWrapper = serviceProvider.getService(SystemWrapper.class);

            // ProcessBuilder starts from this JVM's environment; the wrapper's variables are
            // added, then every system property, so a property overrides a same-named variable.
            procBuilder.environment().putAll(systemWrapper.getEnv());
            Properties properties = systemWrapper.getProperties();
            for (String propName : properties.stringPropertyNames()) {
                procBuilder.environment().put(propName, properties.getProperty(propName));
            }

            FeatureService featureService = serviceProvider.getService(FeatureService.class);
            
            // Each enabled feature sets its variable to the string true; disabled features add
            // nothing.
            if (featureService.coverityTeamViewEnabled()) {
                procBuilder.environment().put(EnvironmentUtils.SOLNOTIX_DESKTOP_COVERITY_TEAM_VIEW.getId(), "true");
            }

            if (featureService.coverityFiltersEnabled()) {
                procBuilder.environment().put(EnvironmentUtils.SOLNOTIX_DESKTOP_ENABLE_COVERITY_FILTER.getId(), "true");
            }

            if (featureService.localViewEnabled()) {
                procBuilder.environment().put(EnvironmentUtils.SOLNOTIX_DESKTOP_ENABLE_BRIDGE.getId(), "true");
            }

            if (featureService.isConnectComponentFilterEnabled()) {
                procBuilder.environment().put(EnvironmentUtils.SOLNOTIX_ENABLE_CONNECT_COMPONENT_FILTER.getId(), "true");
            }

            if (serviceProvider.getService(FeatureService.class).directGuidanceEnabled()) {
                procBuilder.environment().put(EnvironmentUtils.SOLNOTIX_ENABLE_DIRECT_GUIDANCE.getId(), "true");
            }

            // Merges stderr into stdout so monitorController can drain both through the single
            // input stream.
            procBuilder.redirectErrorStream(true);

            File controllerDir = controllerExe.getParentFile();
            // Runs the controller from its own folder when the executable has a parent directory;
            // otherwise the child inherits this JVM's current directory.
            if (controllerDir != null && controllerDir.isDirectory()) {
                procBuilder.directory(controllerDir);
            }

            // Captured before launch so a file the new process writes can never appear older than
            // the start; both sides are then compared in whole seconds.
            long controllerStartTimeInMilliSeconds = System.currentTimeMillis();
            controllerProcess = procBuilder.start();
            long controllerStartTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(controllerStartTimeInMilliSeconds);

            boolean valid = isValidConfigFile(startupFile, controllerStartTimeInSeconds);
            // Polls every 50 ms until the file is fresh and parses or the timeout passes;
            // processLock is held throughout, so isRunning and kill wait too.
            while (!valid) {
                if (System.currentTimeMillis() - controllerStartTimeInMilliSeconds >= START_TIMEOUT_MILLIS) {
                    break;
                }
                TimeUnit.MILLISECONDS.sleep(50);
                valid = isValidConfigFile(startupFile, controllerStartTimeInSeconds);
            }

            // Here the launched process is destroyed and cleared while outputConfigFile stays null.
            if (!valid) {
                controllerProcess.destroy();
                controllerProcess = null;
                throw new TimeoutException("Cannot read out of the controller startup from " + startupFile);
            }

            synchronized (configLock) {
                outputConfigFile = startupFile;
            }

            logger.info("Controller started at " + this.controllerExe);
        }
    }

    /**
     * Returns true only when the file was modified in or after the start second and
     * ControllerGrpcClient.readConfig reads it without an IOException; a missing file has
     * lastModified 0 and fails. Seconds truncate: a start at 12_345_678 ms is 12_345 s, and a file
     * stamped 12_345_100 ms also maps to 12_345 s and passes.
     */
    private boolean isValidConfigFile(File startupFile, long controllerProcessStartTime) {

        try {

            long lastModifiedTimeInSeconds = TimeUnit.MILLISECONDS.toSeconds(startupFile.lastModified());
            if (lastModifiedTimeInSeconds < controllerProcessStartTime) {
                return false;
            }

            ControllerGrpcClient.readConfig(startupFile); // will throw if file is not valid

        } catch (IOException e) {
            return false;
        }

        return true;
    }

    @Override
    public void monitorController() {
        Process monitoredProcess = null;
        try {
            StringBuilder outputBuilder = new StringBuilder();

            outputBuilder.append(ZonedDateTime.now())
                    .append(" - started monitoring process at ").append(controllerExe).append(LINE_SEPARATOR)
                    .append(DASH_LINE).append(LINE_SEPARATOR);

            Process process;
            // Only the reference is read under the lock; the long blocking read below runs
            // unlocked so start, kill and isRunning stay responsive meanwhile.
            synchronized (processLock) {
                process = controllerProcess;
                monitoredProcess = process;
            }

            try (BufferedReader processReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
                String line;
                //Required so that the process doesn't wait for the buffer to empty
                while ((line = processReader.readLine()) != null) {
                    outputBuilder.append(line).append(LINE_SEPARATOR);
                }

                int exitCode = process.waitFor();
                if (exitCode != 0) {
                    logger.warn("Controller process exited unexpectedly. Exit code: " + exitCode);
                } else {
                    logger.info("Controller process successfully completed.");
                }

            } finally {
                // Runs even when reading fails, so the header, any captured lines and the footer
                // still get written.
                outputBuilder.append(DASH_LINE).append(LINE_SEPARATOR)
                        .append(ZonedDateTime.now())
                        .append(" - finished monitoring ").append(controllerExe).append(LINE_SEPARATOR);

                Path outputPath = Paths.get(serviceProvider.getService(ControllerPathService.class).getControllerHome().toString(),
                        LAST_CONTROLLER_OUTPUT_FILE_NAME);

                // FileOutputStream truncates, so each pass overwrites the previous transcript; the
                // text is written as UTF-8, though it was decoded with the platform charset.
                FileOutputStream fos = new FileOutputStream(outputPath.toAbsolutePath().toFile());
                try {
                    fos.write(outputBuilder.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        logger.info(e);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including interruption of waitFor or a failed transcript write, is
            // only logged; execution falls through to the clean-up below.
            logger.info(e);
        }

        // Reached on every path. If the held process is still the monitored one, afterwards
        // isRunning is false and getOutputConfigFile returns null.
        synchronized (this) {
            synchronized (processLock) {
                // Example: if the watched process A died and start already launched B, the field
                // holds B, so this returns and leaves B and its startup file intact.
                if (controllerProcess != monitoredProcess) {
                    return;
                }
                controllerProcess = null;
            }

            // Runs under the instance monitor, so no start can slip in between clearing the
            // process and deleting its file.
            cleanOutputConfigFile();
        }
    }
}
