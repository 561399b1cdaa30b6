/*
 * Adapts a controller issue list item to the shared issue model. The superclass receives id,
 * severity, domain, dates and tab, while type, file path, line number and external id are read
 * from the kept item on each call. The configured source and config source are stored beside it.
 * Details stay null until setDetails is called, and hasDetails tells whether that has happened.
 */
package com.solnotix.core.models.issues;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.v1.services.issues.ConfigSource;
import com.solnotix.controller.v1.services.issues.IssueListItem;
import com.solnotix.core.issues.models.RemoteIssueDetails;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.DomainUtils;
import com.solnotix.core.utils.IssueUtils;

/**
 * An issue row of the Team View or Local View, built from a list item of the controller. Its
 * occurrences and events come later, with the details loaded on selection.
 */
public class RemoteIssue extends AbstractIssue {
    private final IssueListItem item;
    private final ConfiguredSource configuredSource;
    private final ConfigSource configSource;
    /**
     * The only mutable field; it is null until set and may be set again to replace earlier
     * details.
     */
    private RemoteIssueDetails details;

    /**
     * Severity and domain arrive as text; unknown values give Severity.Unknown and Domain.OTHER.
     * List items carry no scan source, so getSource returns null.
     */
    public RemoteIssue(IssueListItem item, ConfiguredSource configuredSource, SolnoTixIssuesTab tab, ConfigSource configSource) {
        // The domain string is parsed twice, once for the display text and once for the value;
        // both parse the same input, so they agree.
        super(item.getId(),
                ConversionUtils.stringToSeverity(item.getSeverity()),
                DomainUtils.toDisplayText(Domain.fromString(item.getDomain())),
                Domain.fromString(item.getDomain()),
                null,
                item.getFirstDetected(),
                item.getLastDetected(),
                item.getDismissedOn(),
                tab);
        this.item = item;
        this.configuredSource = configuredSource;
        this.configSource = configSource;
    }

    public boolean hasDetails() {
        return details != null;
    }

    public RemoteIssueDetails getDetails() {
        return details;
    }

    public void setDetails(RemoteIssueDetails details) {
        this.details = details;
    }

    public ConfiguredSource getConfiguredSource() {
        return configuredSource;
    }

    public ConfigSource getConfigSource() {
        return configSource;
    }

    public String getExternalId() {
        return item.getExternalId();
    }

    @Override
    public String getTypeDisplayText() {
        return item.getType();
    }

    @Override
    public String getMainEventOrFirstOccurrenceFilePath() {
        return item.getFilePath();
    }

    @Override
    public String getLocationDisplayText() {
        // Built by IssueUtils from the same path and line that getIssueFilePathWithLineNo joins.
        return IssueUtils.getLocationDisplayText(item.getFilePath(), item.getLineNumber());
    }

    @Override
    public String getIssueFilePathWithLineNo() {
        return item.getFilePath() + ":" + item.getLineNumber();
    }
}
