package com.solnotix.stub.controller;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.ReferenceInfo;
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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import vendor.com.google.protobuf.Timestamp;
import vendor.com.google.protobuf.util.Timestamps;
import vendor.io.grpc.stub.StreamObserver;

import static com.solnotix.stub.controller.StubStore.reply;

/**
 * Stands in for the controller's v1 issues service over the local scans of the {@link Analysis}
 * store and the branches of its {@link ServerStore}: the paged, sorted and filtered issue list (AUTO:
 * none; MANUAL: the latest scan of the type asked for; a server source: the branch it names, once
 * signed in), issue details and events, the issue filters (local ones per scan type and source, server
 * ones per server type) and diff sources kept under the working dir, the historical scans, and the
 * server's sources, paged.
 * NEW and FIXED compare the local results with the stored reference branch by issue id (see
 * {@link AnalysisEngine}): NEW lists the local issues that the branch lacks; FIXED the branch's
 * issues, in the file or folder that the local scan covered, that the local results lack.
 */
public class IssuesService extends IssuesServiceGrpc.IssuesServiceImplBase {
  private static final int PAGE = 50;
  private final StubState state;
  private final Analysis analysis;
  private final Map<String, Integer> cursors = new ConcurrentHashMap<>();

  private record Selection(List<Issue> issues, Timestamp date, String filterKey, Error error) {
    Selection(Error error) {
      this(List.of(), Timestamp.getDefaultInstance(), "", error);
    }
  }

  public IssuesService(StubState state) {
    this.state = state;
    this.analysis = state.getAnalysis();
  }

  @Override
  public void getIssuesList(GetIssuesListRequest request, StreamObserver<GetIssuesListResponse> observer) {
    GetIssuesListResponse.Builder response = GetIssuesListResponse.newBuilder();
    String context = request.getContextId().getValue();
    Selection selection = select(context, request.getSource(), request.getConfigSource(), request.getDiffValue());
    if (selection.error() != null) {
      reply(observer, response.setError(selection.error()).build());
      return;
    }
    List<Issue> issues = new ArrayList<>(selection.issues());
    issues.removeIf(i -> !matches(i, request.getSearchValue()) || !matches(i, request.getFilter()));
    issues.sort(order(request.getSortControl().getSortField(),
        request.getSortControl().getSortDirection() == SortControl.SortOrder.Ascending));
    PageInfo.Builder page = PageInfo.newBuilder();
    for (Issue issue : page(context + "|" + request.getSource() + "|" + request.getConfigSource() + "|" + request.getDiffValue(),
        request.getPage(), issues, page)) {
      response.addItems(IssueListItem.newBuilder().setId(Analysis.id(issue)).setExternalId(Analysis.id(issue)).setSeverity(Analysis.severity(issue).name())
          .setDomain(issue.getTool().getToolDomain().name()).setType(Analysis.type(issue)).setFilePath(Analysis.file(issue))
          .setLineNumber(Analysis.line(issue)).setFirstDetected(issue.getFirstDetected())
          .setLastDetected(issue.getLastDetected()).setDismissedOn(issue.getDismissedOn()));
    }
    for (String[] column : new String[][] {{"severity", "Severity"}, {"type", "Type"}, {"location", "Location"},
        {"domain", "Domain"}, {"firstdetected", "First Detected"}, {"cid", "ID"}}) {
      response.addColumns(ColumnInfo.newBuilder().setId(column[0]).setName(column[1]).setSupportsSorting(true));
    }
    reply(observer, response.setPageInfo(page).setScanDate(selection.date()).build());
  }

  @Override
  public void getIssueDetails(GetIssueDetailsRequest request, StreamObserver<GetIssueDetailsResponse> observer) {
    Issue issue = find(request.getContextId().getValue(), request.getSource(), request.getConfigSource(), request.getDiffValue(), request.getId().getId());
    GetIssueDetailsResponse.Builder response = GetIssueDetailsResponse.newBuilder();
    if (issue == null) {
      reply(observer, response.setError(notFound(request.getId())).build());
      return;
    }
    response.setId(IssueId.newBuilder().setExternalId(Analysis.id(issue))).setSeverity(Analysis.severity(issue))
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

  @Override
  public void getIssueEventInformation(GetIssueEventInformationRequest request,
                                       StreamObserver<GetIssueEventInformationResponse> observer) {
    Issue issue = find(request.getContextId().getValue(), request.getSource(), request.getConfigSource(), request.getDiffValue(), request.getId().getId());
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
        // The declaration, then the dependency event, which the core takes as the main event.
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
        var cwe = occurrence.getType().getExternalLinks(0);
        detail.setCwe(Relationship.newBuilder().setDescription(cwe.getDisplayText()).setLinkUrl(cwe.getUrl()));
        occurrence.getEventsList().forEach(e -> detail.addEvents(event(e)));
        detail.setLocation(location(occurrence.getFilePath(), occurrence.getLineNumber(), occurrence.getEvents(0).getLocation()));
        response.addDetails(detail);
      }
    }
    reply(observer, response.build());
  }

  private static ContributingIssueDetail.Event event(com.solnotix.controller.services.analysis.Event e) {
    return ContributingIssueDetail.Event.newBuilder().setDescription(e.getEventDescription())
        .setEventType(e.getEventType()).setLocation(location(e.getFilePath(), e.getLineNumber(), e.getLocation())).build();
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

  @Override
  public void getIssueSourceStructure(GetIssueSourceStructureRequest request,
                                      StreamObserver<GetIssueSourceStructureResponse> observer) {
    String[] levels = levels(request.getServerType());
    GetIssueSourceStructureResponse.SourceContainer container = null;
    for (int i = levels.length - 1; i >= 0; i--) {
      var level = GetIssueSourceStructureResponse.SourceContainer.newBuilder().setDisplayName(levels[i]);
      container = (container == null ? level : level.setChild(container)).build();
    }
    GetIssueSourceStructureResponse.Builder response = GetIssueSourceStructureResponse.newBuilder();
    reply(observer, (container == null ? response : response.setContainerStructure(container)).build());
  }

  /** The sources one level below the one searched for (or the first level), once signed in. */
  @Override
  public void getIssueSource(GetIssueSourceRequest request, StreamObserver<GetIssueSourceResponse> observer) {
    GetIssueSourceResponse.Builder response = GetIssueSourceResponse.newBuilder();
    ServerType server = request.getServerType();
    List<String> path = ServerStore.path(request.getFilter().getSearch());
    Error problem = ServerStore.notSignedIn(state, server);
    if (problem != null) {
      reply(observer, response.setError(problem).build());
      return;
    }
    PageInfo.Builder page = PageInfo.newBuilder();
    for (String name : page(request.getContextId().getValue() + "|" + server + "|" + path, request.getPageControl(),
        analysis.servers.names(levels(server).length, path), page)) {
      response.addSource(ReferenceInfo.newBuilder().setId(name).setName(name).setDisplayName(name));
    }
    reply(observer, response.setPageInfo(page).build());
  }

  @Override
  public void getIssueFilters(GetIssueFiltersRequest request, StreamObserver<GetIssueFiltersResponse> observer) {
    GetIssueFiltersResponse.Builder response = GetIssueFiltersResponse.newBuilder();
    String context = request.getContextId().getValue();
    Selection selection = select(context, request.hasConfigSource() ? IssueSource.getDefaultInstance()
            : IssueSource.newBuilder().setServerType(request.getServerType()).setReference(request.getSource()).build(),
        request.getConfigSource(), IssueDiffValue.ALL);
    reply(observer, (selection.error() != null ? response.setError(selection.error())
        : response.addAllFilters(filters(context, selection.filterKey(), selection.issues()))).build());
  }

  @Override
  public void storeIssueFilters(StoreIssueFiltersRequest request, StreamObserver<StoreIssueFiltersResponse> observer) {
    String key = request.hasConfigSource() ? key(request.getConfigSource()) : serverKey(request.getServerType());
    StubStore.write(analysis.file(request.getContextId().getValue(), key + ".filters.json"),
        GetIssueFiltersResponse.newBuilder().addAllFilters(request.getFiltersList()).build());
    reply(observer, StoreIssueFiltersResponse.getDefaultInstance());
  }

  @Override
  public void getScanInfo(ScanInfoRequest request, StreamObserver<ScanInfoResponse> observer) {
    ScanInfoResponse.Builder response = ScanInfoResponse.newBuilder();
    for (Analysis.Scan scan : analysis.scans(request.getContextId().getValue())) {
      FileScanInfo info = scan.info();
      if (!info.getScanConfig().getConfigId().getId().isEmpty()) {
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

  private static String serverKey(ServerType server) {
    return "server-" + server.name();
  }

  private static String[] levels(ServerType server) {
    return switch (server) {
      case CoverityConnect -> new String[] {"Project", "Stream"};
      case CoverityOnPolaris, Polaris -> new String[] {"Application", "Project", "Branch"};
      case BlackDuckHub -> new String[] {"Project", "Version"};
      case SoftwareRiskManager -> new String[] {"Project", "Branch"};
      default -> new String[0];
    };
  }

  /** The first page, or the one after the last one given under this key. */
  private <T> List<T> page(String key, PageControl control, List<T> all, PageInfo.Builder info) {
    int from = control.getSelection() == PageControl.Selection.Reset ? 0 : cursors.getOrDefault(key, 0);
    int to = Math.min(all.size(), from + PAGE);
    cursors.put(key, Math.max(from, to));
    info.setHasNextPage(to < all.size()).setTotalIssues(all.size());
    return all.subList(Math.min(from, to), to);
  }

  /**
   * A server source: the branch it names (its last level; the project is the one above); else the
   * local results, or their NEW or FIXED issues against the stored reference branch.
   */
  private Selection select(String context, IssueSource source, ConfigSource config, IssueDiffValue diff) {
    if (source.getServerType() != ServerType.UnknownServerType) {
      return branch(source);
    }
    Analysis.Scan scan = scan(context, config);
    List<Issue> issues = scan == null ? List.of() : scan.issues();
    Timestamp date = scan == null ? Timestamp.getDefaultInstance() : scan.info().getAnalysisTime();
    if (diff != IssueDiffValue.ALL) {
      GetDiffSourceResponse stored = StubStore.read(analysis.file(context, diffKey(config)), GetDiffSourceResponse.getDefaultInstance());
      Selection branch = stored.hasDiffSource() ? branch(stored.getDiffSource())
          : new Selection(Error.newBuilder().setCode(404).setMessage("No reference branch is set to compare with").build());
      if (branch.error() != null) {
        return branch;
      }
      Set<String> local = issues.stream().map(Analysis::id).collect(Collectors.toSet());
      Set<String> remote = branch.issues().stream().map(Analysis::id).collect(Collectors.toSet());
      return new Selection(diff == IssueDiffValue.New ? issues.stream().filter(i -> !remote.contains(Analysis.id(i))).toList()
          : branch.issues().stream().filter(i -> !local.contains(Analysis.id(i))
          && scan != null && Paths.get(Analysis.file(i)).startsWith(scan.info().getFilePath())).toList(), date, key(config), null);
    }
    return new Selection(issues, date, key(config), null);
  }

  private Selection branch(IssueSource source) {
    ServerType server = source.getServerType();
    Error problem = ServerStore.notSignedIn(state, server);
    List<String> path = ServerStore.path(source.getReference());
    Analysis.Scan branch = problem != null || path.size() != levels(server).length ? null
        : analysis.servers.branch(path.get(path.size() - 2), path.get(path.size() - 1));
    if (branch == null) {
      return new Selection(problem != null ? problem : Error.newBuilder().setCode(404)
          .setMessage("The " + server.name() + " server holds no " + String.join(" > ", path)).build());
    }
    return new Selection(branch.issues(), branch.info().getAnalysisTime(), serverKey(server), null);
  }

  /** MANUAL: the latest scan of the type asked for (the protocol names no historical scan); AUTO: none. */
  private Analysis.Scan scan(String context, ConfigSource source) {
    Analysis.Scan latest = null;
    for (Analysis.Scan scan : analysis.scans(context)) {
      if (source.getSource() == FileScanInfo.Source.Manual
          && source.getScanType().getType() == scan.info().getScanConfig().getScanType().getType()) {
        latest = scan;
      }
    }
    return latest;
  }

  /** Among local results without a diff, any stored scan's issue. */
  private Issue find(String context, IssueSource source, ConfigSource config, IssueDiffValue diff, String id) {
    List<Issue> issues = source.getServerType() == ServerType.UnknownServerType && diff == IssueDiffValue.ALL
        ? analysis.issues(context) : select(context, source, config, diff).issues();
    return issues.stream().filter(i -> Analysis.id(i).equals(id)).findFirst().orElse(null);
  }

  private static final Map<String, Function<Issue, String>> ATTRIBUTES = Map.of(
      "severity", i -> Analysis.severity(i).name(),
      "domain", i -> i.getTool().getToolDomain().name(),
      "type", Analysis::type,
      "status", i -> Analysis.dismissed(i) ? "Dismissed" : "Active");

  /**
   * One named filter: severity, domain, type and status (Active selected at first), counted from the
   * issues, with the stored filters' selections and texts.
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

  private static boolean matches(Issue issue, NamedFilter named) {
    for (Filter filter : named.getFiltersList()) {
      if (filter.getFilterKind() == Filter.FilterKind.Text) {
        List<String> texts = filter.getFilterValueList().stream().map(FilterValue::getValue).filter(v -> !v.isEmpty()).toList();
        if (!texts.isEmpty() && texts.stream().noneMatch(t -> Analysis.file(issue).toLowerCase().contains(t.toLowerCase()))) {
          return false;
        }
      } else {
        List<String> selected = filter.getFilterValueList().stream().filter(v -> v.getState() == SelectionState.Selected)
            .map(FilterValue::getId).toList();
        if (!selected.isEmpty() && !selected.contains(ATTRIBUTES.get(filter.getId()).apply(issue))) {
          return false;
        }
      }
    }
    return true;
  }

  static boolean matches(Issue issue, String search) {
    if (search.isEmpty()) {
      return true;
    }
    String description = issue.hasComponent() ? issue.getComponent().getDescription()
        : issue.getCoverity().getOccurrences(0).getType().getType() + " " + issue.getCoverity().getOccurrences(0).getType().getDescription();
    String text = String.join("\n", Analysis.type(issue), Analysis.file(issue), Analysis.id(issue), description).toLowerCase();
    return text.contains(search.toLowerCase());
  }

  /** By a column id (else severity: descending lists Critical first), then by file and line. */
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

  private static Error notFound(IssueId id) {
    return Error.newBuilder().setCode(404).setMessage("No issue with id '" + id.getId() + "' in the results asked for").build();
  }
}
