package com.solnotix.stub.controller;

import com.solnotix.controller.Config;

import java.io.IOException;
import java.nio.file.Path;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import vendor.io.grpc.Server;

/**
 * Stands in for the controller's shared state: what every service of the stand-in reads and keeps,
 * beginning with the working directory it was started with and the startup config it wrote.
 */
public class StubState {
  /** The stand-in's log: the console, and controller.log under the working directory. */
  static final Logger LOG = Logger.getLogger(StubState.class.getPackageName());
  private final Path workingDir;
  private volatile Config config = Config.getDefaultInstance();
  private volatile Server server;
  private final Analysis analysis;

  public StubState(Path workingDir) {
    this.workingDir = workingDir;
    try {
      FileHandler handler = new FileHandler(getLogFile().toString(), true);
      handler.setFormatter(new SimpleFormatter());
      LOG.addHandler(handler);
    } catch (IOException e) {
      LOG.warning("No log file: " + e);
    }
    this.analysis = new Analysis(this);
  }

  public Path getLogFile() {
    return workingDir.resolve("controller.log");
  }

  public Path getWorkingDir() {
    return workingDir;
  }

  /** The scans, results and issue settings that the analysis and issue services share. */
  Analysis getAnalysis() {
    return analysis;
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
   * Calls in flight are cancelled.
   */
  public void stop() {
    Server s = server;
    if (s == null) {
      return;
    }
    new Thread(s::shutdownNow, "stub-stop").start();
  }
}
