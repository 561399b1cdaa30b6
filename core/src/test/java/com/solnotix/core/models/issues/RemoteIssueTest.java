/*
 * Builds a team-view RemoteIssue from an IssueListItem through IssueFactory, and checks how the
 * item's severity and domain text become the issue's impact and Domain.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteIssueTest {
    /**
     * Severity and domain are given as lower-case text.
     */
    private static final IssueListItem ITEM = IssueListItem.newBuilder()
            .setId("7").setExternalId("CID-7").setSeverity("high").setDomain("sast").setType("Null dereference")
            .setFilePath("src/A.java").setLineNumber(12).build();

    private static RemoteIssue create(IssueListItem item) {
        // Every argument except the item is a default instance or the TEAM_VIEW tab.
        return IssueFactory.create(item, ConfiguredSource.getDefaultInstance(), SolnoTixIssuesTab.TEAM_VIEW, ConfigSource.getDefaultInstance());
    }

    @Test
    void listItemTextGivesSeverityAndDomain() {
        RemoteIssue issue = create(ITEM);
        assertEquals("High", issue.getImpact());
        assertEquals(Domain.SAST, issue.getDomain());
        // An unrecognised severity gives Unknown, and an empty domain gives OTHER.
        RemoteIssue unknown = create(ITEM.toBuilder().setSeverity("severe").setDomain("").build());
        assertEquals("Unknown", unknown.getImpact());
        assertEquals(Domain.OTHER, unknown.getDomain());
    }
}
