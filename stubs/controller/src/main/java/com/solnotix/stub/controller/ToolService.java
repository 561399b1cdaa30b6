package com.solnotix.stub.controller;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.controller.services.tool.ModifyToolInstallationsResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.controller.services.tool.SetupToolResponse;
import com.solnotix.controller.services.tool.ToolServiceGrpc;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.error;
import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's ToolService. Engines cannot be downloaded here. A local engine file
 * (the core checks that it exists) is recorded in tools.json under the working directory, as the
 * active engine of its type, with the version in its file name (the first run of dot-separated
 * numbers, as in sigma-2024.3.0 or detect-9.1.0.jar); a name with no version is refused. A Sigma
 * engine is active only at the location that the user configuration names, where it names one.
 * Setup and update send one tool.setup message per engine type asked for (all three when none is) on
 * the context's message stream: SUCCESS with the recorded engine's version; with none recorded,
 * nothing on a dry run, else a "Tool Download Error" that offers a local engine and a retry.
 */
public class ToolService extends ToolServiceGrpc.ToolServiceImplBase {
  private static final List<LicensedToolsConfig.Type> ENGINE_TYPES =
      List.of(LicensedToolsConfig.Type.Coverity, LicensedToolsConfig.Type.Blackduck, LicensedToolsConfig.Type.Sigma);
  private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
  private final StubState state;

  public ToolService(StubState state) {
    this.state = state;
  }

  @Override
  public void setupTool(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    setup(request, responseObserver);
  }

  @Override
  public void updateTool(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    setup(request, responseObserver);
  }

  @Override
  public void getInstalledTools(GetInstalledToolsRequest request, StreamObserver<GetInstalledToolsResponse> responseObserver) {
    reply(responseObserver, GetInstalledToolsResponse.newBuilder().addAllInstalledTools(installed(state).getInstalledToolsList().stream()
        .filter(t -> t.getActive() || !request.getFilter().getReturnActiveOnly()).collect(Collectors.toList())).build());
  }

  @Override
  public void modifyToolInstallations(ModifyToolInstallationsRequest request,
                                      StreamObserver<ModifyToolInstallationsResponse> responseObserver) {
    LicensedToolsConfig tool = request.getToolConfig();
    Path path = Paths.get(tool.getInstallPath()).toAbsolutePath().normalize();
    Matcher version = VERSION.matcher(path.toFile().getName());
    String problem = !version.find() ? "No version in the engine file name " + path.toFile().getName()
        + ": name the file with its version, as in sigma-2024.3.0." : null;
    if (problem == null) {
      LicensedToolsConfig found = tool.toBuilder().setInstallPath(path.toString()).setVersion(version.group())
          .setToolDomain(tool.getType() == LicensedToolsConfig.Type.Blackduck ? LicensedToolsConfig.ToolDomainType.SCA
              : LicensedToolsConfig.ToolDomainType.SAST).build();
      StubStore.update(state.file(StubStore.TOOLS), GetInstalledToolsResponse.getDefaultInstance(), tools -> {
        GetInstalledToolsResponse.Builder updated = GetInstalledToolsResponse.newBuilder();
        tools.getInstalledToolsList().stream()
            .filter(t -> t.getFoundTool().getType() != found.getType() || !t.getFoundTool().getInstallPath().equals(found.getInstallPath()))
            .forEach(t -> updated.addInstalledTools(t.toBuilder().setActive(t.getActive() && t.getFoundTool().getType() != found.getType())));
        return updated.addInstalledTools(GetInstalledToolsResponse.InstalledTool.newBuilder().setFoundTool(found).setActive(true)).build();
      });
      StubState.LOG.info("Recorded " + found.getType() + " engine " + found.getVersion() + " at " + path);
    }
    reply(responseObserver, problem == null ? ModifyToolInstallationsResponse.getDefaultInstance()
        : ModifyToolInstallationsResponse.newBuilder().setError(error(problem)).build());
  }

  /** While the user configuration names a Sigma installation location, the Sigma engine recorded there is the active one. */
  static GetInstalledToolsResponse installed(StubState state) {
    GetInstalledToolsResponse tools = StubStore.read(state.file(StubStore.TOOLS), GetInstalledToolsResponse.getDefaultInstance());
    String sigma = StubStore.userConfig(state).getSigmaConfig().getInstallationLocation().getValue();
    if (sigma.isBlank()) {
      return tools;
    }
    String configured = Paths.get(sigma).toAbsolutePath().normalize().toString();
    GetInstalledToolsResponse.Builder builder = tools.toBuilder();
    builder.getInstalledToolsBuilderList().stream().filter(t -> t.getFoundTool().getType() == LicensedToolsConfig.Type.Sigma)
        .forEach(t -> t.setActive(t.getFoundTool().getInstallPath().equals(configured)));
    return builder.build();
  }

  static Optional<LicensedToolsConfig> active(StubState state, LicensedToolsConfig.Type type) {
    return installed(state).getInstalledToolsList().stream().filter(t -> t.getActive() && t.getFoundTool().getType() == type)
        .map(GetInstalledToolsResponse.InstalledTool::getFoundTool).findFirst();
  }

  private void setup(SetupToolRequest request, StreamObserver<SetupToolResponse> responseObserver) {
    for (LicensedToolsConfig.Type type : request.getToolCount() == 0 ? ENGINE_TYPES : request.getToolList()) {
      LicensedToolsConfig local = active(state, type).orElse(null);
      if (local == null && request.getIsDryRun()) {
        continue;
      }
      NotificationMessage.Builder message = NotificationMessage.newBuilder().setId("tool.setup").setToolType(type)
          .putMeta(NotificationMessage.key.tool.name(), Analysis.toolName(type));
      if (local != null) {
        message.setDescription("The " + type + " engine " + local.getVersion() + " at " + local.getInstallPath() + " is set up.")
            .putMeta(NotificationMessage.key.state.name(), "SUCCESS").putMeta(NotificationMessage.key.localToolVersion.name(), local.getVersion());
      } else {
        downloadError(message, type);
      }
      state.getAnalysis().publish(request.getContextId().getValue(), message.build());
    }
    reply(responseObserver, SetupToolResponse.getDefaultInstance());
  }

  private static void downloadError(NotificationMessage.Builder message, LicensedToolsConfig.Type type) {
    String error = "The " + type + " engine can't be downloaded: the stand-in controller downloads no engines.";
    message.setSeverity(Message.Severity.Error).setDescription(error)
        .putMeta(NotificationMessage.key.state.name(), "ERROR").putMeta(NotificationMessage.key.errorType.name(), "Tool Download Error")
        .putMeta(NotificationMessage.key.error.name(), error).putMeta(NotificationMessage.key.userFriendlyError.name(), error)
        .addAdditionalContent(AdditionalContent.newBuilder().setSourceId("problem.details").setTitle("Tool Download Error").setContent(error))
        .addAdditionalContent(remediation("Use a local engine", "Register a " + type + " engine file that you have.",
            "remediation.use.local.binary", "Use a local engine"))
        .addAdditionalContent(remediation("Retry the download", "Try the download again.", "remediation.retry.download", "Retry"));
  }

  private static AdditionalContent remediation(String title, String content, String id, String action) {
    return AdditionalContent.newBuilder().setSourceId("remediation").setTitle(title).setContent(content)
        .addRemediationActions(RemediationAction.newBuilder().setId(id).setContent(action)).build();
  }
}
