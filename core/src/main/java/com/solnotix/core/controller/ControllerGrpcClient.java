/*
 * Opens one plaintext gRPC channel to a controller and builds every service client on top of it,
 * so they all share one connection. The public constructor reads a JSON config file and takes the
 * address of the first connection entry whose application protocol is "grpc". It hands that
 * address to the channel builder. isValid first checks the channel state and then sends an echo
 * request, which must come back with the same text. shutdown closes the shared channel that all
 * the service clients depend on.
 */
package com.solnotix.core.controller;

import com.solnotix.controller.Config;
import com.solnotix.controller.ConnectionConfig;
import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.EchoResponse;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

import vendor.com.google.protobuf.util.JsonFormat;
import vendor.io.grpc.ConnectivityState;
import vendor.io.grpc.ManagedChannel;
import vendor.io.grpc.ManagedChannelBuilder;
import vendor.io.grpc.StatusRuntimeException;

/**
 * Controller gRPC client.
 */
public class ControllerGrpcClient {
  private static final CSLogger logger = Logger.getLogger(ControllerGrpcClient.class.getName());
  /**
   * Built once when the class loads, holding the date text of that moment; every isValid call
   * sends this same message and compares the echo against it.
   */
  private static final EchoRequest echoPingRequest =
      EchoRequest.newBuilder().setMessage(new Date().toString()).build();

  private final ControlServiceClient control;
  private final AnalysisServiceClient analysis;
  private final IssuesServiceClient issues;
  private final UserServiceClient users;
  private final ConfigurationServiceClient config;
  private final ToolServiceClient tools;
  private final TelemetryServiceClient telemetry;
  private final DiagnosticServiceClient diagnostics;
  private final RegistrationServiceClient registration;
  private final SigmaServiceClient sigma;
  private final ManagedChannel channel;
  /**
   * Not final because it can only be set after the delegating this(...) call returns.
   */
  private String address;

  private ControllerGrpcClient(@NotNull String hostPort) {
    this(ManagedChannelBuilder.forTarget(hostPort));
    this.address = "grpc://" + hostPort;
  }

  private ControllerGrpcClient(ManagedChannelBuilder<?> channelBuilder) {
    // The channel does not use TLS.
    channelBuilder.usePlaintext();
    channelBuilder.maxInboundMessageSize(EnvironmentUtils.getGrpcReceiveLimit());
    // A proxy detector that returns null tells gRPC to use no proxy, so the channel connects
    // directly even when proxy settings exist.
    channelBuilder.proxyDetector(socketAddress -> null);
    // The channel must exist before the service clients below, because each one creates its stub
    // from it.
    channel = channelBuilder.build();

    control = new ControlServiceClient(channel);
    analysis = new AnalysisServiceClient(channel);
    issues = new IssuesServiceClient(channel);
    config = new ConfigurationServiceClient(channel);
    tools = new ToolServiceClient(channel);
    telemetry = new TelemetryServiceClient(channel);
    diagnostics = new DiagnosticServiceClient(channel);
    registration = new RegistrationServiceClient(channel);
    sigma = new SigmaServiceClient(channel);
    users = new UserServiceClient(channel);
  }

  public ControllerGrpcClient(File configFile) throws IOException {
    this(getConnectionAddress(configFile));
  }

  @NotNull
  private static String getConnectionAddress(File configFile) throws IOException {
    Config config = readConfig(configFile);
    String address = null;
    // The first entry whose protocol is exactly "grpc" wins, with case counting, and later
    // matching entries are ignored.
    for (ConnectionConfig connectionConfig : config.getConnectionConfigurationsList()) {
      String applicationProtocol = connectionConfig.getApplicationProtocol();
      if (Objects.equals(applicationProtocol, "grpc")) {
        address = connectionConfig.getAddress();
        break;
      }
    }

    // This throws when no entry matched or when the matching entry's address is empty, so callers
    // never get a blank target.
    if (Strings.isNullOrEmpty(address)) {
      throw new IOException("no address to connect grpc");
    }

    return address;
  }

  @NotNull
  public static Config readConfig(File configFile) throws IOException {
    try (InputStreamReader reader = new InputStreamReader(
        new FileInputStream(configFile), StandardCharsets.UTF_8)) {
      Config.Builder builder = Config.newBuilder();
      // Unknown JSON keys are skipped instead of failing, but malformed JSON still throws an
      // IOException subtype; try-with-resources closes the file either way.
      JsonFormat.parser().ignoringUnknownFields().merge(reader, builder);
      return builder.build();
    }
  }

  public void shutdown() throws InterruptedException {
    // shutdownNow cancels calls that are in flight, and the wait is capped at five seconds whether
    // or not termination has finished.
    channel.shutdownNow().awaitTermination(5, TimeUnit.SECONDS);
  }

  /**
   * These accessors are package-private, so only classes in this package can reach the service
   * clients.
   */
  ControlServiceClient getControlServiceClient() {
    return control;
  }

  AnalysisServiceClient getAnalysisServiceClient() {
    return analysis;
  }

  IssuesServiceClient getIssuesServiceClient() {
    return issues;
  }

  UserServiceClient getUserServiceClient() {
    return users;
  }

  ConfigurationServiceClient getConfigurationServiceClient() {
    return config;
  }

  ToolServiceClient getToolServiceClient() {
    return tools;
  }

  TelemetryServiceClient getTelemetryServiceClient() {
    return telemetry;
  }

  DiagnosticServiceClient getDiagnosticServiceClient() {
    return diagnostics;
  }

  RegistrationServiceClient getRegistrationService() {
    return registration;
  }

  SigmaServiceClient getSigmaService() {
    return sigma;
  }

  String getAddress() {
    return address;
  }

  /**
   * Tests communication with the controller.
   *
   * @return true if the connection works
   */
  public boolean isValid() {
    // Passing true asks an idle channel to start connecting.
    ConnectivityState state = channel.getState(true);

    // Failed or shut-down channels return false at once without an RPC; IDLE, CONNECTING and READY
    // go on to the echo test.
    switch (state) {
      case TRANSIENT_FAILURE:
      case SHUTDOWN:
        return false;
      default:
    }

    try {
      EchoResponse response = control.echo(echoPingRequest);
      // A null reply or a different echoed message counts as a failed connection.
      if (response == null
          || !echoPingRequest.getMessage().equals(response.getMessage())) {
        return false;
      }
    } catch (StatusRuntimeException e) {
      // The state was read before the call, so a failure is logged only when the channel was not
      // IDLE at that point.
      if (state != ConnectivityState.IDLE) {
        logger.warn("Connection test failed: ", e);
      }
      return false;
    }

    return true;
  }
}
