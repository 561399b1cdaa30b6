/*
 * Holds one presenter for each of the four Issues tabs and maps a tab to its presenter. When given
 * a null tab it falls back to the active tab from IssueTabService. Presenters are stored by the
 * setters and stay null until set, so lookups can return null. loadLastManualScanState reloads the
 * last completed manual scan for a domain through ScansCoordinator. From its result it tells
 * IssueCoordinator whether manual-mode issue reload is allowed for that domain's tab, and it hides
 * the tab's issues table when the scan did not succeed in manual mode.
 */
package com.solnotix.core.services.impl;

import com.solnotix.core.issues.presenters.TeamViewPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewPresenter;
import com.solnotix.core.models.issues.Domain;
import com.solnotix.core.models.scan.ScanMode;
import com.solnotix.core.models.tabs.SolnoTixIssuesTab;
import com.solnotix.core.scan.IssueCoordinator;
import com.solnotix.core.scan.IssueTabService;
import com.solnotix.core.scan.ScansCoordinator;
import com.solnotix.core.scan.view.AbstractIssuesScanViewPresenter;
import com.solnotix.core.scan.view.AbstractIssuesViewPresenter;
import com.solnotix.core.scan.view.SASTIssuesViewPresenter;
import com.solnotix.core.scan.view.SCAIssuesViewPresenter;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.view.IssuesPresenterProvider;
import com.solnotix.core.services.view.IssuesViewStateService;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.text.MessageFormat;

import org.jetbrains.annotations.NotNull;

public class IssuesPresenterProviderImpl extends ProviderBase implements IssuesPresenterProvider {
    private static final CSLogger logger = Logger.getLogger(IssuesPresenterProviderImpl.class);

    /**
     * The current SAST/SCA/Team View/Local View presenters.
     */
    private SASTIssuesViewPresenter sastIssuesPresenter = null;
    private SCAIssuesViewPresenter scaIssuesPresenter = null;
    private TeamViewPresenter teamViewPresenter = null;
    private LocalViewPresenter localViewPresenter = null;

    public IssuesPresenterProviderImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public ListenableFuture<Void> loadLastManualScanState(Domain domain) {
        // The returned future completes only after the chained step has stored the reload state,
        // and that step runs once the reload future completes.
        return Fluent.begin(getServiceProvider().getService(ScansCoordinator.class).reloadLastCompletedManualScanInfoAsync(domain))
                .thenAsync(fileScanInfo -> {
                    // Starts as ALLOW, which is also the outcome when fileScanInfo is null, that
                    // is, when there is no completed manual scan info.
                    IssueCoordinator.IssueReloadState issueReload = IssueCoordinator.IssueReloadState.ALLOW;

                    // A last manual scan that did not succeed denies the issue reload.
                    if (fileScanInfo != null) {
                        com.solnotix.controller.services.analysis.FileScanInfo.Result lastResult = fileScanInfo.getLastResult();

                        // Any result other than Succeeded denies reload, including Cancelled; for
                        // example, a Cancelled last scan gives DENY_LAST_SCAN_ERRORED.
                        if (lastResult != com.solnotix.controller.services.analysis.FileScanInfo.Result.Succeeded) {
                            issueReload = IssueCoordinator.IssueReloadState.DENY_LAST_SCAN_ERRORED;

                            // The table is hidden only while the domain's tab is in MANUAL scan
                            // mode; in any other mode only the reload flag changes.
                            ScanMode scanMode = getServiceProvider().getService(IssuesViewStateService.class).getScanMode(ConversionUtils.domainToTab(domain));

                            if (scanMode == ScanMode.MANUAL) {
                                // Hide the issues table of the errored manual scan.
                                AbstractIssuesScanViewPresenter<?> currentScanPresenter = (AbstractIssuesScanViewPresenter<?>) getIssuesViewPresenterForTab(ConversionUtils.domainToTab(domain));

                                if (currentScanPresenter != null) {
                                    // Passes whether the result differs from Cancelled: a
                                    // Cancelled scan passes false, and any other non-success
                                    // result passes true.
                                    currentScanPresenter.hideIssuesTableForErroredScanAsync(lastResult != com.solnotix.controller.services.analysis.FileScanInfo.Result.Cancelled);
                                }
                            }
                        }
                    }

                    logger.info(MessageFormat.format("Allow manual scan issue reload for domain {0}? {1}.", domain, issueReload));

                    IssueCoordinator issueCoordinator = getServiceProvider().getService(IssueCoordinator.class);
                    // Stored per tab, so the decision for one domain does not change another
                    // domain's tab.
                    issueCoordinator.setAllowManualModeIssueReload(issueReload, ConversionUtils.domainToTab(domain));

                    // No further async work is needed; the step's result is an already-completed
                    // void future.
                    return Futures.immediateVoidFuture();
                })
                .toFuture();
    }

    /**
     * Overwrites any earlier presenter; passing null clears it, after which CODE_ANALYSIS lookups
     * return null.
     */
    @Override
    public void setSastIssuesViewPresenter(SASTIssuesViewPresenter sastIssuesPresenter) {
        this.sastIssuesPresenter = sastIssuesPresenter;
    }

    @Override
    public void setScaIssuesViewPresenter(SCAIssuesViewPresenter scaIssuesPresenter) {
        this.scaIssuesPresenter = scaIssuesPresenter;
    }

    @Override
    public void setTeamViewPresenter(TeamViewPresenter teamViewPresenter) {
        this.teamViewPresenter = teamViewPresenter;
    }

    @Override
    public void setLocalViewPresenter(LocalViewPresenter localViewPresenter) {
        this.localViewPresenter = localViewPresenter;
    }

    @Override
    public AbstractIssuesViewPresenter getIssuesViewPresenterForTab(SolnoTixIssuesTab tab) {
        // A null tab stands for the tab that IssueTabService last recorded as active.
        if (tab == null) {
            IssueTabService issueTabService = getServiceProvider().getService(IssueTabService.class);
            tab = issueTabService.getActiveTab();
        }

        // Each Issues tab maps to its own stored field; an unset presenter comes back as null, and
        // any tab value not listed reaches default and returns null.
        switch (tab) {
            case CODE_ANALYSIS:
                return getSASTIssuesViewPresenter();
            case OPEN_SOURCE_ANALYSIS:
                return getSCAIssuesViewPresenter();
            case LOCAL_VIEW:
                return getLocalViewPresenter();
            case TEAM_VIEW:
                return getTeamViewPresenter();
            default:
                return null;
        }
    }

    @Override
    public SASTIssuesViewPresenter getSASTIssuesViewPresenter() {
        return sastIssuesPresenter;
    }

    @Override
    public SCAIssuesViewPresenter getSCAIssuesViewPresenter() {
        return scaIssuesPresenter;
    }

    @Override
    public TeamViewPresenter getTeamViewPresenter() {
        return teamViewPresenter;
    }

    @Override
    public LocalViewPresenter getLocalViewPresenter() {
        return localViewPresenter;
    }
}
