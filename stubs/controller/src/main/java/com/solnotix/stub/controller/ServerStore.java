package com.solnotix.stub.controller;

import com.solnotix.controller.ReferenceInfo;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.analysis.FileScanInfo;
import com.solnotix.controller.services.tool.Error;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Stands in for the analysis servers (Polaris, Coverity on Polaris, Coverity Connect, Software Risk
 * Manager, Black Duck): one store, shown by every server type signed in to, of what Polaris scans
 * upload. A finished Polaris scan of the whole folder uploads its results as project = the folder's
 * name, branch {@value #BRANCH}, replacing the last upload of that name. A Polaris scan of the active
 * file uploads nothing, so its NEW and FIXED issues (see {@link IssuesService}) show what changed
 * there since. Uploads are kept under {@code <working-dir>/server}, an info and an issues file each.
 *
 * Sources nest as getIssueSourceStructure declares: the last level holds the project's one branch
 * (stream, version), the one above it the projects, and each level above one item per project, named
 * as it (on Polaris each project is in an application of its own name). Ids are the names.
 */
final class ServerStore {
  static final String BRANCH = "main";
  private final Path dir;

  ServerStore(StubState state) {
    this.dir = state.file("server");
  }

  /** A reference to the last of these names, each the parent of the next. */
  static RemoteReference reference(String... names) {
    RemoteReference.Builder reference = null;
    for (String name : names) {
      RemoteReference.Builder child = RemoteReference.newBuilder()
          .setInfo(ReferenceInfo.newBuilder().setId(name).setName(name).setDisplayName(name));
      reference = reference == null ? child : child.setParent(reference);
    }
    return reference.build();
  }

  /** The ids of a reference and its parents, outermost first. */
  static List<String> path(RemoteReference reference) {
    List<String> path = new ArrayList<>();
    for (RemoteReference r = reference; !r.getInfo().getId().isEmpty(); r = r.getParent()) {
      path.add(0, r.getInfo().getId());
    }
    return path;
  }

  static Error notSignedIn(StubState state, ServerType server) {
    return server == ServerType.UnknownServerType || ConfigurationService.activeServer(state, server).isPresent() ? null
        : Error.newBuilder().setCode(401).setMessage("Not signed in to a " + server.name() + " server").build();
  }

  synchronized void upload(String project, Analysis.Scan scan) {
    scan.save(dir, AnalysisEngine.digest(project));
  }

  synchronized Analysis.Scan branch(String project, String branch) {
    Path info = dir.resolve(AnalysisEngine.digest(project) + ".info.json");
    if (!branch.equals(BRANCH) || !Files.exists(info)) {
      return null;
    }
    return Analysis.Scan.load(info);
  }

  /** The sorted names below the path (outermost first) on a server whose sources nest this deep. */
  synchronized List<String> names(int levels, List<String> path) {
    if (path.size() >= levels) {
      return List.of();
    } else if (path.size() == levels - 1) {
      return branch(path.get(path.size() - 1), BRANCH) == null ? List.of() : List.of(BRANCH);
    }
    List<String> projects = new ArrayList<>();
    if (Files.isDirectory(dir)) {
      try (Stream<Path> files = Files.list(dir)) {
        files.filter(f -> f.toString().endsWith(".info.json")).forEach(f -> projects.add(
            StubStore.read(f, FileScanInfo.getDefaultInstance()).getScanConfig().getIssueSource().getReference().getInfo().getId()));
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    projects.removeIf(p -> !path.isEmpty() && !p.equals(path.get(path.size() - 1)));
    projects.sort(null);
    return projects;
  }
}
