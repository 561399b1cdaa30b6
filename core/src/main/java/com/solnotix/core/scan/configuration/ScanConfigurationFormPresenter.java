/*
 * Presents one scan configuration form: it loads the configuration through the scan configuration
 * service, then rebuilds the view through a FormBuilder on the main thread. The form is a header
 * group holding the scan type title and an editable name, followed by one nested group per
 * configuration group. Each field's callback writes user input straight into the model's modified
 * configuration. isModified compares that copy with the original, and apply promotes the copy and
 * reloads. Two callbacks supplied by the owner are told about renames and possible modifications.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.controller.IssueSource;
import com.solnotix.controller.RemoteReference;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.SourceSelectionContext;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.models.Result;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;

public class ScanConfigurationFormPresenter extends AbstractViewPresenter<ScanConfigurationFormView, ScanConfigurationFormModel> {
    private final ScanConfigurationService scanConfigurationService;

    /**
     * Run whenever an edit may have changed the modified state, both by form fields and after a
     * rename.
     */
    private final Runnable checkModifiedCallback;

    /**
     * Receives the model key and the new name so the owner can update its list entry.
     */
    private final BiConsumer<String, String> renameConfigCallback;

    protected ScanConfigurationFormPresenter(@NotNull ServiceProvider serviceProvider, @NotNull ScanConfigurationFormView view, @NotNull ScanConfigurationFormModel model, Runnable checkModifiedCallback, BiConsumer<String, String> renameConfigCallback) {
        super(serviceProvider, view, model);
        this.checkModifiedCallback = checkModifiedCallback;
        this.renameConfigCallback = renameConfigCallback;
        scanConfigurationService = getServiceProvider().getService(ScanConfigurationService.class);
        // Builds the form immediately only when the model is marked as loaded; otherwise the form
        // stays empty until loadConfiguration completes.
        if (model.isFormLoaded()) {
            refreshForm();
        }
    }

    /**
     * Asks the service to load data for the current model, with the result arriving in
     * refreshViewWithLatestConfiguration; with no model, nothing is requested.
     */
    public void loadConfiguration() {
        getModel().ifPresent(model -> {
            scanConfigurationService.loadScanConfiguration(model, this::refreshViewWithLatestConfiguration);
        });
    }

    /**
     * On error the current model is kept and the error panel is shown; on success the returned
     * model replaces it and the whole form is rebuilt.
     */
    private void refreshViewWithLatestConfiguration(Result<ScanConfigurationFormModel> scanConfigurationResult) {
        if (scanConfigurationResult.hasError()) { showError(Messages.getMessage("ScanConfigurationLoadingError"), scanConfigurationResult.errorMessage()); } else {
            setModel(scanConfigurationResult.value());
            refreshForm();
        }
    }

    /**
     * Returns false when there is no model; otherwise it is true as soon as the comparer finds any
     * difference.
     */
    public boolean isModified() {
        if (getModel().isEmpty()) { return false; }
        var model = getModel().get();
        return !ScanConfigurationComparer.areEqual(model.getOriginalScanConfig(), model.getModifiedScanConfig());
    }

    /**
     * Validation is delegated to the view, and without a view the form counts as invalid.
     */
    public boolean checkIsValid() {
        if (getView().isPresent()) {
            return getView().get().checkIsValid();
        }
        return false;
    }

    /**
     * Throws IllegalStateException when no model is set, so callers can rely on a non-null result.
     */
    public ScanConfigurationFormModel getScanConfig() {
        if (getModel().isEmpty()) {
            throw new IllegalStateException("Model should never be null");
        }
        return getModel().get();
    }

    /**
     * When something changed, the modified copy becomes the new original and the configuration is
     * reloaded; the error panel is hidden either way.
     */
    public void apply() {
        if (isModified()) {
            getModel().ifPresent(model -> {
                model.setOriginalScanConfig(model.getModifiedScanConfig());
                loadConfiguration();
            });
        }
        getView().ifPresent(view -> view.showError(false));

    }
    public void showError(String title, String message) {
        getView().ifPresent(view -> {
            view.setErrorContent(title, message);
            view.showError(true);
        });

    }

    /**
     * Renames the modified copy, passes the model key and name to the owner, then triggers the
     * modified check so the dialog can update its state.
     */
    private void renameConfiguration(String newName) {
        getModel().ifPresent(model -> {
            model.getModifiedScanConfig().setName(newName);
            renameConfigCallback.accept(model.getKey(), model.getModifiedScanConfig().getName());
            checkModifiedCallback.run();
        });
    }

    /**
     * Runs on the main thread and does nothing unless both a model and a view are present.
     */
    private void refreshForm() {
        Fluent.beginOnMainThread()
                .then(() -> {
                    getModel().ifPresent(scanConfiguration -> {
                        getView().ifPresent(view -> {
                            var formBuilder = view.newFormBuilder();
                            formBuilder.setCheckModifiedCallback(checkModifiedCallback);
                            // The unnamed, expanded first group holds only the type title, the
                            // name field and a separator.
                            formBuilder.startGroup("", true);

                            // The title uses the scan type name of the original configuration.
                            var scanTypeTitle = MessageFormat.format(Messages.getMessage("ScanConfigurationsTypeTitle"), scanConfiguration.getOriginalScanConfig().getScanType().name());
                            formBuilder.addBoldTitle(scanTypeTitle);

                            // This value is built only for display; edits reach the model through
                            // renameConfiguration, not through this object.
                            var nameValue = new ScanConfigurationValue("", scanConfiguration.getModifiedScanConfig().getName(), "", false, new ArrayList<>(), null);
                            var nameField = new ScanConfigurationField("", DisplayKind.TEXT, nameValue, Messages.getMessage("ScanConfigurationsName"), true, "");

                            formBuilder.addTextField(nameField, this::renameConfiguration);
                            formBuilder.addHorizontalSeparator();
                            formBuilder.endGroup();

                            for (var group: scanConfiguration.getGroups()) {
                                createPanelFromGroup(formBuilder, group, scanConfiguration.getOriginalScanConfig().getScanType());
                            }

                            formBuilder.endForm();
                            view.refreshForm(formBuilder);
                        });
                    });
                });
    }

    /**
     * Opens a group for this configuration group, adds one control per field by display kind, then
     * recurses into the child groups before closing. Because of this order, child groups appear
     * nested inside their parent.
     */
    private void createPanelFromGroup(FormBuilder formBuilder, ScanConfigurationGroup group, ScanConfigType serverType) {
        formBuilder.startGroup(group.getName(), group.getExpanded());
        for (var field : group.getFieldsList()) {
            switch (field.getDisplayKind()) {
                case DIRECTORY -> {
                    // Directory, text and file fields all store the entered string directly in the
                    // field's value.
                    formBuilder.addDirectoryField(field, field.getValue()::setTextValue);
                }
                case SINGLE_SELECT -> {
                    formBuilder.addSingleSelectField(field, field.getValue()::updateSelection);
                }
                case TEXT -> {
                    formBuilder.addTextField(field, field.getValue()::setTextValue);
                }
                case SOURCE -> {
                    var currentSource = field.getValue().getIssueSource();
                    // With no source yet configured, the initial path shown is empty.
                    var currentSourcePath = currentSource == null ? "" : ConfiguredSourceRow.getSourceFullPath(currentSource.getReference());
                    // The supplier runs when the user asks to pick a source and returns the path
                    // to display.
                    formBuilder.addSourceField(field, currentSourcePath, () -> {
                        var issueSource = field.getValue().getIssueSource();
                        // An AtomicReference lets the main-thread step replace the reference that
                        // the enclosing lambda reads afterwards.
                        AtomicReference<RemoteReference> remoteReference = new AtomicReference<>();
                        if (issueSource != null) { remoteReference.set(issueSource.getReference()); }
                        Fluent.beginOnMainThread().then(() -> {
                            var newSelection = getServiceProvider().getService(DialogService.class).showSourceSelectionDialog(
                                    MessageFormat.format(Messages.getMessage("ScanConfigurationsSelect"), field.getDisplayName()),
                                    remoteReference.get(), new SourceSelectionContextInfo(SourceSelectionContext.SCAN, serverType));
                            remoteReference.set(newSelection);
                        });
                        // The field is updated only when a reference is present; an existing
                        // source is rebuilt through toBuilder, so its other properties are kept.
                        if (remoteReference.get() != null) {
                            var issueSourceBuilder = issueSource == null ? IssueSource.newBuilder() : issueSource.toBuilder();
                            issueSourceBuilder.setReference(remoteReference.get());
                            field.getValue().setIssueSource(issueSourceBuilder.build());
                        }
                        return ConfiguredSourceRow.getSourceFullPath(remoteReference.get());
                    });
                }

                case SCOPE -> {
                    formBuilder.addScopeField(field);
                }
                case MULTI_SELECT -> {
                    formBuilder.addMultiSelectField(field, field.getValue()::updateSelection);
                }
                case FILE -> {
                    formBuilder.addFileField(field, field.getValue()::setTextValue);
                }
            }
        }
        // Child groups are emitted after the parent's fields and before endGroup, which nests
        // them.
        for (var child : group.getChildrenList()) {
            createPanelFromGroup(formBuilder, child, serverType);
        }
        formBuilder.endGroup();
    }
}
