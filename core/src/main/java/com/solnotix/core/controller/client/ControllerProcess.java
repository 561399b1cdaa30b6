package com.solnotix.core.controller.client;

import java.io.File;

public interface ControllerProcess {
  /**
   * File under the controller home that holds the transcript of the last monitored run.
   */
  String LAST_CONTROLLER_OUTPUT_FILE_NAME = "last-controller-output.txt";

  void start() throws Exception;

  void kill();

  boolean isRunning();

  /* Returns null if the controller has been stopped */
  File getOutputConfigFile();

  void monitorController();
}
