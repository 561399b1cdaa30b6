/*
 * Owns at most one controller process and one gRPC client, and hands out the client's service
 * stubs. start first tries to connect to a controller that is already reachable through its output
 * config file. If none is, it drops the client, kills any held process, extracts the binary
 * through ControllerExtractionService, launches it, watches it on a background thread and connects
 * again. Every service getter goes through getClient, which throws until StartupService reports
 * startup finished and yields empty when no client exists. Methods that touch the client or
 * process fields are synchronized on this instance, so connecting, replacing and disconnecting
 * never interleave.
 */
package com.solnotix.core.controller;

import com.solnotix.core.controller.client.ControllerProcess;
import com.solnotix.core.controller.client.internal.ControllerProcessImpl;
import com.solnotix.core.models.Result;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.AbstractAsyncFunction;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.core.wrapper.FileWrapper;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ControllerClientServiceImpl extends ProviderBase implements ControllerClientService, PlugInStateProvider {
  private static final CSLogger logger = Logger.getLogger(ControllerClientServiceImpl.class.getName());

  /**
   * Current connection, null until connectToController finds a non-empty config file and set back
   * to null by disconnect. Only setClient replaces it, and it shuts the previous client down
   * first.
   */
  @Nullable private ControllerGrpcClient client = null;
  /**
   * Process this instance launched; null when none was started or after a successful kill. When it
   * exposes an output config file, connectToController reads that file instead of the startup one.
   */
  private @Nullable ControllerProcess process = null;

  public ControllerClientServiceImpl(ServiceProvider serviceProvider) {
    super(serviceProvider);
  }

  @Override
  public synchronized Optional<AnalysisService> getAnalysisService() {
    // All service getters share this shape: an IllegalStateException from getClient propagates
    // while startup is unfinished, and empty is returned when there is no client or the client
    // lacks that stub.
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getAnalysisServiceClient());
  }

  @Override
  public synchronized Optional<ControlService> getControlService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getControlServiceClient());
  }

  @Override
  public synchronized Optional<IssuesService> getIssuesService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getIssuesServiceClient());
  }

  @Override
  public synchronized Optional<UserService> getUserService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getUserServiceClient());
  }

  @Override
  public synchronized Optional<ConfigurationService> getConfigurationService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getConfigurationServiceClient());
  }

  @Override
  public synchronized Optional<ToolService> getToolService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getToolServiceClient());
  }

  @Override
  public synchronized Optional<TelemetryService> getTelemetryService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getTelemetryServiceClient());
  }

  @Override
  public synchronized Optional<DiagnosticService> getDiagnosticService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getDiagnosticServiceClient());
  }

  @Override
  public synchronized Optional<RegistrationService> getRegistrationService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getRegistrationService());
  }
  @Override
  public synchronized Optional<SigmaService> getSigmaService() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.ofNullable(client.getSigmaService());
  }

  @Override
  public synchronized Optional<String> getControllerAddress() {
    ControllerGrpcClient client = getClient();
    return client == null ? Optional.empty() : Optional.of(client.getAddress());
  }

  @Override
  public final synchronized boolean start() {
    try {
      // True when a held client is valid, or when a non-empty config file lets a valid client be
      // built; in either case nothing is extracted or launched.
      if (connectToController()) {
        // A controller is already reachable, whoever started it.
        logger.info("Found an existing controller; not starting a new one.");
        return true;
      }

      logger.info("Starting Controller...");
      // Stop any controller that might be running.
      disconnectAndKillProcess();

      Result<File> result = getServiceProvider()
        .getService(ControllerExtractionService.class)
        .detectAndExtractController();

      if (result.hasError()) {
        logger.warn("Unable to start controller. Reason: " + result.errorMessage());
        return false;
      }

      // After a successful kill, process is null here, so a new process object is made for the
      // extracted file. If kill threw, the old object stays and is started again.
      if (process == null) {
        String jarVersion = getServiceProvider().getService(ControllerExtractionService.class).getJarVersion();
        process = new ControllerProcessImpl(getServiceProvider(), result.value(), jarVersion);
      }

      // Captured in a final local so the monitoring task keeps this process even if the field is
      // later cleared or replaced.
      final ControllerProcess controllerProcess = process;
      controllerProcess.start();

      // Monitor the controller process on a background thread.
      Threading.runOnBackgroundThreadAsync(new AbstractAsyncFunction<Void, Void>() {

        @Override
        protected ListenableFuture<Void> applyImpl() {
          controllerProcess.monitorController();
          return Futures.immediateVoidFuture();
        }
      });

      logger.info("Controller started; attempting to connect...");
      // The client was cleared above, so this builds a fresh one from the new process's output
      // config file; false if that file is missing or empty, or the client is not valid.
      return connectToController();
    } catch (Exception exception) {
      // Any exception from extraction, process creation or start is logged and reported as false
      // rather than thrown.
      logger.warn("Encountered exception while trying to extract and start controller.", exception);
      return false;
    }
  }

  /**
   * Disconnect from the current controller; the controller process remains running as is.
   */
  @Override
  public synchronized void disconnect() {
    logger.warn("Disconnecting from controller");
    setClient(null);
  }

  /**
   * True only for a process this instance launched and that still runs; a controller reached only
   * by connecting counts as not running.
   */
  public synchronized boolean isRunning() {
    return process != null && process.isRunning();
  }

  /**
   * Drops the client first, then kills the held process. The field is cleared only when kill
   * succeeds; a failed kill is logged and leaves it set.
   */
  private synchronized void disconnectAndKillProcess() {
    disconnect();
    if (process == null) {
      return;
    }

    try {
      logger.warn("calling process.kill() on the controller");
      process.kill();
      process = null;
    } catch (Exception e) {
      logger.warn("Unable to terminate controller", e);
    }
  }

  /**
   * Refuses use before startup finishes, otherwise returns the current client, which may be null;
   * it never connects by itself.
   */
  private synchronized ControllerGrpcClient getClient() {
    StartupService startupService =  getServiceProvider().getService(StartupService.class);

    if (!startupService.isStartupFinished()) {
      // The client must not be used before startup has finished.
      String message = "The Controller GRPC Client cannot be accessed until startup has completed (i.e. PluginInitializationService"
              + " has validated the working directory and successfully started the controller). Attempting to access the"
              + " controller before this has occurred will cause an out-of-sequence controller startup attempt, which"
              + " may lead to unexpected behaviour if the attempt fails. If you are hitting this exception you need"
              + " to move the logic responsible to a listener subscribed to StartupService.subscribeStartupListener().";

      logger.error(message);
      throw new IllegalStateException(message);
    }

    return client;
  }

  /**
   * Builds a client lazily and reports whether the held one is usable. An existing client is never
   * rebuilt here even if invalid, so a caller must clear it first, as start does through
   * disconnectAndKillProcess.
   */
  private synchronized boolean connectToController() {
    if (client == null) {
      // Need to create the client.
      try {
        File confFile = null;
        String version = getServiceProvider().getService(ControllerExtractionService.class).getJarVersion();
        String outputFilePath;

        // If we started the controller process, use its output config file; otherwise fall back to the
        // startup output config file for this version.
        if (process != null && process.getOutputConfigFile() != null)
          outputFilePath = process.getOutputConfigFile().getAbsolutePath();
        else
          outputFilePath = getServiceProvider().getService(ControllerPathService.class).getStartupOutputConfFilePath(version);

        // With a null path no file is created, so the client stays null and the result is false.
        if (outputFilePath != null)
          confFile = getServiceProvider().getService(FileWrapper.class).createFile(outputFilePath);

        if (confFile != null && confFile.exists() && confFile.length() > 0)
          setClient(new ControllerGrpcClient(confFile));
      } catch (Exception e) {
        // Failures reading the version or path, or building the client, leave the client unset and
        // give false.
        logger.warn("Cannot create grpc client", e);
      }
    }
    if (client != null && client.isValid()) {
      return true;
    }
    return false;
  }

  private synchronized void setClient(@Nullable ControllerGrpcClient newClient) {
    if (client != null) {
      try {
        logger.warn("Shutting down old client before setting " + (newClient == null ? "to null." : "new one."));
        // An interrupted shutdown is only logged; the new value is still stored below.
        client.shutdown();
      } catch (InterruptedException e) {
        logger.warn(e);
      }
    }
    client = newClient;
  }

  @Override
  @NotNull
  public ListenableFuture<Void> resetAsync() {
    // Runs disconnect on a background thread. Because disconnect is synchronized, it waits for any
    // running start or getter; the controller process keeps running.
    return Threading.runOnBackgroundThreadAsync((AsyncFunction) input -> {
      disconnect();
      return MoreFutures.immediateNull();
    });
  }
}
