package com.solnotix.stub.controller;

import com.solnotix.controller.Config;
import com.solnotix.controller.ConnectionConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import vendor.com.google.protobuf.util.JsonFormat;
import vendor.io.grpc.Server;
import vendor.io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;

/**
 * Stands in for the controller program's entry point. {@code controller --output-config FILE --working-dir DIR}
 * serves the {@link StubServices} on a free loopback port and writes FILE, the JSON form of
 * {@link Config}, once it listens; {@code controller --version} prints the version.
 */
public final class ControllerMain {

  private ControllerMain() {
  }

  public static void main(String[] args) throws Exception {
    String outputConfig = null;
    String workingDir = null;
    for (int i = 0; i < args.length; i++) {
      switch (args[i]) {
        case "--version":
          System.out.println(version());
          return;
        case "--output-config":
          outputConfig = args[++i];
          break;
        case "--working-dir":
          workingDir = args[++i];
          break;
      }
    }

    StubState state = new StubState(Files.createDirectories(Paths.get(workingDir).toAbsolutePath()));
    NettyServerBuilder builder =
        NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    StubServices.all(state).forEach(builder::addService);
    Server server = builder.build().start();
    state.setServer(server);

    String address = InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort();
    writeConfig(Paths.get(outputConfig).toAbsolutePath(), Config.newBuilder()
        .addConnectionConfigurations(ConnectionConfig.newBuilder().setApplicationProtocol("grpc").setAddress(address))
        .build());
    System.out.println("Controller stand-in " + version() + " listening on " + address
        + ", working dir " + state.getWorkingDir());

    server.awaitTermination();
    System.out.println("Controller stand-in stopped");
    System.exit(0);
  }

  /** Written beside the target and moved over it: a reader never sees a partly written file. */
  private static void writeConfig(Path file, Config config) throws IOException {
    Files.createDirectories(file.getParent());
    Path tmp = Files.createTempFile(file.getParent(), file.getFileName().toString(), ".tmp");
    Files.write(tmp, JsonFormat.printer().print(config).getBytes(StandardCharsets.UTF_8));
    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  static String version() {
    return ControllerMain.class.getPackage().getImplementationVersion();
  }
}
