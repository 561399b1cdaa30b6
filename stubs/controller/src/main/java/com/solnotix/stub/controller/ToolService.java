package com.solnotix.stub.controller;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.controller.services.tool.SetupToolResponse;
import com.solnotix.controller.services.tool.ToolServiceGrpc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Collectors;

import vendor.io.grpc.Status;
import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.error;
import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's ToolService. Engines cannot be downloaded here: setup and update
 * answer with an error, and a dry run installs nothing. A local engine path that exists is recorded
 * in tools.json under the working directory, as the active engine of its type.
 */
public class ToolService extends ToolServiceGrpc.ToolServiceImplBase {
  private final StubState state;

  public ToolService(StubState state) {
    this.state = state;
  }

  @Override
  public void setupTool(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    download(request, responseObserver);
  }

  @Override
  public void updateTool(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    download(request, responseObserver);
  }

  @Override
  public void getInstalledTools(GetInstalledToolsRequest request, StreamObserver<GetInstalledToolsResponse> responseObserver) {
    GetInstalledToolsResponse installed = installed(state);
    reply(responseObserver, GetInstalledToolsResponse.newBuilder().addAllInstalledTools(installed.getInstalledToolsList().stream()
        .filter(t -> t.getActive() || !request.getFilter().getReturnActiveOnly()).collect(Collectors.toList())).build());
  }

  @Override
  public void modifyToolInstallations(ModifyToolInstallationsRequest request,
                                      StreamObserver<ModifyToolInstallationsResponse> responseObserver) {
    LicensedToolsConfig tool = request.getToolConfig();
    Path path = Paths.get(tool.getInstallPath()).toAbsolutePath().normalize();
    String problem = tool.getType() == LicensedToolsConfig.Type.Unknown || tool.getType() == LicensedToolsConfig.Type.UNRECOGNIZED
        ? "No engine type was given." : tool.getInstallPath().isBlank() || !Files.exists(path) ? "No engine found at " + tool.getInstallPath() : null;
    if (problem == null) {
      LicensedToolsConfig found = tool.toBuilder().setInstallPath(path.toString()).setToolDomain(tool.getType() == LicensedToolsConfig.Type.Blackduck
          ? LicensedToolsConfig.ToolDomainType.SCA : LicensedToolsConfig.ToolDomainType.SAST).build();
      StubStore.update(state.getWorkingDir().resolve(StubStore.TOOLS), GetInstalledToolsResponse.getDefaultInstance(), tools -> {
        GetInstalledToolsResponse.Builder updated = GetInstalledToolsResponse.newBuilder();
        tools.getInstalledToolsList().stream()
            .filter(t -> t.getFoundTool().getType() != found.getType() || !t.getFoundTool().getInstallPath().equals(found.getInstallPath()))
            .forEach(t -> updated.addInstalledTools(t.toBuilder().setActive(t.getActive() && t.getFoundTool().getType() != found.getType())));
        return updated.addInstalledTools(GetInstalledToolsResponse.InstalledTool.newBuilder().setFoundTool(found).setActive(true)).build();
      });
      StubState.LOG.info("Recorded " + found.getType() + " engine at " + path);
    }
    reply(responseObserver, problem == null ? ModifyToolInstallationsResponse.getDefaultInstance()
        : ModifyToolInstallationsResponse.newBuilder().setError(error(problem)).build());
  }

  static GetInstalledToolsResponse installed(StubState state) {
    return StubStore.read(state.getWorkingDir().resolve(StubStore.TOOLS), GetInstalledToolsResponse.getDefaultInstance());
  }

  private static void download(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    if (request.getIsDryRun()) {
      reply(responseObserver, SetupToolResponse.getDefaultInstance());
    } else {
      responseObserver.onError(Status.UNAVAILABLE.withDescription("Engine downloads are not possible with the stand-in controller: "
          + "add a local engine in the scan-engine preferences instead.").asRuntimeException());
    }
  }
}
