package com.solnotix.core.models.issues;

import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.models.view.Model;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;

import org.jetbrains.annotations.NotNull;

/**
 * Distinct from the controller-level Issue, which is why its Source type is written fully
 * qualified below.
 */
public interface Issue extends Model {
    /**
     * MultiLineEvent equality and hashing call equals and hashCode on this id.
     */
    @NotNull
    String getIssueId();

    /**
     * Reflect whether this issue was dismissed or fixed.
     *
     * @return true if dismissed
     */
    boolean isDismissed();

    String getTypeDisplayText();

    SolnoTixIssuesTab getTab();

    /**
     * Gets the main event's or first occurrences file path.
     */
    String getMainEventOrFirstOccurrenceFilePath();

    LocalDateTime getFirstDetected();

    LocalDateTime getLastDetected();

    com.solnotix.controller.services.analysis.Issue.Source getSource();

    LocalDateTime getDismissedOn();

    /**
     * Separate from Object.equals; callers choose which comparison they need.
     */
    boolean areEqual(final Issue other);

    /***
     * Gets the issue's user visible display location text.
     * Optionally returns null.
     */
    String getLocationDisplayText();

    String getImpact();

    String getIssueFilePathWithLineNo();

    Instant getDismissedOnInstant();

    Instant getFirstDetectedInstant();

    Duration getCurrentFirstDetectedTimeDelta();

    Duration getCurrentDismissedOnTimeDelta();

    String getDomainName();

    Domain getDomain();
}
