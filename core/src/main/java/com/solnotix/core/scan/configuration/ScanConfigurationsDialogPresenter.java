/*
 * Drives the scan configurations dialog: the constructor wires the view's create, remove,
 * load-form and apply callbacks, then fetches the stored configurations and scan types on a
 * background thread and, on the main thread, builds a form view and form presenter for each and
 * hands them to the model and the view. User actions mark entries NEW or DELETED in the model or
 * edit a form, and checkModified recomputes the dialog's modified status after each change.
 * Applying validates the forms, sends changed and deleted configurations to
 * ScanConfigurationService, and on success commits the model state in the callback. showDialog
 * opens the view and packages exit status, selection and applied configurations into the result.
 */
package com.solnotix.core.scan.configuration;

import com.solnotix.core.models.Result;
import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.scan.ScanConfigurationService;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ScanConfigurationsDialogPresenter extends AbstractViewPresenter<ScanConfigurationsDialog, ScanConfigurationsDialogModel> {
    private final ScanConfigurationService scanConfigurationService;

    public ScanConfigurationsDialogPresenter(@NotNull ServiceProvider serviceProvider,
                                             @NotNull ScanConfigurationsDialog view,
                                             @Nullable ScanConfigurationsDialogModel model) {
        super(serviceProvider, view, model);
        scanConfigurationService = getServiceProvider().getService(ScanConfigurationService.class);

        view.setCreateConfigurationCallback(this::createScanConfiguration);
        view.setRemoveConfigurationCallback(this::deleteScanConfiguration);
        view.setLoadConfigurationFormCallback(this::loadConfigurationForm);
        view.setApplyButtonCallback(this::validateAndApplyChanges);

        // Combines the two async results and passes both to configurationsLoaded, which shows the
        // first error found or builds the entries.
        Fluent.beginOnBackgroundThread()
                .thenAsync(aBoolean -> MoreFutures.transform(scanConfigurationService.getScanConfigurationsAsync(), scanConfigurationService.getScanTypesAsync(), this::configurationsLoaded));
    }

    private boolean checkModified() {
        // An AtomicReference lets the lambda below set the result, since a captured local cannot
        // be reassigned.
        AtomicReference<Boolean> modified = new AtomicReference<>(false);
        getModel().ifPresent(model -> {
            // With no entries at all there is nothing to save, so the dialog counts as unmodified.
            if (model.getScanConfigurations().isEmpty()) {
                modified.set(false);
                return;
            }
            // Any pending delete or create counts as a change even if no form was edited.
            if (!(model.getDeletedConfigurations().isEmpty() && model.getCreatedConfigurations().isEmpty())) {
                modified.set(true);
                return;
            }
            for (ScanConfigurationFormPresenter formPresenter : model.getScanConfigurationFormPresenters()) {
                if (formPresenter.isModified()) {
                    modified.set(true);
                    return;
                }
            }
            modified.set(false);
        });
        // Besides returning the flag, pushes it to the view; with no model the result stays false.
        getView().ifPresent(view -> view.setModifiedStatus(modified.get()));
        return modified.get();
    }

    private boolean areAllFormsValid() {
        // Forms of entries marked DELETED are skipped, matched by original configuration id, so an
        // invalid or clashing form that is about to be removed does not block the apply.
        List<ScanConfigurationFormPresenter> scanConfigurationFormPresenters = getModel().map(model -> {
            List<ScanConfiguration> deletedConfigurations = model.getDeletedConfigurations();
            return model.getScanConfigurationFormPresenters().stream()
                    .filter(formPresenter ->
                            deletedConfigurations.stream()
                                    .noneMatch(deleted ->
                                            deleted.getId().equals(formPresenter.getScanConfig().getOriginalScanConfig().getId())))
                    .collect(Collectors.toList());
        }).orElse(new ArrayList<>());
        for (ScanConfigurationFormPresenter presenter : scanConfigurationFormPresenters) {
            // Stops at the first invalid form, shows its error and selects it in the view by its
            // edited name.
            if (!presenter.checkIsValid()) {
                presenter.showError(Messages.getMessage("ScanConfigurationValidationErrorTitle"),
                        Messages.getMessage("ScanConfigurationValidationErrorDescription"));
                getView().ifPresent(view -> view.selectConfiguration(presenter.getScanConfig().getModifiedScanConfig().getName()));
                return false;
            }
        }
        // Counts edited names across the remaining forms; for example names A, A and B give A=2
        // and B=1.
        Map<String, Integer> nameCounts = new HashMap<>();
        for (ScanConfigurationFormPresenter presenter : scanConfigurationFormPresenters) {
            String name = presenter.getScanConfig().getModifiedScanConfig().getName();
            nameCounts.put(name, nameCounts.getOrDefault(name, 0) + 1);
        }
        for (int i = 0; i < scanConfigurationFormPresenters.size();i++) {
            ScanConfigurationFormPresenter presenter = scanConfigurationFormPresenters.get(i);
            String name = presenter.getScanConfig().getModifiedScanConfig().getName();
            if (nameCounts.get(name) > 1) {
                // A duplicate only fails when this form was edited, so two untouched stored
                // configurations sharing a name still pass; in the A, A, B example the edited A is
                // reported.
                if (presenter.isModified()) {
                    presenter.showError(MessageFormat.format(Messages.getMessage("ScanConfigurationNameValidationErrorTitle"),
                        presenter.getScanConfig().getModifiedScanConfig().getName()
                    ),
                            Messages.getMessage("ScanConfigurationNameValidationErrorDescription"));
                    return false;
                }
            }
        }
        return true;
    }

    private boolean validateAndApplyChanges() {
        // Nothing changed, so there is nothing to save and the apply counts as done; false is
        // returned only when validation fails.
        if (!checkModified()) {
            return true;
        }
        ScanConfigurationsDialogModel model = getModel().orElse(null);
        if (model == null) {
            return true;
        }
        if (!areAllFormsValid()) {
            return false;
        }
        // collect deleted, modified and newly created configurations and store them
        List<ScanConfiguration> deleted = model.getDeletedConfigurations();
        // Keyed by the edited configuration id so a created entry that was also edited is sent
        // once.
        HashMap<String, ScanConfiguration> modified = new HashMap<>();
        for (ScanConfigurationFormPresenter presenter : model.getScanConfigurationFormPresenters()) {
            String originalId = presenter.getScanConfig().getOriginalScanConfig().getId();
            // Edited forms whose entry is being deleted are left out, since the service receives
            // them in the deleted list instead.
            if (presenter.isModified() && deleted.stream().noneMatch(d -> d.getId().equals(originalId))) {
                ScanConfiguration modifiedScanConfig = presenter.getScanConfig().getModifiedScanConfig();
                modified.put(modifiedScanConfig.getId(), modifiedScanConfig);
            }
        }
        // putIfAbsent keeps the edited version collected above and adds untouched new entries with
        // their original configuration.
        for (ScanConfiguration createdConfig : model.getCreatedConfigurations()) {
            modified.putIfAbsent(createdConfig.getId(), createdConfig);
        }
        // The outcome arrives through applyChangesCallback; true is returned once the request is
        // handed off, before that outcome is known.
        scanConfigurationService.updateStoredConfigurations(modified.values().stream().toList(), deleted, this::applyChangesCallback);
        return true;
    }

    private void applyChangesCallback(String errorMessage) {
        // Switches to the main thread before touching the view and model.
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                // A null or empty message is treated as success; anything else is shown and leaves
                // the model's pending changes in place for another attempt.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    getView().ifPresent(v -> v.showError(errorMessage));
                } else {
                    getModel().ifPresent(model -> {
                        // Deleted entries are dropped before the rest are marked PRE_EXISTING, and
                        // the applied flag lets showDialog report changes even if the dialog is
                        // later cancelled.
                        model.removeDeletedConfigurations();
                        model.setConfigurationsToPreExisting();
                        model.setApplied(true);
                        for (ScanConfigurationFormPresenter presenter : model.getScanConfigurationFormPresenters()) {
                            // Lets each form presenter commit its applied state before
                            // checkModified recomputes the dialog status.
                            presenter.apply();
                        }
                        view.setCancelText(Messages.getMessage("CloseButton"));
                    });
                }
                checkModified();
            });
        });
    }

    private ScanConfigurationFormView loadConfigurationForm(String scanConfiguration) {
        AtomicReference<ScanConfigurationFormView> form = new AtomicReference<>();
        getModel().ifPresent(model -> {
            form.set(model.getScanConfigurationForm(scanConfiguration));
            ScanConfigurationFormModel formModel = model.getScanConfiguration(scanConfiguration);
            ScanConfigurationFormPresenter presenter = model.getScanConfigurationPresenter(scanConfiguration);
            // Forms are loaded lazily: the configuration is loaded into a form only while its
            // model reports the form as not yet loaded.
            if (!formModel.isFormLoaded()) {
                presenter.loadConfiguration();
            }
        });
        if (form.get() == null) {
            return null;
        }
        return form.get();
    }

    private void createScanConfiguration(ScanConfigType scanConfigType) {
        // The service reports back through addScanConfiguration with either an error or the new
        // form model.
        scanConfigurationService.createNewScanConfiguration(scanConfigType, this::addScanConfiguration);
    }

    private void addScanConfiguration(Result<ScanConfigurationFormModel> scanConfigurationResult) {
        if (scanConfigurationResult.hasError()) {
            getView().ifPresent(view -> view.showError(scanConfigurationResult.errorMessage()));
            return;
        }
        ScanConfigurationFormModel scanConfiguration = scanConfigurationResult.value();
        // View and model are updated on the main thread; the entry is stored as NEW so deleting it
        // before apply simply removes it.
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                ScanConfigurationFormView scanConfigForm = view.createScanForm();
                ScanConfigurationFormPresenter presenter = new ScanConfigurationFormPresenter(getServiceProvider(),
                        scanConfigForm, scanConfiguration, this::checkModified, this::renameConfiguration);
                getModel().ifPresent(model -> model.addScanConfiguration(new ScanConfigurationInformation(presenter
                        , scanConfigForm, ScanConfigurationsDialogModel.ConfigState.NEW)));
                // The view lists the entry under the model key with the original configuration's
                // name.
                view.addScanConfiguration(scanConfiguration.getKey(), scanConfiguration.getOriginalScanConfig().getName());
                checkModified();
            });
        });
    }

    private void renameConfiguration(String key, String newName) {
        getView().ifPresent(view -> view.renameConfiguration(key, newName));
    }

    private void deleteScanConfiguration(String scanConfiguration) {
        getModel().ifPresent(model -> {
            model.deleteScanConfiguration(scanConfiguration);
        });
        // Refreshes the modified status; deleting a stored entry turns it on, while deleting an
        // unsaved new one may turn it off again.
        checkModified();
    }

    public ScanConfigurationsDialogResult showDialog() {
        getView().ifPresent(ScanConfigurationsDialog::showDialog);
        ScanConfigurationsDialogModel model = getModel().orElse(null);
        ScanConfigurationsDialog view = getView().orElse(null);
        // Without a model or view, reports no changes, an empty selection and no configurations.
        if (model == null || view == null) {
            return new ScanConfigurationsDialogResult(false, "", new ArrayList<>());
        }
        String selected = view.getSelectedConfiguration();
        // Changes count as applied when the dialog closed with OK or an earlier Apply succeeded,
        // even if the user then cancelled.
        boolean changesApplied = view.getExitStatus() == DialogExitStatus.OK || model.getApplied();
        return new ScanConfigurationsDialogResult(changesApplied, selected, model.getAppliedConfigurations());
    }

    private boolean configurationsLoaded(Result<List<ScanConfiguration>> scanConfigurationsResult, Result<List<ScanConfigType>> scanConfigTypesResult) {
        // Either failure shows its message and skips building the entries; the configurations
        // error is checked first, so only one message appears.
        if (scanConfigurationsResult.hasError()) {
            getView().ifPresent(view -> view.showError(scanConfigurationsResult.errorMessage()));
            return false;
        }
        if (scanConfigTypesResult.hasError()) {
            getView().ifPresent(view -> view.showError(scanConfigTypesResult.errorMessage()));
            return false;
        }
        List<ScanConfiguration> scanConfigurations = scanConfigurationsResult.value();
        List<ScanConfigType> scanConfigTypes = scanConfigTypesResult.value();
        Fluent.beginOnMainThread().then(() -> {
            getView().ifPresent(view -> {
                HashMap<String, ScanConfigurationInformation> scanConfigsMap = new HashMap<>();
                // Insertion order follows the loaded list, so the view receives the names in that
                // order.
                LinkedHashMap<String, String> keyNameMap = new LinkedHashMap<>();
                for (ScanConfiguration scanConfiguration : scanConfigurations) {

                    // Each loaded configuration gets a fresh random UUID as its key in the model
                    // and the view, separate from the configuration's own id.
                    ScanConfigurationFormModel model = new ScanConfigurationFormModel(UUID.randomUUID().toString(), scanConfiguration, false);
                    ScanConfigurationFormView form = view.createScanForm();
                    ScanConfigurationFormPresenter presenter = new ScanConfigurationFormPresenter(getServiceProvider(), form, model, this::checkModified, this::renameConfiguration);
                    scanConfigsMap.put(model.getKey(), new ScanConfigurationInformation(presenter, form, ScanConfigurationsDialogModel.ConfigState.PRE_EXISTING));
                    keyNameMap.put(model.getKey(), scanConfiguration.getName());
                }
                getModel().ifPresent(model -> {
                    model.setScanConfigurations(scanConfigsMap);
                    // The model's selected configuration string is handed to the view along with
                    // the names and scan types.
                    view.setScanConfigurationsAndScanTypes(keyNameMap, scanConfigTypes, model.getSelectedScanConfig());
                });
            });
        });
        return true;
    }
}
