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
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's DiagnosticService: packs its own log, the caller's log files and the
 * scanned files named in the request into diagnostics/logs-TIME.zip under the working directory.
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
        Set<String> names = new HashSet<>();
        add(out, names, "controller/", state.file("controller.log"));
        add(out, names, "controller/", state.file("telemetry.log"));
        request.getAdditionalLocationsList().forEach(p -> add(out, names, "plugin/", Paths.get(p)));
        request.getScannedFilesList().forEach(p -> add(out, names, "scanned/", Paths.get(p)));
      }
      StubState.LOG.info("Logs collected in " + zip);
      response.setStatus(CollectLogsResponse.Status.Success).setArchiveLocation(zip.toString());
    } catch (IOException | RuntimeException e) {
      response.setStatus(CollectLogsResponse.Status.Unknown).setMessage("Could not collect the logs: " + e);
    }
    reply(responseObserver, response.build());
  }

  private static void add(ZipOutputStream out, Set<String> names, String folder, Path file) {
    if (!Files.isRegularFile(file)) {
      return;
    }
    String name = folder + file.getFileName();
    for (int i = 2; !names.add(name); i++) {
      name = folder + i + "-" + file.getFileName();
    }
    try {
      out.putNextEntry(new ZipEntry(name));
      Files.copy(file, out);
      out.closeEntry();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
