package com.solnotix.stub.controller;

import com.solnotix.controller.Config;

import java.nio.file.Path;

import vendor.io.grpc.Server;

/**
 * Stands in for the controller's shared state: what every service of the stand-in reads and keeps,
 * beginning with the working directory it was started with and the startup config it wrote.
 */
public class StubState {
  private final Path workingDir;
  private volatile Config config = Config.getDefaultInstance();
  private volatile Server server;

  public StubState(Path workingDir) {
    this.workingDir = workingDir;
  }

  public Path getWorkingDir() {
    return workingDir;
  }

  public Config getConfig() {
    return config;
  }

  void setConfig(Config config) {
    this.config = config;
  }

  void setServer(Server server) {
    this.server = server;
  }

  /**
   * Stops the server off the calling thread, so that the RPC asking for it can still complete.
   * A graceful stop lets calls in flight finish; otherwise they are cancelled.
   */
  public void stop(boolean graceful) {
    Server s = server;
    if (s == null) {
      return;
    }
    new Thread(() -> {
      if (graceful) {
        s.shutdown();
      } else {
        s.shutdownNow();
      }
    }, "stub-stop").start();
  }
}
