package com.solnotix.stub.controller;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.PathOrContent;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.analysis.MonitorResultsNotification;
import com.solnotix.controller.services.analysis.RefreshResultsRequest;
import com.solnotix.controller.services.analysis.RefreshResultsResponse;
import com.solnotix.controller.services.analysis.RefreshStatus;
import com.solnotix.controller.services.analysis.ScanLogInfo;
import com.solnotix.controller.services.analysis.ScanState;
import com.solnotix.controller.services.analysis.Severity;
import com.solnotix.controller.v1.services.analysis.GetResultsResponse;
import com.solnotix.controller.v1.services.analysis.Issue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import vendor.com.google.protobuf.Timestamp;
import vendor.com.google.protobuf.util.Timestamps;
import vendor.io.grpc.stub.ServerCallStreamObserver;
import vendor.io.grpc.stub.StreamObserver;

/**
 * Stands in for the controller's results store: the contexts it was told of, the scans it runs (a job
 * for the one tool the core names, on a background executor; a cancel ends it at once), the latest
 * finished scan per scan configuration and tool, the result and message streams, and the issue
 * filters and diff sources per context. Every scan is manual: the core asks for user-requested ones.
 * Finished scans, filters and diff sources are kept under {@code <working-dir>/analysis} as protobuf
 * JSON; a dismissal is kept in the issue and carried on to the same issue in later scans. A Polaris
 * scan's configuration names, as its issue source, the {@link ServerStore} project it uploads to (or
 * is diffed with).
 */
final class Analysis {
  record Scan(FileScanInfo info, List<Issue> issues) {
    void save(Path folder, String name) {
      StubStore.write(folder.resolve(name + ".info.json"), info);
      StubStore.write(folder.resolve(name + ".issues.json"), GetResultsResponse.newBuilder().addAllIssues(issues).build());
    }

    static Scan load(Path info) {
      return new Scan(StubStore.read(info, FileScanInfo.getDefaultInstance()), StubStore.read(
          Paths.get(info.toString().replace(".info.json", ".issues.json")), GetResultsResponse.getDefaultInstance()).getIssuesList());
    }
  }

  private final class Job {
    final String id = UUID.randomUUID().toString();
    final String context;
    final RefreshResultsRequest request;
    final LicensedToolsConfig.Type tool;
    final ScanConfig config;
    final Timestamp started = Timestamps.fromMillis(System.currentTimeMillis());
    final AtomicBoolean finished = new AtomicBoolean();

    Job(String context, RefreshResultsRequest request, LicensedToolsConfig.Type tool) {
      this.context = context;
      this.request = request;
      this.tool = tool;
      ScanConfig config = scanConfig(request.getScanConfigId(), tool);
      String project = project(context);
      this.config = config.getScanType().getType() != ScanConfig.ScanType.Type.Polaris ? config : config.toBuilder()
          .setIssueSource(IssueSource.newBuilder().setServerType(ServerType.Polaris)
              .setReference(ServerStore.reference(project, project))).build();
    }

    LicensedToolsConfig.ToolDomainType domain() {
      return switch (tool) {
        case Coverity, Sigma -> LicensedToolsConfig.ToolDomainType.SAST;
        case Blackduck -> LicensedToolsConfig.ToolDomainType.SCA;
        default -> LicensedToolsConfig.ToolDomainType.UNKNOWN;
      };
    }

    FileScanInfo.Builder info(FileScanInfo.State state, ScanState.State current) {
      return FileScanInfo.newBuilder()
          .setFilePath(request.getFilesCount() == 1 ? request.getFiles(0).getPath() : contexts.get(context).getContextRoot())
          .setTool(LicensedToolsConfig.newBuilder().setType(tool).setToolDomain(domain()))
          .setState(state).setCurrentState(ScanState.newBuilder().setState(current).setScanId(id))
          .setScanLogInfo(ScanLogInfo.newBuilder().setScanLogPath(logFile(this).toString())
              .setScanLogAccessCommand("cat \"" + logFile(this) + "\""))
          .setAnalysisTime(started).setScanSource(FileScanInfo.Source.Manual).setScanConfig(config);
    }
  }

  private final StubState state;
  private final Path dir;
  final ServerStore servers;
  private final ExecutorService executor = Executors.newFixedThreadPool(2);
  private final Map<String, AnalysisContext> contexts = new ConcurrentHashMap<>();
  private final Map<String, Map<String, Scan>> scans = new HashMap<>();
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final Map<String, List<StreamObserver<MonitorResultsNotification>>> resultStreams = new ConcurrentHashMap<>();
  private final Map<String, List<StreamObserver<NotificationMessage>>> messageStreams = new ConcurrentHashMap<>();
  private final Map<String, List<NotificationMessage>> unsent = new HashMap<>();

  Analysis(StubState state) {
    this.state = state;
    this.dir = state.file("analysis");
    this.servers = new ServerStore(state);
  }

  void sync(AnalysisContext context) {
    contexts.put(context.getRef().getId().getValue(), context);
  }

  RefreshResultsResponse refresh(RefreshResultsRequest request) {
    String context = request.getContextRef().getId().getValue();
    if (!contexts.containsKey(context)) {
      return RefreshResultsResponse.newBuilder().setResult(RefreshResultsResponse.Result.Failed)
          .setErrorCode("context.sync.required").build();
    }
    Job job = new Job(context, request, request.getTools(0));
    jobs.put(job.id, job);
    push(job, RefreshStatus.Status.Queued, "Queued");
    executor.execute(() -> run(job));
    return RefreshResultsResponse.newBuilder().setResult(RefreshResultsResponse.Result.Success)
        .setDescription("Started job " + job.id).build();
  }

  void cancel(List<String> ids) {
    for (String id : ids) {
      Job job = jobs.get(id);
      if (job != null) {
        finish(job, FileScanInfo.Result.Cancelled, List.of(), "Cancelled", new StringBuilder());
      }
    }
  }

  private void run(Job job) {
    if (job.finished.get()) {
      return;
    }
    push(job, RefreshStatus.Status.Running, "Scanning");
    StringBuilder log = new StringBuilder("Job " + job.id + ": " + job.tool + " scan, tier "
        + job.request.getTier() + ", config '" + job.config.getConfigId().getId() + "'\n");
    try {
      List<Path> files = new ArrayList<>();
      if (job.request.getFilesCount() == 0) {
        walk(Paths.get(contexts.get(job.context).getContextRoot()), files, job);
      } else {
        for (PathOrContent file : job.request.getFilesList()) {
          walk(Paths.get(file.getPath()), files, job);
        }
      }
      boolean sast = job.domain() != LicensedToolsConfig.ToolDomainType.SCA;
      boolean sca = job.domain() != LicensedToolsConfig.ToolDomainType.SAST;
      LicensedToolsConfig.Type sastTool = job.tool == LicensedToolsConfig.Type.Sigma
          ? LicensedToolsConfig.Type.Sigma : LicensedToolsConfig.Type.Coverity;
      Timestamp now = Timestamps.fromMillis(System.currentTimeMillis());
      List<Issue> issues = new ArrayList<>();
      for (Path file : files) {
        if (job.finished.get()) {
          return;
        }
        String name = file.getFileName().toString();
        boolean source = sast && AnalysisEngine.isSource(name);
        boolean manifest = sca && AnalysisEngine.MANIFEST.equals(name);
        if (!source && !manifest) {
          continue;
        }
        String text;
        try {
          text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
          log.append("Skipped (").append(e).append("): ").append(file).append('\n');
          continue;
        }
        List<Issue> found = source ? AnalysisEngine.sast(file.toString(), text, sastTool, now)
            : AnalysisEngine.sca(file.toString(), text, now);
        log.append("Scanned ").append(file).append(": ").append(found.size()).append(" result(s)\n");
        issues.addAll(found);
      }
      finish(job, FileScanInfo.Result.Succeeded, issues, "", log);
    } catch (Exception e) {
      finish(job, FileScanInfo.Result.Failed, List.of(), e.toString(), log);
    }
  }

  private static void walk(Path start, List<Path> files, Job job) throws IOException {
    if (!Files.exists(start)) {
      throw new java.nio.file.NoSuchFileException(start.toString());
    }
    if (Files.isRegularFile(start)) {
      files.add(start);
      return;
    }
    Files.walkFileTree(start, new SimpleFileVisitor<>() {
      @Override
      public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) {
        return job.finished.get() ? FileVisitResult.TERMINATE : FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFileFailed(Path file, IOException e) {
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
        files.add(file);
        return FileVisitResult.CONTINUE;
      }
    });
    files.sort(Comparator.naturalOrder());
  }

  /**
   * Replaces the previous scan of the same key; each issue keeps the first detection and dismissal of
   * the same issue in earlier results. A failed or cancelled scan has no results; a Polaris scan of the
   * whole folder that succeeds is uploaded.
   */
  private void finish(Job job, FileScanInfo.Result result, List<Issue> found, String error, StringBuilder log) {
    if (!job.finished.compareAndSet(false, true)) {
      return;
    }
    FileScanInfo.Builder builder = job.info(FileScanInfo.State.Complete, ScanState.State.Complete).setLastResult(result)
        .setError(error);
    if (result == FileScanInfo.Result.Failed) {
      builder.setNotificationMessage(message(job, "scan.error", Message.Severity.Error, error));
    }
    FileScanInfo info = builder.build();
    synchronized (this) {
      Map<String, Scan> stored = stored(job.context);
      String key = key(info);
      List<Issue> issues = new ArrayList<>();
      Map<String, Issue> earlier = new HashMap<>();
      stored.values().forEach(s -> s.issues().forEach(i -> earlier.putIfAbsent(id(i), i)));
      for (Issue issue : found) {
        Issue before = earlier.get(id(issue));
        issues.add(before == null ? issue : dismissed(issue.toBuilder().setFirstDetected(before.getFirstDetected()),
            before.getDismissedOn()));
      }
      Scan scan = new Scan(info, issues);
      stored.put(key, scan);
      try {
        scan.save(file(job.context, "scans"), key);
        if (result == FileScanInfo.Result.Succeeded
            && job.request.getFilesCount() == 0 && job.config.hasIssueSource()) {
          servers.upload(job.config.getIssueSource().getReference().getInfo().getId(), scan);
        }
      } catch (RuntimeException e) {
        StubState.LOG.warning("Could not keep the results of job " + job.id + ": " + e);
      }
    }
    log.append("Result: ").append(result).append(error.isEmpty() ? "" : " (" + error + ")").append(", ")
        .append(found.size()).append(" result(s)\n");
    try {
      Files.createDirectories(logFile(job).getParent());
      Files.write(logFile(job), log.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      StubState.LOG.warning("Could not write the scan log: " + e);
    }
    jobs.remove(job.id);
    boolean ok = result == FileScanInfo.Result.Succeeded;
    boolean cancelled = result == FileScanInfo.Result.Cancelled;
    push(job, ok ? RefreshStatus.Status.Success : cancelled ? RefreshStatus.Status.Cancelled : RefreshStatus.Status.Failed,
        error.isEmpty() ? found.size() + " result(s)" : error);
    publish(job.context, message(job, ok ? "scan.success" : cancelled ? "scan.cancelled" : "scan.error",
        ok ? Message.Severity.Debug : cancelled ? Message.Severity.Info : Message.Severity.Error,
        error.isEmpty() ? job.tool + " scan " + result.name().toLowerCase() : error));
  }

  private static NotificationMessage message(Job job, String id, Message.Severity severity, String description) {
    NotificationMessage.Builder message = NotificationMessage.newBuilder().setId(id).setSeverity(severity)
        .setDescription(description).setToolType(job.tool).putMeta(NotificationMessage.key.tool.name(), toolName(job.tool));
    if (severity == Message.Severity.Error) {
      message.putMeta(NotificationMessage.key.error.name(), description)
          .putMeta(NotificationMessage.key.userFriendlyError.name(), description)
          .addAdditionalContent(NotificationMessage.AdditionalContent.newBuilder().setSourceId("problem.details")
              .setTitle(description).setContent("See the scan log for details."));
    }
    return message.build();
  }

  static String toolName(LicensedToolsConfig.Type tool) {
    return switch (tool) {
      case Blackduck -> "blackduck";
      case Sigma -> "sigma";
      default -> "coverity-analysis";
    };
  }

  private ScanConfig scanConfig(String id, LicensedToolsConfig.Type tool) {
    ScanConfig stored = ConfigurationService.scanConfig(state, id);
    if (stored != null) {
      return stored;
    }
    ScanConfig.ScanType.Type type = switch (tool) {
      case Coverity -> ScanConfig.ScanType.Type.Coverity;
      case Blackduck -> ScanConfig.ScanType.Type.BlackDuck;
      case Sigma -> ScanConfig.ScanType.Type.Sigma;
      default -> ScanConfig.ScanType.Type.Unspecified;
    };
    return ScanConfig.newBuilder().setScanType(ScanConfig.ScanType.newBuilder().setType(type).setName(type.name())).build();
  }

  /** The server project of the context: its folder's name. */
  private String project(String context) {
    return Paths.get(contexts.get(context).getContextRoot()).getFileName().toString();
  }

  void monitorResults(String context, StreamObserver<MonitorResultsNotification> observer) {
    register(resultStreams, context, observer);
  }

  /** Also sends the messages kept while no stream was open. */
  void monitorMessages(String context, StreamObserver<NotificationMessage> observer) {
    synchronized (unsent) {
      register(messageStreams, context, observer);
      unsent.getOrDefault(context, List.of()).forEach(message -> send(messageStreams, context, message));
      unsent.remove(context);
    }
  }

  private static <T> void register(Map<String, List<StreamObserver<T>>> streams, String context, StreamObserver<T> observer) {
    List<StreamObserver<T>> list = streams.computeIfAbsent(context, c -> new CopyOnWriteArrayList<>());
    list.add(observer);
    if (observer instanceof ServerCallStreamObserver<T> call) {
      call.setOnCancelHandler(() -> list.remove(observer));
    }
  }

  private void push(Job job, RefreshStatus.Status status, String description) {
    boolean end = status != RefreshStatus.Status.Queued && status != RefreshStatus.Status.Running;
    notifyResults(job.context, RefreshStatus.newBuilder().setStatus(status)
        .setReason(end ? RefreshStatus.Reason.RefreshResults : RefreshStatus.Reason.UnknownReason)
        .setDescription(description).setJobId(job.id).setToolType(job.tool).setScanType(job.config.getScanType())
        .setScanSource(FileScanInfo.Source.Manual).setDomain(job.domain()).build());
  }

  void notifyResults(String context, RefreshStatus status) {
    send(resultStreams, context, MonitorResultsNotification.newBuilder().setStatus(status).build());
  }

  /** With no stream open yet (a request may overtake the stream opened before it), keeps the message. */
  void publish(String context, NotificationMessage message) {
    synchronized (unsent) {
      if (messageStreams.getOrDefault(context, List.of()).isEmpty()) {
        unsent.computeIfAbsent(context, c -> new ArrayList<>()).add(message);
        return;
      }
    }
    send(messageStreams, context, message);
  }

  private static <T> void send(Map<String, List<StreamObserver<T>>> streams, String context, T value) {
    List<StreamObserver<T>> list = streams.getOrDefault(context, List.of());
    for (StreamObserver<T> observer : list) {
      synchronized (observer) {
        try {
          observer.onNext(value);
        } catch (RuntimeException e) {
          list.remove(observer);
        }
      }
    }
  }

  synchronized List<FileScanInfo> fileScanInfos(String context) {
    List<FileScanInfo> infos = new ArrayList<>();
    stored(context).values().forEach(s -> infos.add(s.info()));
    jobs.values().stream().filter(j -> j.context.equals(context))
        .forEach(j -> infos.add(j.info(FileScanInfo.State.Running, ScanState.State.Running).build()));
    infos.sort(Comparator.comparing(i -> Timestamps.toMillis(i.getAnalysisTime())));
    return infos;
  }

  synchronized List<Scan> scans(String context) {
    List<Scan> list = new ArrayList<>(stored(context).values());
    list.sort(Comparator.comparing(s -> Timestamps.toMillis(s.info().getAnalysisTime())));
    return list;
  }

  synchronized List<Issue> issues(String context) {
    Map<String, Issue> issues = new LinkedHashMap<>();
    scans(context).forEach(s -> s.issues().forEach(i -> issues.put(id(i), i)));
    return new ArrayList<>(issues.values());
  }

  synchronized List<String> dismiss(String context, List<String> ids, boolean dismiss) {
    Timestamp now = dismiss ? Timestamps.fromMillis(System.currentTimeMillis()) : Timestamp.getDefaultInstance();
    Set<String> found = update(context, i -> ids.contains(id(i)), i -> dismissed(i.toBuilder(), now));
    List<String> failed = new ArrayList<>(ids);
    failed.removeAll(found);
    return failed;
  }

  /** Rewrites the version in the manifest line and in the stored results; answers an error, or null. */
  synchronized String updateComponent(String context, String id, String version) throws IOException {
    Issue component = issues(context).stream().filter(i -> id(i).equals(id) && i.hasComponent())
        .findFirst().orElse(null);
    if (component == null) {
      return "No component with id " + id;
    }
    String old = component.getComponent().getVersion();
    Path manifest = Paths.get(file(component));
    List<String> lines = Files.readAllLines(manifest, StandardCharsets.UTF_8);
    int line = line(component) - 1;
    if (old.isEmpty() || line >= lines.size() || !lines.get(line).contains(old)) {
      return "Version '" + old + "' of " + component.getComponent().getName() + " is not written at " + manifest + ":" + (line + 1);
    }
    lines.set(line, lines.get(line).replaceFirst(Pattern.quote(old), Matcher.quoteReplacement(version)));
    Files.write(manifest, (String.join(System.lineSeparator(), lines) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
    update(context, i -> id(i).equals(id) && i.hasComponent(), i -> {
      Issue.Builder b = i.toBuilder();
      String name = b.getComponent().getName();
      b.getComponentBuilder().setVersion(version).setDescription("Component: " + name + " " + version)
          .getOccurrencesBuilderList().forEach(o -> o.setVersion(version));
      return b.build();
    });
    return null;
  }

  private Set<String> update(String context, Predicate<Issue> test, java.util.function.UnaryOperator<Issue> change) {
    Set<String> found = new HashSet<>();
    Map<String, Scan> stored = stored(context);
    for (Map.Entry<String, Scan> e : stored.entrySet()) {
      List<Issue> issues = new ArrayList<>();
      boolean changed = false;
      for (Issue issue : e.getValue().issues()) {
        if (test.test(issue)) {
          found.add(id(issue));
          issue = change.apply(issue);
          changed = true;
        }
        issues.add(issue);
      }
      if (changed) {
        Scan scan = new Scan(e.getValue().info(), issues);
        e.setValue(scan);
        scan.save(file(context, "scans"), e.getKey());
      }
    }
    return found;
  }

  static String id(Issue issue) {
    return issue.hasComponent() ? issue.getComponent().getId().getId() : issue.getCoverity().getIssueId();
  }

  static String file(Issue issue) {
    if (issue.hasComponent()) {
      return issue.getComponent().getOccurrences(0).getLocation().getPath();
    }
    return issue.getCoverity().getOccurrences(0).getFilePath();
  }

  static int line(Issue issue) {
    if (issue.hasComponent()) {
      return issue.getComponent().getOccurrences(0).getLocation().getLineNumber();
    }
    return issue.getCoverity().getOccurrences(0).getLineNumber();
  }

  static String type(Issue issue) {
    if (issue.hasComponent()) {
      return issue.getComponent().getName() + (issue.getComponent().getVersion().isEmpty() ? "" : " " + issue.getComponent().getVersion());
    }
    return issue.getCoverity().getOccurrences(0).getType().getName();
  }

  /** As the core reads it: dismissed unless the time is the default one. */
  static boolean dismissed(Issue issue) {
    return !Timestamp.getDefaultInstance().equals(issue.getDismissedOn());
  }

  private static Issue dismissed(Issue.Builder builder, Timestamp on) {
    return (Timestamp.getDefaultInstance().equals(on) ? builder.clearDismissedOn() : builder.setDismissedOn(on)).build();
  }

  static Severity severity(Issue issue) {
    return issue.hasComponent() ? issue.getComponent().getComponentSeverity() : issue.getCoverity().getSeverity();
  }

  /** One file per context and name: a later value replaces the earlier one. */
  Path file(String context, String name) {
    return dir.resolve(AnalysisEngine.digest(context)).resolve(name);
  }

  private Path logFile(Job job) {
    return file(job.context, "logs").resolve(job.id + ".log");
  }

  static String key(FileScanInfo info) {
    String config = info.getScanConfig().getConfigId().getId();
    return (config.isEmpty() ? "" : "config-" + AnalysisEngine.digest(config) + "-") + info.getTool().getType().name()
        + "-" + info.getScanSource().name();
  }

  private Map<String, Scan> stored(String context) {
    return scans.computeIfAbsent(context, c -> {
      Map<String, Scan> loaded = new HashMap<>();
      Path folder = file(c, "scans");
      if (Files.isDirectory(folder)) {
        try (Stream<Path> files = Files.list(folder)) {
          for (Path info : files.filter(f -> f.toString().endsWith(".info.json")).toList()) {
            Scan scan = Scan.load(info);
            loaded.put(key(scan.info()), scan);
          }
        } catch (IOException e) {
          StubState.LOG.warning("Could not read the stored scans of " + c + ": " + e);
        }
      }
      return loaded;
    });
  }
}
