package com.solnotix.stub.controller;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.ConfigId;
import com.solnotix.controller.ProjectConfig;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.ServerConfig;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.Servers;
import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.config.AuthenticationMethodRequest;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.controller.services.config.AuthenticationRequest;
import com.solnotix.controller.services.config.AuthenticationResponse;
import com.solnotix.controller.services.config.ConfigurationServiceGrpc;
import com.solnotix.controller.services.config.DeleteScanConfigRequest;
import com.solnotix.controller.services.config.DeleteScanConfigResponse;
import com.solnotix.controller.services.config.DisplayKind;
import com.solnotix.controller.services.config.GetActiveServerInfoRequest;
import com.solnotix.controller.services.config.GetActiveServerInfoResponse;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.GetScanConfigListRequest;
import com.solnotix.controller.services.config.GetScanConfigListResponse;
import com.solnotix.controller.services.config.GetScanConfigRequest;
import com.solnotix.controller.services.config.GetScanConfigResponse;
import com.solnotix.controller.services.config.GetScanFormResponse;
import com.solnotix.controller.services.config.GetScanTypesRequest;
import com.solnotix.controller.services.config.GetScanTypesResponse;
import com.solnotix.controller.services.config.NewScanConfigRequest;
import com.solnotix.controller.services.config.ScanForm;
import com.solnotix.controller.services.config.SetProxyRequest;
import com.solnotix.controller.services.config.SetProxyResponse;
import com.solnotix.controller.services.config.StoreScanFormRequest;
import com.solnotix.controller.services.config.StoreScanFormResponse;
import com.solnotix.controller.services.config.TestServerConnectionRequest;
import com.solnotix.controller.services.config.TestServerConnectionResponse;
import com.solnotix.controller.services.config.TrustCertificateRequest;
import com.solnotix.controller.services.config.TrustCertificateResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;
import com.solnotix.controller.services.config.UseBdSaasForContextRequest;
import com.solnotix.controller.services.config.UseBdSaasForContextResponse;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import vendor.com.google.protobuf.Descriptors.FieldDescriptor;
import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.error;
import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's ConfigurationService: the user and workspace configuration, the
 * servers signed in to (non-empty credentials are accepted), trusted certificates and the scan
 * configurations, kept under the working directory. A scan configuration is kept as its form, whose
 * one field, "scope", picks the active file or the whole project. A configured issue source stored
 * without an id gets one.
 * Black Duck, Polaris, Coverity on Polaris and Software Risk Manager sign in with an access token (no
 * user name), Coverity Connect with a user name and password.
 */
public class ConfigurationService extends ConfigurationServiceGrpc.ConfigurationServiceImplBase {
  static final String SCOPE_FIELD = "scope";
  static final String ACTIVE_FILE = "ActiveFile";
  static final Set<ServerType> TOKEN_SERVERS = EnumSet.of(ServerType.BlackDuckHub, ServerType.Polaris,
      ServerType.CoverityOnPolaris, ServerType.SoftwareRiskManager);
  /** Line rules, manifest reader, and both for Polaris (see {@link ServerStore}). */
  static final List<ScanConfig.ScanType> SCAN_TYPES = List.of(
      ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.Sigma).setName("Static analysis").build(),
      ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.BlackDuck).setName("Dependency analysis").build(),
      ScanConfig.ScanType.newBuilder().setType(ScanConfig.ScanType.Type.Polaris).setName("Polaris").setSupportsDiffing(true).build());

  private final StubState state;

  public ConfigurationService(StubState state) {
    this.state = state;
  }

  @Override
  public void queryAuthenticationMethod(AuthenticationMethodRequest request,
                                        StreamObserver<AuthenticationMethodResponse> responseObserver) {
    ServerInfo server = request.getServerInfo();
    ServerType type = server.getType() == ServerType.UnknownServerType ? ServerType.CoverityConnect : server.getType();
    AuthenticationMethodResponse.Builder response = AuthenticationMethodResponse.newBuilder().setServerType(type);
    if (TOKEN_SERVERS.contains(type)) {
      response.setAuthMethod(AuthenticationMethod.Token);
      if (server.getUrl().isBlank()) {
        response.setMessage("A server URL is required.");
      }
    } else if (server.getUrl().isBlank() || server.getAuthInfo().getUserName().isBlank()) {
      response.setMessage("A server URL and a user name are required.");
    }
    reply(responseObserver, response.build());
  }

  @Override
  public void authenticate(AuthenticationRequest request, StreamObserver<AuthenticationResponse> responseObserver) {
    ServerInfo server = request.getServerInfo();
    String untrusted = ServerCertificates.untrusted(state, request.getContextId(), server.getUrl());
    String problem = untrusted != null ? untrusted : checkCredentials(server);
    if (problem == null) {
      ServerInfo recorded = server.toBuilder().setAuthInfo(server.getAuthInfo().toBuilder().clearKey())
          .setShortName(server.getShortName().isBlank() ? host(server.getUrl()) : server.getShortName()).build();
      StubStore.update(state.file(StubStore.USER_CONFIG), UserConfig.getDefaultInstance(), config -> config.toBuilder()
          .setServers(setServer(config.getServers(), server.getType(), recorded)).build());
      StubState.LOG.info("Signed in to " + server.getType() + " server " + server.getUrl());
    }
    reply(responseObserver, AuthenticationResponse.newBuilder()
        .setStatus(problem == null ? AuthenticationResponse.Status.Success : AuthenticationResponse.Status.Unknown)
        .setStatusMessage(problem == null ? "" : problem).build());
  }

  @Override
  public void getActiveServerInfo(GetActiveServerInfoRequest request,
                                  StreamObserver<GetActiveServerInfoResponse> responseObserver) {
    List<ServerType> types = request.getFilter().getServerTypesCount() > 0
        ? request.getFilter().getServerTypesList() : Arrays.asList(ServerType.values());
    GetActiveServerInfoResponse.Builder response = GetActiveServerInfoResponse.newBuilder();
    activeServer(state, types.toArray(ServerType[]::new)).ifPresent(response::setServerInfo);
    reply(responseObserver, response.build());
  }

  /** Accepts non-empty credentials, and the server signed in to before (its key is not kept). */
  @Override
  public void testServerConnection(TestServerConnectionRequest request,
                                   StreamObserver<TestServerConnectionResponse> responseObserver) {
    ServerInfo server = request.getServerInfo();
    String untrusted = ServerCertificates.untrusted(state, request.getContextId(), server.getUrl());
    String problem = untrusted != null ? untrusted : checkCredentials(server);
    boolean recorded = untrusted == null && activeServer(state, server.getType())
        .filter(s -> !s.getUrl().isBlank() && s.getUrl().equals(server.getUrl())).isPresent();
    boolean success = problem == null || recorded;
    reply(responseObserver, TestServerConnectionResponse.newBuilder()
        .setStatus(success ? TestServerConnectionResponse.Status.Success : TestServerConnectionResponse.Status.Unknown)
        .setStatusMessage(success ? "Connected to " + server.getUrl() : problem).build());
  }

  @Override
  public void getConfiguration(GetConfigurationRequest request, StreamObserver<GetConfigurationResponse> responseObserver) {
    GetConfigurationResponse.Builder response = GetConfigurationResponse.newBuilder()
        .setUserConfig(StubStore.userConfig(state));
    if (!request.getFilter().getExcludeProjects()) {
      response.setWorkspaceConfig(StubStore.read(state.file(StubStore.WORKSPACE_CONFIG), ProjectConfig.getDefaultInstance()));
    }
    reply(responseObserver, response.build());
  }

  @Override
  public void updateConfiguration(UpdateConfigurationRequest request,
                                  StreamObserver<UpdateConfigurationResponse> responseObserver) {
    String sigma = request.getUserConfig().getSigmaConfig().getInstallationLocation().getValue();
    if (!sigma.isBlank() && !Files.exists(Paths.get(sigma))) {
      reply(responseObserver, UpdateConfigurationResponse.newBuilder().addError(error("No engine found at " + sigma)).build());
      return;
    }
    if (request.hasUserConfig()) {
      StubStore.write(state.file(StubStore.USER_CONFIG), request.getUserConfig());
    }
    if (request.hasWorkspaceConfig()) {
      ProjectConfig.Builder workspace = request.getWorkspaceConfig().toBuilder();
      workspace.getIssueSourceConfigBuilder().getConfiguredSourcesBuilderList().stream().filter(s -> s.getId().isEmpty())
          .forEach(s -> s.setId(UUID.randomUUID().toString()));
      StubStore.write(state.file(StubStore.WORKSPACE_CONFIG), workspace.build());
    }
    reply(responseObserver, UpdateConfigurationResponse.getDefaultInstance());
  }

  /** The protocol's ProxyInfo carries no fields, so there is nothing to keep. */
  @Override
  public void setProxy(SetProxyRequest request, StreamObserver<SetProxyResponse> responseObserver) {
    StubState.LOG.info("IDE proxy received");
    reply(responseObserver, SetProxyResponse.getDefaultInstance());
  }

  @Override
  public void useBdSaasForContext(UseBdSaasForContextRequest request,
                                  StreamObserver<UseBdSaasForContextResponse> responseObserver) {
    StubState.LOG.info("Context " + request.getContextId().getValue() + " asks for the dependency server; the stand-in has none");
    reply(responseObserver, UseBdSaasForContextResponse.getDefaultInstance());
  }

  @Override
  public void trustCertificate(TrustCertificateRequest request, StreamObserver<TrustCertificateResponse> responseObserver) {
    TrustCertificateResponse.Builder response = TrustCertificateResponse.newBuilder().setSuccess(true);
    if (request.getTrust()) {
      try {
        Path dir = Files.createDirectories(state.file("trusted-certificates"));
        Files.write(dir.resolve(safeName(request.getHost()) + ".pem"), request.getCertificate().getBytes(StandardCharsets.UTF_8));
        StubState.LOG.info("Trusted the certificate of " + request.getHost());
      } catch (IOException e) {
        response.setSuccess(false).setMessage(e.toString());
      }
    }
    reply(responseObserver, response.build());
  }

  @Override
  public void getScanConfig(GetScanConfigRequest request, StreamObserver<GetScanConfigResponse> responseObserver) {
    ScanConfig config = scanConfig(state, request.getSearchConfig().getName());
    reply(responseObserver, config != null ? GetScanConfigResponse.newBuilder().setScanConfig(config).build()
        : GetScanConfigResponse.newBuilder().setError(notFound(request.getSearchConfig().getName())).build());
  }

  @Override
  public void deleteScanConfig(DeleteScanConfigRequest request, StreamObserver<DeleteScanConfigResponse> responseObserver) {
    ConfigId id = request.getConfigId();
    Optional<ScanForm> form = forms(state)
        .filter(f -> id.getId().isEmpty() ? f.getConfigId().getName().equals(id.getName()) : f.getConfigId().getId().equals(id.getId()))
        .findFirst();
    form.ifPresent(f -> {
      try {
        Files.deleteIfExists(formFile(state, f.getConfigId().getId()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    });
    reply(responseObserver, form.isPresent() ? DeleteScanConfigResponse.getDefaultInstance()
        : DeleteScanConfigResponse.newBuilder().setError(notFound(id.getName())).build());
  }

  @Override
  public void getScanTypes(GetScanTypesRequest request, StreamObserver<GetScanTypesResponse> responseObserver) {
    reply(responseObserver, GetScanTypesResponse.newBuilder().addAllScanTypes(SCAN_TYPES).build());
  }

  @Override
  public void getScanConfigList(GetScanConfigListRequest request, StreamObserver<GetScanConfigListResponse> responseObserver) {
    reply(responseObserver, GetScanConfigListResponse.newBuilder()
        .addAllNames(forms(state).map(f -> f.getConfigId().getName()).sorted().collect(Collectors.toList())).build());
  }

  @Override
  public void getScanForm(GetScanConfigRequest request, StreamObserver<GetScanFormResponse> responseObserver) {
    String name = request.getSearchConfig().getName();
    reply(responseObserver, forms(state).filter(f -> f.getConfigId().getName().equals(name)).findFirst()
        .map(f -> GetScanFormResponse.newBuilder().setScanForm(f).build())
        .orElse(GetScanFormResponse.newBuilder().setError(notFound(name)).build()));
  }

  /** The core looks configurations up by name: a name another one has is refused. */
  @Override
  public void storeScanForm(StoreScanFormRequest request, StreamObserver<StoreScanFormResponse> responseObserver) {
    String name = request.getConfigId().getName().trim();
    String id = request.getConfigId().getId().isEmpty() ? UUID.randomUUID().toString() : request.getConfigId().getId();
    String problem = name.isEmpty() ? "A scan configuration needs a name."
        : forms(state).anyMatch(f -> f.getConfigId().getName().equals(name) && !f.getConfigId().getId().equals(id))
        ? "A scan configuration named " + name + " already exists." : null;
    if (problem == null) {
      StubStore.write(formFile(state, id), ScanForm.newBuilder()
          .setConfigId(ConfigId.newBuilder().setName(name).setId(id))
          .setScanType(offered(request.getScanType().getType())).addAllGroups(request.getGroupsList()).build());
    }
    reply(responseObserver, problem == null ? StoreScanFormResponse.getDefaultInstance()
        : StoreScanFormResponse.newBuilder().setError(error(problem)).build());
  }

  @Override
  public void newScanForm(NewScanConfigRequest request, StreamObserver<GetScanFormResponse> responseObserver) {
    ScanConfig.ScanType type = offered(request.getScanType());
    reply(responseObserver, GetScanFormResponse.newBuilder().setScanForm(ScanForm.newBuilder()
        .setConfigId(ConfigId.newBuilder().setName(type.getName()).setId(UUID.randomUUID().toString()))
        .setScanType(type)
        .addGroups(ScanForm.ConfigGroup.newBuilder().setName("Scope").setExpanded(true)
            .addFields(ScanForm.ConfigField.newBuilder().setId(SCOPE_FIELD).setDisplayName("Files to scan")
                .setDisplayKind(DisplayKind.SingleSelect).setRequired(true)
                .setValue(ScanForm.ConfigValue.newBuilder().setId(SCOPE_FIELD)
                    .addChildren(option(ACTIVE_FILE, "Active file", false))
                    .addChildren(option("Project", "Whole project", true)))))).build());
  }

  static ScanConfig scanConfig(StubState state, String name) {
    return forms(state).filter(f -> f.getConfigId().getName().equals(name)).findFirst()
        .map(f -> ScanConfig.newBuilder().setConfigId(f.getConfigId()).setScanType(f.getScanType())
            .setScanMode(ScanConfig.ScanMode.newBuilder().setMode(f.getGroupsList().stream()
                .flatMap(g -> g.getFieldsList().stream()).filter(field -> field.getId().equals(SCOPE_FIELD))
                .flatMap(field -> field.getValue().getChildrenList().stream())
                .anyMatch(o -> o.getSelected() && o.getValue().equals(ACTIVE_FILE))
                ? ScanConfig.ScanMode.Mode.ActiveFile : ScanConfig.ScanMode.Mode.Unspecified))
            .build())
        .orElse(null);
  }

  static Optional<ServerInfo> activeServer(StubState state, ServerType... types) {
    Servers servers = StubStore.userConfig(state).getServers();
    return Arrays.stream(types).map(ConfigurationService::serverField).filter(Objects::nonNull)
        .map(field -> (ServerConfig) servers.getField(field))
        .filter(ServerConfig::hasCustomized).map(ServerConfig::getCustomized).findFirst();
  }

  /** The Servers field numbers match the ServerType numbers. */
  private static FieldDescriptor serverField(ServerType type) {
    return type == ServerType.UNRECOGNIZED ? null : Servers.getDescriptor().findFieldByNumber(type.getNumber());
  }

  private static Servers setServer(Servers servers, ServerType type, ServerInfo server) {
    return servers.toBuilder().setField(serverField(type), ServerConfig.newBuilder().setCustomized(server).build()).build();
  }

  private static String checkCredentials(ServerInfo server) {
    ServerInfo.AuthInfo auth = server.getAuthInfo();
    if (serverField(server.getType()) == null) {
      return "Unknown server type.";
    } else if (server.getUrl().isBlank()) {
      return "A server URL is required.";
    } else if (auth.getKey().isEmpty() && auth.getKeyFile().isBlank()) {
      return "A password, token or key file is required.";
    } else if (auth.getMethod() != AuthenticationMethod.Token && auth.getUserName().isBlank()) {
      return "A user name is required.";
    }
    return null;
  }

  private static String host(String url) {
    try {
      return Optional.ofNullable(URI.create(url).getHost()).orElse(url);
    } catch (IllegalArgumentException e) {
      return url;
    }
  }

  /** The core asks only for the types that getScanTypes offers. */
  private static ScanConfig.ScanType offered(ScanConfig.ScanType.Type type) {
    return SCAN_TYPES.stream().filter(t -> t.getType() == type).findFirst().orElseThrow();
  }

  private static ScanForm.ConfigValue.Builder option(String value, String displayValue, boolean selected) {
    return ScanForm.ConfigValue.newBuilder().setId(value).setValue(value).setDisplayValue(displayValue).setSelected(selected);
  }

  private static Stream<ScanForm> forms(StubState state) {
    Path dir = state.file("scan-configs");
    if (!Files.isDirectory(dir)) {
      return Stream.empty();
    }
    try (Stream<Path> files = Files.list(dir)) {
      return files.filter(p -> p.toString().endsWith(".json"))
          .map(p -> StubStore.read(p, ScanForm.getDefaultInstance())).collect(Collectors.toList()).stream();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Path formFile(StubState state, String id) {
    return state.file("scan-configs").resolve(safeName(id) + ".json");
  }

  static String safeName(String name) {
    return name.replaceAll("[^A-Za-z0-9._-]", "_");
  }

  private static com.solnotix.controller.services.tool.Error notFound(String name) {
    return error("No scan configuration named " + name + ".");
  }
}
