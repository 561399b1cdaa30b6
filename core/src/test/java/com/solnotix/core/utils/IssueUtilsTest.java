/*
 * Checks three IssueUtils helpers: the set of files an issue's events touch, turning an issue into
 * a code analysis issue, and shortening a location for display. Issues are built from controller
 * protobuf messages through IssueFactory, and remote() builds a RemoteIssue from a bare list item.
 */
package com.solnotix.core.utils;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.services.analysis.Occurrence;
import com.solnotix.controller.v1.services.analysis.Issue;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.issues.RemoteSASTIssueWrapper;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;

import java.io.File;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An issue's marker files, which issues stand as code analysis issues, and how a location is shortened.
 */
class IssueUtilsTest {

    /**
     * A Coverity tool in the SAST domain. The builder is passed to setTool, which builds it into
     * each issue.
     */
    private static final LicensedToolsConfig.Builder SAST = LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Coverity)
        .setToolDomain(LicensedToolsConfig.ToolDomainType.SAST);

    @Test
    void eventFilesAreThoseOfTheEventsOnceEachAndNoneForOtherIssues() {
        // Three events across two files, with A used twice, so the result must drop the duplicate
        // and give {A, B}.
        Occurrence.Builder occurrence = Occurrence.newBuilder().setFilePath("/src/A.java").setLineNumber(3)
            .addEvents(event("/src/A.java", 3)).addEvents(event("/src/B.java", 8)).addEvents(event("/src/A.java", 5));
        Issue sast = Issue.newBuilder().setTool(SAST).setCoverity(Issue.Coverity.newBuilder().setIssueId("1").addOccurrences(occurrence)).build();
        assertEquals(Set.of("/src/A.java", "/src/B.java"), IssueUtils.getEventFilePathsFromIssue(IssueFactory.create(sast)));
        // A remote issue, a Blackduck issue in the SCA domain and null all give an empty set
        // rather than an exception.
        assertEquals(Set.of(), IssueUtils.getEventFilePathsFromIssue(remote()));
        assertEquals(Set.of(), IssueUtils.getEventFilePathsFromIssue(IssueFactory.create(Issue.newBuilder().setTool(LicensedToolsConfig.newBuilder()
            .setType(LicensedToolsConfig.Type.Blackduck).setToolDomain(LicensedToolsConfig.ToolDomainType.SCA)).build())));
        assertEquals(Set.of(), IssueUtils.getEventFilePathsFromIssue(null));
    }

    @Test
    void aRemoteIssueStandsAsACodeIssueEvenWithoutDetailsAndOtherIssuesDoNot() {
        RemoteIssue remote = remote();
        // Wrapping a remote issue gives a RemoteSASTIssueWrapper with no occurrences.
        RemoteSASTIssueWrapper wrapped = assertInstanceOf(RemoteSASTIssueWrapper.class, IssueUtils.getAsSastIssue(remote));
        assertEquals(0, wrapped.getOccurrences().size());
        // Null is refused with UnsupportedOperationException, unlike the empty set the file-path
        // helper returns for null.
        assertThrows(UnsupportedOperationException.class, () -> IssueUtils.getAsSastIssue(null));
    }

    @Test
    void aLocationKeepsTheFileNameAndAPositiveLine() {
        // The path is built with File.separator so the expected text holds on every platform.
        String path = File.separator + "src" + File.separator + "Foo.java";
        // Only the file name is kept, behind ... and the separator. A line of 12 adds :12, while a
        // line of 0 or no line adds nothing.
        assertEquals("..." + File.separator + "Foo.java:12", IssueUtils.getLocationDisplayText(path, 12));
        assertEquals("..." + File.separator + "Foo.java", IssueUtils.getLocationDisplayText(path, 0));
        assertEquals("..." + File.separator + "Foo.java", IssueUtils.getLocationDisplayText(path));
        // A name with no separator comes back unchanged, and in this case without the line as
        // well.
        assertEquals("Foo.java", IssueUtils.getLocationDisplayText("Foo.java", 12));
    }

    private static Event event(String file, int line) {
        return Event.newBuilder().setFilePath(file).setLineNumber(line).build();
    }

    private static RemoteIssue remote() {
        return new RemoteIssue(IssueListItem.newBuilder().setId("r").setFilePath("/src/C.java").setLineNumber(4).build(),
            ConfiguredSource.getDefaultInstance(), SolnoTixIssuesTab.LOCAL_VIEW, ConfigSource.getDefaultInstance());
    }
}
