package com.solnotix.stub.controller;

import com.solnotix.controller.CollectLogsRequest;
import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.controller.DiagnosticServiceGrpc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's DiagnosticService: packs its own logs, the caller's log files and the
 * scanned files named into diagnostics/logs-TIME.zip under the working directory.
 */
public class DiagnosticService extends DiagnosticServiceGrpc.DiagnosticServiceImplBase {
  private final StubState state;

  public DiagnosticService(StubState state) {
    this.state = state;
  }

  @Override
  public void collectLogs(CollectLogsRequest request, StreamObserver<CollectLogsResponse> responseObserver) {
    CollectLogsResponse.Builder response = CollectLogsResponse.newBuilder();
    try {
      Path zip = Files.createDirectories(state.file("diagnostics"))
          .resolve("logs-" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS")) + ".zip");
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
        add(out, "controller/", state.file("controller.log"));
        add(out, "controller/", state.file("telemetry.log"));
        request.getAdditionalLocationsList().forEach(p -> add(out, "plugin/", Paths.get(p)));
        request.getScannedFilesList().forEach(p -> add(out, "scanned/", Paths.get(p)));
      }
      StubState.LOG.info("Logs collected in " + zip);
      response.setStatus(CollectLogsResponse.Status.Success).setArchiveLocation(zip.toString());
    } catch (IOException | RuntimeException e) {
      response.setStatus(CollectLogsResponse.Status.Unknown).setMessage("Could not collect the logs: " + e);
    }
    reply(responseObserver, response.build());
  }

  /** The caller's log files are in one folder: no entry names clash. */
  private static void add(ZipOutputStream out, String folder, Path file) {
    if (!Files.isRegularFile(file)) {
      return;
    }
    try {
      out.putNextEntry(new ZipEntry(folder + file.getFileName()));
      Files.copy(file, out);
      out.closeEntry();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
