package com.solnotix.stub.controller;

import com.solnotix.controller.ScanConfig;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.tool.Error;
import com.solnotix.controller.v1.services.analysis.Issue;
import com.solnotix.controller.v1.services.analysis.IssueId;
import com.solnotix.controller.v1.services.analysis.Range;
import com.solnotix.controller.v1.services.issues.ColumnInfo;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.ContributingIssueDetail;
import com.solnotix.controller.v1.services.issues.Filter;
import com.solnotix.controller.v1.services.issues.FilterValue;
import com.solnotix.controller.v1.services.issues.GetDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.GetDiffSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsRequest;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationRequest;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationResponse;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.GetIssueFiltersResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceResponse;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureRequest;
import com.solnotix.controller.v1.services.issues.GetIssueSourceStructureResponse;
import com.solnotix.controller.v1.services.issues.GetIssuesListRequest;
import com.solnotix.controller.v1.services.issues.GetIssuesListResponse;
import com.solnotix.controller.v1.services.issues.IssueDiffValue;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.controller.v1.services.issues.IssuesServiceGrpc;
import com.solnotix.controller.v1.services.issues.NamedFilter;
import com.solnotix.controller.v1.services.issues.PageControl;
import com.solnotix.controller.v1.services.issues.PageInfo;
import com.solnotix.controller.v1.services.issues.Relationship;
import com.solnotix.controller.v1.services.issues.ScanInfoRequest;
import com.solnotix.controller.v1.services.issues.ScanInfoResponse;
import com.solnotix.controller.v1.services.issues.SelectionState;
import com.solnotix.controller.v1.services.issues.SortControl;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceRequest;
import com.solnotix.controller.v1.services.issues.StoreDiffSourceResponse;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersRequest;
import com.solnotix.controller.v1.services.issues.StoreIssueFiltersResponse;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import vendor.com.google.protobuf.util.Timestamps;
import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's v1 issues service over the local scans of the {@link Analysis}
 * store: the paged, sorted and filtered issue list (AUTO: the automatic scans; MANUAL: the latest
 * manual scan of the scan type asked for), issue details and events, the issue filters and diff
 * sources kept under the working dir, and the historical scans. Server sources (Team View, source
 * browsing, branch diffs) answer with an error: the stand-in reaches no analysis server.
 */
public class IssuesService extends IssuesServiceGrpc.IssuesServiceImplBase {
  private static final int PAGE = 50;
  private final Analysis analysis;
  /** The next row to page from, per context and source. */
  private final Map<String, Integer> cursors = new ConcurrentHashMap<>();

  public IssuesService(StubState state) {
    this.analysis = state.getAnalysis();
  }

  @Override
  public void getIssuesList(GetIssuesListRequest request, StreamObserver<GetIssuesListResponse> observer) {
    GetIssuesListResponse.Builder response = GetIssuesListResponse.newBuilder();
    if (!request.hasConfigSource() && request.getSource().getServerType() != ServerType.UnknownServerType) {
      reply(observer, response.setError(noServer(request.getSource().getServerType())).build());
      return;
    }
    if (request.getDiffValue() != IssueDiffValue.ALL) {
      reply(observer, response.setError(Error.newBuilder().setCode(501)
          .setMessage("New and fixed issues need the reference branch's results from the server, which the stand-in controller does not reach")).build());
      return;
    }
    String context = request.getContextId().getValue();
    List<Analysis.Scan> scans = scans(context, request.getConfigSource());
    List<Issue> issues = new ArrayList<>();
    scans.forEach(s -> issues.addAll(s.issues()));
    NamedFilter filter = request.hasFilter() ? request.getFilter()
        : filters(context, key(request.getConfigSource()), issues).get(0);
    issues.removeIf(i -> !matches(i, request.getSearchValue()) || !matches(i, filter));
    issues.sort(order(request.getSortControl().getSortField(),
        request.getSortControl().getSortDirection() == SortControl.SortOrder.Ascending));
    String cursor = context + "|" + request.getSource() + "|" + request.getConfigSource();
    int from = request.getPage().getSelection() == PageControl.Selection.Reset ? 0 : cursors.getOrDefault(cursor, 0);
    int to = Math.min(issues.size(), from + PAGE);
    cursors.put(cursor, Math.max(from, to));
    for (Issue issue : issues.subList(Math.min(from, to), to)) {
      response.addItems(IssueListItem.newBuilder().setId(Analysis.id(issue)).setExternalId(Analysis.id(issue)).setSeverity(Analysis.severity(issue).name())
          .setDomain(issue.getTool().getToolDomain().name()).setType(Analysis.type(issue)).setFilePath(Analysis.file(issue))
          .setLineNumber(Analysis.line(issue)).setFirstDetected(issue.getFirstDetected())
          .setLastDetected(issue.getLastDetected()).setDismissedOn(issue.getDismissedOn()));
    }
    for (String[] column : new String[][] {{"severity", "Severity"}, {"type", "Type"}, {"location", "Location"},
        {"domain", "Domain"}, {"firstdetected", "First Detected"}, {"cid", "ID"}}) {
      response.addColumns(ColumnInfo.newBuilder().setId(column[0]).setName(column[1]).setSupportsSorting(true));
    }
    response.setPageInfo(PageInfo.newBuilder().setHasNextPage(to < issues.size()).setTotalIssues(issues.size()));
    scans.stream().map(s -> s.info().getAnalysisTime()).max(Comparator.comparing(Timestamps::toMillis))
        .ifPresent(response::setScanDate);
    reply(observer, response.build());
  }

  @Override
  public void getIssueDetails(GetIssueDetailsRequest request, StreamObserver<GetIssueDetailsResponse> observer) {
    Issue issue = find(request.getContextId().getValue(), request.getId().getId());
    GetIssueDetailsResponse.Builder response = GetIssueDetailsResponse.newBuilder();
    if (issue == null) {
      reply(observer, response.setError(notFound(request.getId())).build());
      return;
    }
    response.setId(IssueId.newBuilder().setId(Analysis.id(issue)).setExternalId(Analysis.id(issue))).setSeverity(Analysis.severity(issue))
        .setIssueType(Analysis.type(issue)).setScanTool(issue.getTool().getType().name()).setScanDate(issue.getLastDetected());
    Map<String, String> fields = new LinkedHashMap<>();
    if (issue.hasComponent()) {
      fields.put("name|Name", issue.getComponent().getName());
      fields.put("version|Version", issue.getComponent().getVersion());
      fields.put("description|Description", issue.getComponent().getDescription());
      fields.put("manifest|Declared in", Analysis.file(issue) + ":" + Analysis.line(issue));
    } else {
      var occurrence = issue.getCoverity().getOccurrences(0);
      occurrence.getType().getExternalLinksList().forEach(link -> response.addRelationships(
          Relationship.newBuilder().setDescription(link.getDisplayText()).setLinkUrl(link.getUrl())));
      fields.put("checker|Checker", occurrence.getType().getType());
      fields.put("category|Category", occurrence.getType().getCategory());
      fields.put("local-effect|Local effect", occurrence.getType().getLocalEffect());
      fields.put("issue-type-description|Description", occurrence.getType().getDescription());
      fields.put("issue-type-remediation|Remediation", occurrence.getRemediationAdvice());
    }
    fields.forEach((key, value) -> response.addAdditionalFields(GetIssueDetailsResponse.Data.newBuilder()
        .setId(key.split("\\|")[0]).setHumanReadableLabelText(key.split("\\|")[1]).setValue(value)));
    reply(observer, response.build());
  }

  /** One detail per occurrence, with its events; a component's detail is the line that declares it. */
  @Override
  public void getIssueEventInformation(GetIssueEventInformationRequest request,
                                       StreamObserver<GetIssueEventInformationResponse> observer) {
    Issue issue = find(request.getContextId().getValue(), request.getId().getId());
    GetIssueEventInformationResponse.Builder response = GetIssueEventInformationResponse.newBuilder();
    if (issue == null) {
      reply(observer, response.setError(notFound(request.getId())).build());
      return;
    }
    if (issue.hasComponent()) {
      response.setSectionHeader("Declared in");
      for (var occurrence : issue.getComponent().getOccurrencesList()) {
        ContributingIssueDetail.Location location = location(occurrence.getLocation().getPath(),
            occurrence.getLocation().getLineNumber(), null);
        // The manifest's declaration first, then the dependency event, which the core takes as the main event.
        response.addDetails(ContributingIssueDetail.newBuilder().setLocation(location).setDetailsTitle(Analysis.type(issue))
            .addEvents(ContributingIssueDetail.Event.newBuilder().setLocation(location)
                .setEventType(com.solnotix.controller.services.analysis.Event.Type.Event)
                .setDescription(occurrence.getName() + " " + occurrence.getVersion() + " is declared here"))
            .addEvents(ContributingIssueDetail.Event.newBuilder().setLocation(location)
                .setEventType(com.solnotix.controller.services.analysis.Event.Type.DirectDependency)
                .setDescription(occurrence.getName() + " " + occurrence.getVersion() + " is a direct dependency")));
      }
    } else {
      response.setSectionHeader("Occurrences");
      for (var occurrence : issue.getCoverity().getOccurrencesList()) {
        ContributingIssueDetail.Builder detail = ContributingIssueDetail.newBuilder().setDetailsTitle(occurrence.getType().getName());
        occurrence.getType().getExternalLinksList().stream().filter(l -> l.getLinkType().equalsIgnoreCase("CWE")).findFirst()
            .ifPresent(l -> detail.setCwe(Relationship.newBuilder().setDescription(l.getDisplayText()).setLinkUrl(l.getUrl())));
        occurrence.getEventsList().forEach(e -> detail.addEvents(event(e)));
        detail.setLocation(location(occurrence.getFilePath(), occurrence.getLineNumber(),
            occurrence.getEventsCount() == 0 ? null : occurrence.getEvents(0).getLocation()));
        response.addDetails(detail);
      }
    }
    reply(observer, response.build());
  }

  private static ContributingIssueDetail.Event event(com.solnotix.controller.services.analysis.Event e) {
    ContributingIssueDetail.Event.Builder event = ContributingIssueDetail.Event.newBuilder().setDescription(e.getEventDescription())
        .setEventType(e.getEventType()).setLocation(location(e.getFilePath(), e.getLineNumber(), e.getLocation()));
    e.getEventsList().forEach(child -> event.addEvents(event(child)));
    return event.build();
  }

  private static ContributingIssueDetail.Location location(String path, int line,
                                                           com.solnotix.controller.services.analysis.Range range) {
    ContributingIssueDetail.Location.Builder location = ContributingIssueDetail.Location.newBuilder().setPath(path)
        .setLinenumber(line).setPathFound(Files.isRegularFile(Paths.get(path)));
    if (range != null) {
      location.setRange(Range.newBuilder().setStart(range.getStart()).setEnd(range.getEnd()));
    }
    return location.build();
  }

  /** How sources nest on each kind of server; the Diff context lists branches. */
  @Override
  public void getIssueSourceStructure(GetIssueSourceStructureRequest request,
                                      StreamObserver<GetIssueSourceStructureResponse> observer) {
    ServerType server = request.getServerType();
    if (server == ServerType.UnknownServerType) {
      server = switch (request.getScanType().getType()) {
        case Coverity, CoverityCli -> ServerType.CoverityConnect;
        case BlackDuck -> ServerType.BlackDuckHub;
        case Polaris -> ServerType.Polaris;
        default -> ServerType.UnknownServerType;
      };
    }
    String[] levels = request.getContext() == GetIssueSourceStructureRequest.Context.Diff ? new String[] {"Branch"}
        : switch (server) {
          case CoverityConnect -> new String[] {"Project", "Stream"};
          case CoverityOnPolaris, Polaris -> new String[] {"Application", "Project", "Branch"};
          case BlackDuckHub -> new String[] {"Project", "Version"};
          case SoftwareRiskManager -> new String[] {"Project", "Branch"};
          default -> new String[0];
        };
    GetIssueSourceStructureResponse.SourceContainer container = null;
    for (int i = levels.length - 1; i >= 0; i--) {
      var level = GetIssueSourceStructureResponse.SourceContainer.newBuilder().setDisplayName(levels[i]);
      container = (container == null ? level : level.setChild(container)).build();
    }
    GetIssueSourceStructureResponse.Builder response = GetIssueSourceStructureResponse.newBuilder();
    reply(observer, (container == null ? response : response.setContainerStructure(container)).build());
  }

  /** Sources live on servers; with none reached there are none (Sigma and no server) or an error. */
  @Override
  public void getIssueSource(GetIssueSourceRequest request, StreamObserver<GetIssueSourceResponse> observer) {
    GetIssueSourceResponse.Builder response = GetIssueSourceResponse.newBuilder().setPageInfo(PageInfo.getDefaultInstance());
    ScanConfig.ScanType.Type type = request.getScanType().getType();
    if (request.getServerType() != ServerType.UnknownServerType
        || (type != ScanConfig.ScanType.Type.Sigma && type != ScanConfig.ScanType.Type.Unspecified)) {
      response.setError(noServer(request.getServerType()));
    }
    reply(observer, response.build());
  }

  /** The stored filters merged into those that the current results offer; an error for server sources. */
  @Override
  public void getIssueFilters(GetIssueFiltersRequest request, StreamObserver<GetIssueFiltersResponse> observer) {
    GetIssueFiltersResponse.Builder response = GetIssueFiltersResponse.newBuilder();
    if (!request.hasConfigSource()) {
      reply(observer, response.setError(noServer(request.getServerType())).setServerType(request.getServerType()).build());
      return;
    }
    String context = request.getContextId().getValue();
    List<Issue> issues = new ArrayList<>();
    scans(context, request.getConfigSource()).forEach(s -> issues.addAll(s.issues()));
    reply(observer, response.addAllFilters(filters(context, key(request.getConfigSource()), issues)).build());
  }

  @Override
  public void storeIssueFilters(StoreIssueFiltersRequest request, StreamObserver<StoreIssueFiltersResponse> observer) {
    String key = request.hasConfigSource() ? key(request.getConfigSource()) : "server-" + request.getServerType().name();
    StubStore.write(analysis.file(request.getContextId().getValue(), key + ".filters.json"),
        GetIssueFiltersResponse.newBuilder().addAllFilters(request.getFiltersList()).setServerType(request.getServerType()).build());
    reply(observer, StoreIssueFiltersResponse.getDefaultInstance());
  }

  /** The latest manual scan of each scan configuration, newest first. */
  @Override
  public void getScanInfo(ScanInfoRequest request, StreamObserver<ScanInfoResponse> observer) {
    ScanInfoResponse.Builder response = ScanInfoResponse.newBuilder();
    for (Analysis.Scan scan : analysis.scans(request.getContextId().getValue())) {
      FileScanInfo info = scan.info();
      if (info.getScanSource() == FileScanInfo.Source.Manual && !info.getScanConfig().getConfigId().getId().isEmpty()) {
        response.addScanInfo(0, info);
      }
    }
    reply(observer, response.build());
  }

  @Override
  public void storeDiffSource(StoreDiffSourceRequest request, StreamObserver<StoreDiffSourceResponse> observer) {
    StubStore.write(analysis.file(request.getContextId().getValue(), diffKey(request.getConfigSource())),
        GetDiffSourceResponse.newBuilder().setDiffSource(request.getDiffSource()).build());
    reply(observer, StoreDiffSourceResponse.getDefaultInstance());
  }

  @Override
  public void getDiffSource(GetDiffSourceRequest request, StreamObserver<GetDiffSourceResponse> observer) {
    reply(observer, StubStore.read(analysis.file(request.getContextId().getValue(), diffKey(request.getConfigSource())),
        GetDiffSourceResponse.getDefaultInstance()));
  }

  private static String diffKey(ConfigSource source) {
    return "diff-" + source.getScanType().getType().name() + ".json";
  }

  private static String key(ConfigSource source) {
    return "local-" + source.getScanType().getType().name() + "-" + source.getSource().name();
  }

  /**
   * MANUAL: the latest manual scan of the scan type asked for (the protocol names a type, not one
   * historical scan); otherwise every automatic scan.
   */
  private List<Analysis.Scan> scans(String context, ConfigSource source) {
    List<Analysis.Scan> scans = new ArrayList<>();
    for (Analysis.Scan scan : analysis.scans(context)) {
      FileScanInfo info = scan.info();
      if (source.getSource() != FileScanInfo.Source.Manual) {
        if (info.getScanSource() == FileScanInfo.Source.Auto) {
          scans.add(scan);
        }
      } else if (info.getScanSource() == FileScanInfo.Source.Manual
          && (source.getScanType().getType() == ScanConfig.ScanType.Type.Unspecified
          || source.getScanType().getType() == info.getScanConfig().getScanType().getType())) {
        scans.clear();
        scans.add(scan);
      }
    }
    return scans;
  }

  private Issue find(String context, String id) {
    return analysis.issues(context, s -> true).stream().filter(i -> Analysis.id(i).equals(id)).findFirst().orElse(null);
  }

  // ---- filters

  private static final Map<String, Function<Issue, String>> ATTRIBUTES = Map.of(
      "severity", i -> Analysis.severity(i).name(),
      "domain", i -> i.getTool().getToolDomain().name(),
      "type", Analysis::type,
      "status", i -> Analysis.dismissed(i) ? "Dismissed" : "Active");

  /**
   * One named filter: severity, domain, type and status (Active selected at first), valued and
   * counted from the issues, with the selections and texts of the stored filters applied.
   */
  private List<NamedFilter> filters(String context, String key, List<Issue> issues) {
    GetIssueFiltersResponse stored = StubStore.read(analysis.file(context, key + ".filters.json"),
        GetIssueFiltersResponse.getDefaultInstance());
    Map<String, Filter> storedFilters = new LinkedHashMap<>();
    stored.getFiltersList().forEach(n -> n.getFiltersList().forEach(f -> storedFilters.putIfAbsent(f.getId(), f)));
    NamedFilter.Builder named = NamedFilter.newBuilder().setId("default").setDisplayName("Default");
    for (String[] f : new String[][] {{"severity", "Severity"}, {"domain", "Domain"}, {"type", "Type"}, {"status", "Status"}}) {
      Map<String, Integer> counts = new LinkedHashMap<>();
      if (f[0].equals("status")) {
        counts.put("Active", 0);
        counts.put("Dismissed", 0);
      }
      issues.stream().sorted(order(f[0], false)).forEach(i -> counts.merge(ATTRIBUTES.get(f[0]).apply(i), 1, Integer::sum));
      Filter.Builder filter = Filter.newBuilder().setId(f[0]).setDisplayName(f[1])
          .setFilterKind(f[0].equals("status") ? Filter.FilterKind.SingleSelect : Filter.FilterKind.MultiSelect);
      for (Entry<String, Integer> value : counts.entrySet()) {
        SelectionState state = storedFilters.containsKey(f[0])
            ? storedFilters.get(f[0]).getFilterValueList().stream().filter(v -> v.getId().equals(value.getKey()))
            .map(FilterValue::getState).findFirst().orElse(SelectionState.Unselected)
            : value.getKey().equals("Active") ? SelectionState.Selected : SelectionState.Unselected;
        filter.addFilterValue(FilterValue.newBuilder().setId(value.getKey()).setValue(value.getKey())
            .setDisplayValue(value.getKey()).setCount(value.getValue()).setState(state));
      }
      named.addFilters(filter);
    }
    Filter.Builder text = Filter.newBuilder().setId("file").setDisplayName("File path contains").setFilterKind(Filter.FilterKind.Text);
    if (storedFilters.containsKey("file")) {
      text.addAllFilterValue(storedFilters.get("file").getFilterValueList());
    }
    return List.of(named.addFilters(text).build());
  }

  /**
   * A text filter keeps issues whose file path contains one of its values; any other filter with
   * selected values keeps issues whose attribute is one of them.
   */
  private static boolean matches(Issue issue, NamedFilter named) {
    for (Filter filter : named.getFiltersList()) {
      if (filter.getFilterKind() == Filter.FilterKind.Text) {
        List<String> texts = filter.getFilterValueList().stream().map(FilterValue::getValue).filter(v -> !v.isEmpty()).toList();
        if (!texts.isEmpty() && texts.stream().noneMatch(t -> Analysis.file(issue).toLowerCase().contains(t.toLowerCase()))) {
          return false;
        }
      } else if (ATTRIBUTES.containsKey(filter.getId())) {
        List<String> selected = filter.getFilterValueList().stream().filter(v -> v.getState() == SelectionState.Selected)
            .map(FilterValue::getId).toList();
        if (!selected.isEmpty() && !selected.contains(ATTRIBUTES.get(filter.getId()).apply(issue))) {
          return false;
        }
      }
    }
    return true;
  }

  /** Whether the search text (ignoring case) is in the issue's type, file, id or description. */
  static boolean matches(Issue issue, String search) {
    if (search.isEmpty()) {
      return true;
    }
    String description = issue.hasComponent() ? issue.getComponent().getDescription()
        : issue.getCoverity().getOccurrencesList().stream().map(o -> o.getType().getType() + " " + o.getType().getDescription())
        .reduce("", String::concat);
    String text = String.join("\n", Analysis.type(issue), Analysis.file(issue), Analysis.id(issue), description).toLowerCase();
    return text.contains(search.toLowerCase());
  }

  /**
   * By a column id (severity when none or unknown), then by file and line. Severity ascending puts
   * Unknown first, so the default descending order lists Critical first.
   */
  static Comparator<Issue> order(String field, boolean ascending) {
    Comparator<Issue> primary = switch (field) {
      case "type" -> Comparator.comparing(Analysis::type, String.CASE_INSENSITIVE_ORDER);
      case "location" -> Comparator.comparing(Analysis::file);
      case "domain" -> Comparator.comparing(i -> i.getTool().getToolDomain().getNumber());
      case "firstdetected" -> Comparator.comparing(i -> Timestamps.toMillis(i.getFirstDetected()));
      case "dismissedon" -> Comparator.comparing(i -> Timestamps.toMillis(i.getDismissedOn()));
      case "cid" -> Comparator.comparing(Analysis::id);
      default -> Comparator.comparing(i -> Analysis.severity(i).getNumber());
    };
    return (ascending ? primary : primary.reversed()).thenComparing(Analysis::file).thenComparingInt(Analysis::line);
  }

  private static Error noServer(ServerType server) {
    return Error.newBuilder().setCode(503).setMessage("The stand-in controller reaches no analysis server"
        + (server == ServerType.UnknownServerType ? "" : " (" + server.name() + ")")).build();
  }

  private static Error notFound(IssueId id) {
    return Error.newBuilder().setCode(404).setMessage("No issue with id '" + id.getId() + "' in the local results").build();
  }
}
