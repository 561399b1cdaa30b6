package com.solnotix.stub.controller;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import vendor.io.grpc.Server;

/**
 * Stands in for the controller's shared state: what every service reads and keeps, beginning with
 * the working directory.
 */
public class StubState {
  /** The console, and controller.log under the working directory. */
  static final Logger LOG = Logger.getLogger(StubState.class.getPackageName());
  private final Path workingDir;
  private volatile Server server;
  private final Analysis analysis;

  public StubState(Path workingDir) {
    this.workingDir = workingDir;
    try {
      FileHandler handler = new FileHandler(file("controller.log").toString(), true);
      handler.setFormatter(new SimpleFormatter());
      LOG.addHandler(handler);
    } catch (IOException e) {
      LOG.warning("No log file: " + e);
    }
    this.analysis = new Analysis(this);
  }

  Path file(String name) {
    return workingDir.resolve(name);
  }

  public Path getWorkingDir() {
    return workingDir;
  }

  Analysis getAnalysis() {
    return analysis;
  }

  void setServer(Server server) {
    this.server = server;
  }

  /** Off the calling thread, so that the RPC asking for it completes; calls in flight are cancelled. */
  public void stop() {
    new Thread(server::shutdownNow, "stub-stop").start();
  }
}
