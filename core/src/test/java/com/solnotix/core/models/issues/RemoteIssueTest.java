package com.solnotix.core.models.issues;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.ContributingIssueDetail;
import com.solnotix.controller.v1.services.issues.GetIssueDetailsResponse;
import com.solnotix.controller.v1.services.issues.GetIssueEventInformationResponse;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.issues.factories.RemoteDetailsFactory;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.utils.IssueUtils;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteIssueTest {
    private static final IssueListItem ITEM = IssueListItem.newBuilder()
            .setId("7").setExternalId("CID-7").setSeverity("high").setDomain("sast").setType("Null dereference")
            .setFilePath("src/A.java").setLineNumber(12).build();

    private static RemoteIssue create(IssueListItem item) {
        return IssueFactory.create(item, ConfiguredSource.getDefaultInstance(), SolnoTixIssuesTab.TEAM_VIEW, ConfigSource.getDefaultInstance());
    }

    private static ContributingIssueDetail occurrence(String path, int line) {
        ContributingIssueDetail.Location location = ContributingIssueDetail.Location.newBuilder().setPath(path).setLinenumber(line).build();
        return ContributingIssueDetail.newBuilder().setLocation(location)
                .addEvents(ContributingIssueDetail.Event.newBuilder().setEventType(Event.Type.MainEvent).setLocation(location))
                .build();
    }

    @Test
    void listItemTextGivesSeverityAndDomain() {
        RemoteIssue issue = create(ITEM);
        assertEquals("High", issue.getImpact());
        assertEquals(Domain.SAST, issue.getDomain());
        assertEquals("CID-7", issue.getExternalId());
        assertFalse(issue.isDismissed());
        assertFalse(issue.hasDetails());
        RemoteIssue unknown = create(ITEM.toBuilder().setSeverity("severe").setDomain("").build());
        assertEquals("Unknown", unknown.getImpact());
        assertEquals(Domain.OTHER, unknown.getDomain());
    }

    @Test
    void wrappersOfOneIssueShareTheSelectionKeptInItsDetails() {
        RemoteIssue issue = create(ITEM);
        GetIssueEventInformationResponse events = GetIssueEventInformationResponse.newBuilder()
                .addDetails(occurrence("src/A.java", 12)).addDetails(occurrence("src/B.java", 40)).build();
        issue.setDetails(RemoteDetailsFactory.convert(GetIssueDetailsResponse.getDefaultInstance(), events, issue));

        SASTIssue parent = issue.getDetails().getOccurrences().get(0).getParentIssue();
        assertInstanceOf(RemoteSASTIssueWrapper.class, parent);
        assertEquals(0, parent.getSelectedOccurrenceIndex());

        IssueUtils.getAsSastIssue(issue).setSelectedOccurrence(1);

        assertEquals(1, parent.getSelectedOccurrenceIndex());
        assertEquals(0, parent.getPreviouslySelectedOccurrenceIndex());
        assertEquals(40, parent.getIssueLineNumber());
        assertEquals("src/B.java", parent.getMainEvent().getFilePath());
        assertTrue(parent.getEventsList().get(0).isMainEvent());
    }
}
