/*
 * Drives a popover that reports one scan's status. It keeps a ScanDetailsModel built from the scan
 * type, state, result and file info, and pushes a title, status icon, log path, description and
 * remediation content into the view. View changes are queued through
 * Threading.runOnMainThreadAsync and are skipped when no view is present. updateScanDetailsPopover
 * replaces the model and then calls parseNotification, which builds the title with getTitle and,
 * for failed results, hands the notification to the remediation presenter. That presenter has to
 * be set with addRemediationPresenter before file info or a failed result reaches this class,
 * because both paths dereference it.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.services.analysis.ScanLogInfo;
import com.solnotix.core.models.converters.scan.ScanTypeToUserStringConverter;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.scan.FileScanInfo;
import com.solnotix.core.models.scan.ScanResult;
import com.solnotix.core.models.scan.ScanState;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.ExportLogsView;
import com.solnotix.core.models.view.RemediationView;
import com.solnotix.core.models.view.ScanDetailsPopoverView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.utils.DesktopIOUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.adapters.EmptyRunnable;
import com.solnotix.core.wrapper.ClipboardWrapper;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanDetailsPopoverPresenter
        extends PopoverPresenter<ScanDetailsPopoverView, ScanDetailsModel> {

    /**
     * Stays null until addRemediationPresenter runs, yet it is used unguarded when
     * updateScanDetailsPopover gets non-null file info and when parseNotification sees a FAILED
     * result.
     */
    RemediationComponentPresenter remediationComponentPresenter;
    /**
     * Also handed to the superclass, but kept here so scanDetailsCloseAction can run it directly
     * after queuing the feedback hide.
     */
    private final Runnable closeCallback;

    //Callback that shows the older scan issues table
    Runnable showIssuesTableAction;

    public ScanDetailsPopoverPresenter(@NotNull ServiceProvider serviceProvider,
                                       @Nullable ScanDetailsPopoverView view,
                                       Runnable closeCallback,
                                       ScanType scanType,
                                       ScanState scanState,
                                       ScanResult scanResult,
                                       FileScanInfo fileScanInfo) {
        super(serviceProvider, view, new ScanDetailsModel(scanType, scanState, scanResult, fileScanInfo), closeCallback);
        // Starts as a no-op, so the "show old issues" handler only closes the popover until
        // setShowIssuesTableClicked supplies a real action.
        this.showIssuesTableAction = new EmptyRunnable();
        this.closeCallback = closeCallback;
    }

    public Optional<ScanDetailsPopoverView> getScanDetailsPopoverView() {
        return super.getView();
    }

    @Override
    protected void initView(ScanDetailsModel model) {
        // The superclass runs first, so the handlers below are queued only after its own view
        // setup; all of them are attached together in one main-thread task.
        super.initView(model);
        getView().ifPresent(view -> {
            Threading.runOnMainThreadAsync(o -> {
                view.setOnCloseAction(this::scanDetailsCloseAction);
                view.setOnCopyClicked(this::copyAction);
                view.setOnScanPathFolderClicked(this::openFilePath);
                // Runs the issues-table callback before closing, so the callback still sees the
                // popover open.
                view.setShowOldIssuesAction(() -> {
                    this.showIssuesTableAction.run();
                    this.scanDetailsCloseAction();
                });
                view.setOnRefreshUI(this::updateStatusIcon);
                view.setOnCommandCopyClicked(this::commandCopyAction);
                // getLogPath is evaluated when the queued task runs, so it reflects whatever model
                // is current at that moment, not necessarily the one passed to initView.
                view.setLogPath(this.getLogPath());
                return null;
            });
        });
    }

    /**
     * Updates scan details popover
     *
     * @param scanType            the scan type
     * @param scanState           the scan state
     * @param scanResult          the scan result
     * @param notificationMessage the notification to be displayed
     * @param fileScanInfo        the file scan info
     */
    public void updateScanDetailsPopover(ScanType scanType,
                                         ScanState scanState,
                                         ScanResult scanResult,
                                         NotificationMessage notificationMessage,
                                         FileScanInfo fileScanInfo) {
        // Update model with new info
        getView().ifPresent(view -> {
            // setModel sits inside the view check and the queued task, so with no view present the
            // model is not replaced at all, and the replacement and the view updates below happen
            // in the same main-thread task.
            Threading.runOnMainThreadAsync(o -> {
                setModel(new ScanDetailsModel(scanType, scanState, scanResult, fileScanInfo));
                // A null fileScanInfo leaves the remediation file path and the displayed log path
                // as they were.
                if (fileScanInfo != null) {
                    // Pass the scanned file path on to the remediation component
                    remediationComponentPresenter.setScannedFilePath(fileScanInfo.getFilePath());
                    view.setLogPath(this.getLogPath());
                }
                // Called after setModel so getTitle and the FAILED check read the new state and
                // result rather than the previous ones.
                parseNotification(notificationMessage);
                return null;
            });
        });
    }

    //Shows the title text in the view according to the scan state and result
    private void updateScanStatusUI(String titleText) {
        // State and result are read before queuing, so the title reflects the model as it was when
        // this method ran.
        getModel().ifPresent(scanDetailsModel -> {
            ScanState scanState = scanDetailsModel.getScanState();
            ScanResult scanResult = scanDetailsModel.getScanResult();

            getView().ifPresent(view -> {
                Threading.runOnMainThreadAsync(o -> {
                    // If the scan is currently running display the title set for "In Progress"
                    if (scanState == ScanState.RUNNING) {
                        view.setScanInProgressContent(titleText);
                    } else {
                        switch (scanResult) {
                            case SUCCEEDED:
                                view.setSuccessContent(titleText);
                                break;
                            case FAILED:
                                view.setFailedScanContent(titleText);
                                break;
                            case CANCELLED:
                                view.setScanCancelledContent(titleText);
                                break;
                            default:
                                break;
                        }
                    }
                    return null;
                });
            });
        });
    }

    private void copyAction(String filePathToBeCopied) {
        ClipboardWrapper clipboardWrapper = this.serviceProvider.getService(ClipboardWrapper.class);
        // Copies the string exactly as the view passed it; nothing here checks it for null or
        // empty.
        clipboardWrapper.copyToClipboard(filePathToBeCopied);
    }

    private void commandCopyAction() {
        getModel().ifPresent(model -> {
            // The command comes from the model's ScanLogInfo, while getLogPath reads the log from
            // the FileScanInfo's scan log.
            ScanLogInfo scanLogInfo = model.getScanLogInfo();
            if (scanLogInfo != null) {
                String command = scanLogInfo.getScanLogAccessCommand();
                // A null or empty command leaves the clipboard unchanged, so clicking copy then
                // has no visible effect.
                if (command != null && !command.isEmpty()) {
                    ClipboardWrapper clipboardWrapper = this.serviceProvider.getService(ClipboardWrapper.class);
                    clipboardWrapper.copyToClipboard(command);
                }
            }
        });
    }

    private void openFilePath(String path) {
        DesktopIOUtils.openFolder(path);
    }

    private String getLogPath() {
        // Unlike the other handlers, this reads the Optional with get() instead of ifPresent, so a
        // model must already be set when it runs.
        ScanDetailsModel model = getModel().get();
        if (model != null && model.getFileScanInfo() != null) {
            ScanLogInfo scanLog = model.getFileScanInfo().getScanLog();
            if (scanLog != null) {
                String scanLogPath = scanLog.getScanLogPath();
                if (scanLogPath != null) {
                    return scanLogPath;
                }
            }
        }
        // Falls back to an empty string when there is no file info, no scan log or no path, so the
        // view always receives a non-null log path.
        return "";
    }

    @Override
    public void parseNotification(com.solnotix.core.models.messages.NotificationMessage notification) {
        // The superclass sees every notification, including null; only the title and remediation
        // work below is skipped for null.
        super.parseNotification(notification);
        if (notification == null) {
            return;
        }
        getModel().ifPresent(scanDetailsModel -> {
            ScanState scanState = scanDetailsModel.getScanState();
            ScanResult scanResult = scanDetailsModel.getScanResult();
            ScanType scanType = scanDetailsModel.getScanType();

            // The title is computed on the calling thread from the current model, then applied on
            // the main thread by updateScanStatusUI.
            updateScanStatusUI(getTitle(scanState, scanResult, scanType, notification));

            // Only FAILED results get remediation content, a description and the more-details
            // toggle; other results just update the title.
            if (scanResult == ScanResult.FAILED) {
                // The remediation presenter parses the notification before its component is
                // fetched, so the view added next is built from this notification.
                remediationComponentPresenter.parseNotification(notification);
                remediationComponentPresenter.getRemediationComponent().ifPresent(this::addRemediationView);

                getView().ifPresent(view -> {
                    Threading.runOnMainThreadAsync(o -> {
                        // On failed scan results, show the scan's notifications additional content as description text
                        if (!notification.getAdditionalContentList().isEmpty()) {
                            // Only the first additional content entry becomes the description; any
                            // later entries are ignored here.
                            String description = notification.getAdditionalContentList().get(0).getContent();
                            view.addDescription(description);
                        }
                        // If the additional content contains the "hideScanLog" source Id,
                        // the more details section is hidden
                        if (notification.getAdditionalContentList().stream()
                                .anyMatch(ac -> ac.getSourceId().equals("hideScanLog"))) {
                            view.hideMoreDetails();
                        } else {
                            view.showMoreDetails();
                        }
                        return null;
                    });
                });
            }
        });
    }

    public String getTitle(ScanState scanState, ScanResult scanResult, ScanType scanType, com.solnotix.core.models.messages.NotificationMessage notification) {
        String titleText;
        // notification must be non-null, since its first content title is read before the state is
        // checked. A null title simply fails the contains test below.
        ScanTypeToUserStringConverter scanTypeToUserStringConverter = new ScanTypeToUserStringConverter();
        String scanTypeUserString = scanTypeToUserStringConverter.convert(scanType);
        String notificationMessageTitle = notification.getFirstContentTitle();

        // If the scan is currently running display the title set for "In Progress"
        if (scanState == ScanState.RUNNING) {
            titleText = MessageFormat.format(Messages.getMessage("ScanDetailsPopoverScanStatusProgressText"), scanTypeUserString);
        } else {
            switch (scanResult) {
                case SUCCEEDED:
                    titleText = MessageFormat.format(Messages.getMessage("ScanDetailsPopoverScanStatusSuccessText"), scanTypeUserString);
                    break;
                case FAILED:
                    // For FAILED, the notification title is inserted as argument {1} after the
                    // scan type string in {0}. The "default" failed template is used only when
                    // that title contains the localized comparison text; any other title gets the
                    // general failed template.
                    if (StringUtils.contains(notificationMessageTitle, Messages.getMessage("ScanDetailsPopoverDefaultScanFailedTitle_CompareTitle"))) {
                        titleText = MessageFormat.format(Messages.getMessage("ScanDetailsPopoverDefaultScanFailedTitle"), scanTypeUserString, notificationMessageTitle);
                    } else {
                        titleText = MessageFormat.format(Messages.getMessage("ScanDetailsPopoverScanFailedTitle"), scanTypeUserString, notificationMessageTitle);
                    }
                    break;
                case CANCELLED:
                    titleText = MessageFormat.format(Messages.getMessage("ScanDetailsPopoverScanStatusCancelledText"), scanTypeUserString);
                    break;
                default:
                    // Any result other than SUCCEEDED, FAILED or CANCELLED yields null, and
                    // updateScanStatusUI ignores that case, so no title is set.
                    titleText = null;
                    break;
            }
        }
        return titleText;
    }

    /**
     * Handles ScanDetailsPopoverView Close btn action.
     * Hides the feedback UI and executes the close callback
     */
    public void scanDetailsCloseAction() {
        // Hiding the feedback UI is queued, while the close callback runs right away on the
        // calling thread, so the callback may finish before the feedback UI is actually hidden.
        getView().ifPresent(view -> Threading.runOnMainThreadAsync(o -> {
            view.hideFeedbackUI();
            return null;
        }));
        closeCallback.run();
    }

    /**
     * Updates the status icon when the UI is refreshed
     */
    private void updateStatusIcon() {
        // Chooses the icon with the same RUNNING-first rule as the title, so the icon and the
        // title always agree for the current model.
        getModel().ifPresent(scanDetailsModel ->
                getView().ifPresent(view ->
                        Threading.runOnMainThreadAsync(o -> {
                                    // If the scan is currently running display the in-progress icon
                                    if (scanDetailsModel.getScanState() == ScanState.RUNNING) {
                                        view.setInProgressStatusIcon();
                                    } else {
                                        switch (scanDetailsModel.getScanResult()) {
                                            case SUCCEEDED:
                                                view.setSuccessStatusIcon();
                                                break;
                                            case FAILED:
                                                view.setFailureStatusIcon();
                                                break;
                                            case CANCELLED:
                                                view.setCancelledIcon();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    return null;
                                }
                        )
                )
        );
    }

    public void setShowIssuesTableClicked(Runnable callback) {
        // The show-old-issues handler reads this field when it is clicked, so setting it after
        // initView still takes effect.
        this.showIssuesTableAction = callback;
    }

    public void addExportLogsView(ExportLogsView exportLogsView) {
        getView().ifPresent(view ->
                Threading.runOnMainThreadAsync(o -> {
                    // Queued like the other view changes, so it appears after any main-thread
                    // tasks already queued.
                    view.addExportLogsView(exportLogsView);
                    return null;
                }));
    }

    private void addRemediationView(RemediationView remediationView) {
        getView().ifPresent(view ->
                Threading.runOnMainThreadAsync(o -> {
                    // Reached only from parseNotification on a FAILED result, after the
                    // remediation presenter has produced its component.
                    view.addRemediationView(remediationView);
                    return null;
                }));
    }

    public void addRemediationPresenter(RemediationComponentPresenter remediationComponentPresenter) {
        // Must be called before any update that carries file info or a failed result, because
        // those paths use this presenter without a null check.
        this.remediationComponentPresenter = remediationComponentPresenter;
    }
}
