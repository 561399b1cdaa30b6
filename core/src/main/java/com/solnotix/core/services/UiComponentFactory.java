/*
 * Builds and shows UI pieces for issue views, popovers, product tiles and filter controls; the
 * whole interface is marked deprecated. Most popover methods show a popover on a
 * PopoverDisplayingView and return its presenter to the caller. Scan details work in two steps:
 * build the presenter first, then pass it to showScanDetailsPopover.
 */
package com.solnotix.core.services;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.FilterItem;
import com.solnotix.core.issues.presenters.RemoteFilterViewPresenter;
import com.solnotix.core.issues.presenters.SourceDropdownComponentPresenter;
import com.solnotix.core.issues.presenters.localView.LocalViewFilterViewPresenter;
import com.solnotix.core.issues.views.TeamView;
import com.solnotix.core.issues.views.localView.LocalView;
import com.solnotix.core.models.issues.Issue;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.products.strategies.ProductStrategy;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.EnterpriseProductTileView;
import com.solnotix.core.models.view.IssuesScanView;
import com.solnotix.core.models.view.IssuesView;
import com.solnotix.core.models.view.PopoverDisplayingView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.models.view.ProductsTabView;
import com.solnotix.core.models.view.StandardEditionProductTileView;
import com.solnotix.core.scan.view.AddLicensePopoverPresenter;
import com.solnotix.core.scan.view.DefaultPopoverPresenter;
import com.solnotix.core.scan.view.DownloadPopoverPresenter;
import com.solnotix.core.scan.view.EmailVerificationPopoverPresenter;
import com.solnotix.core.scan.view.ScanDetailsPopoverPresenter;
import com.solnotix.core.scan.view.UpdatePopoverPresenter;
import com.solnotix.core.scan.view.WelcomeMessagePopoverPresenter;
import com.solnotix.core.scan.view.WorkingDirectoryPopoverPresenter;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Deprecated
public interface UiComponentFactory {
    /**
     * The issue is nullable, so implementations must accept null.
     */
    void setDetailsComponent(@NotNull IssuesView<? extends Issue> issuesView, @Nullable Issue issue);

    /**
     * The current filter type is passed in, and onFilterChanged accepts a FilterType when the
     * filter changes.
     */
    void setIssuesViewWarningComponent(@NotNull IssuesScanView<? extends Issue> issuesScanView, @NotNull FilterItem.FilterType issuesViewFilterType, @NotNull Consumer<FilterItem.FilterType> onFilterChanged);

    /**
     * Takes a raw IssuesView rather than the wildcard-typed one used by the details methods.
     */
    void showSigmaErrorComponent(@NotNull IssuesView issuesView);

    void forceShowSASTView();

    /**
     * Returns the presenter of the popover built from the notification message.
     */
    DownloadPopoverPresenter showDownloadPopover(@NotNull PopoverDisplayingView<?> view, @NotNull NotificationMessage message);

    WelcomeMessagePopoverPresenter showWelcomePopover(@NotNull PopoverDisplayingView<?> view, @NotNull NotificationMessage message);

    void showScanDetailsPopover(@NotNull PopoverDisplayingView<?> view, ScanDetailsPopoverPresenter presenter);

    /**
     * Builds the presenter from the message, scan type, state and result, plus an action and its
     * text; showScanDetailsPopover takes that presenter to display it.
     */
    ScanDetailsPopoverPresenter buildScanDetailsPopover(@NotNull PopoverDisplayingView<?> view, NotificationMessage message, ScanType scanType, ScanState scanState, ScanResult scanResult, Runnable action, String text);

    AddLicensePopoverPresenter showAddLicensePopover(@NotNull PopoverDisplayingView<?> view, @NotNull NotificationMessage message);

    EmailVerificationPopoverPresenter showEmailVerificationPopover(@NotNull PopoverDisplayingView<?> view, @NotNull NotificationMessage message);

    /**
     * Unlike the other popover methods, this takes a plain title and message plus an action
     * instead of a NotificationMessage.
     */
    WorkingDirectoryPopoverPresenter showWorkingDirectoryPopover(@NotNull PopoverDisplayingView<?> view, String title, String message, Runnable action);

    DefaultPopoverPresenter showDefaultPopover(@NotNull PopoverDisplayingView<?> view, @NotNull NotificationMessage message);

    /**
     * Standard edition tiles are chosen by a ProductTileEnum value, while the tile method below
     * builds from a ProductStrategy.
     */
    StandardEditionProductTileView getStandardEditionTile(ProductsTabView productsTabView, ProductTileEnum tile);

    EnterpriseProductTileView getProductTile(ProductsTabView productsTabView, ProductStrategy productStrategy);

    /**
     * onUpdate is the action tied to updating the given tool type to the given version.
     */
    UpdatePopoverPresenter showUpdatePopover(ProductsTabView productsTabView, LicensedToolsConfig.Type toolType, String version, Runnable onUpdate);

    /**
     * This and the next two methods return presenters for source and filter controls; the first
     * two take a TeamView, the last a LocalView.
     */
    SourceDropdownComponentPresenter createSourceSelectionComponent(TeamView teamView);

    RemoteFilterViewPresenter createRemoteFilterViewComponent(TeamView teamView);

    LocalViewFilterViewPresenter createLocalViewFilterViewComponent(LocalView localView);

    /**
     * Error counterpart of setDetailsComponent: sets a message string for the details area of the
     * given view.
     */
    void setDetailsErrorComponent(@NotNull IssuesView<? extends Issue> issuesView, String errorMessage);
}
