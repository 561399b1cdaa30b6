/*
 * Connects a WorkingDirectoryView's three callbacks to model updates, path validation and saving.
 * Selecting a directory runs WorkingDirectoryPathValidator and sends its verdict back to the view.
 * A successful change writes the path into the model and clears the problem. Continue stores the
 * path in the plugin configuration, saves it, then tells the view the controller started. None of
 * this is wired until bindListeners is called.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.view.WorkingDirectoryModel;
import com.solnotix.core.models.view.WorkingDirectoryView;
import com.solnotix.core.services.PluginConfigurationService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.impl.PluginConfigurationServiceImpl;
import com.solnotix.core.services.view.AbstractViewPresenter;
import com.solnotix.core.utils.validators.ValidationInfo;
import com.solnotix.core.utils.validators.WorkingDirectoryPathValidator;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkingDirectoryViewPresenter extends AbstractViewPresenter<WorkingDirectoryView, WorkingDirectoryModel> {
    protected WorkingDirectoryViewPresenter(@NotNull ServiceProvider serviceProvider, @Nullable WorkingDirectoryView view, @Nullable WorkingDirectoryModel model) {
        super(serviceProvider, view, model);
    }

    /**
     * Package-private and idempotent only as far as the view's setters are; with no view present
     * nothing is bound.
     */
    void bindListeners() {
        getView().ifPresent(view -> {

            view.setOnDirectorySuccessfullyChanged(path -> {
                // The problem is cleared to null after the path is set, so the model no longer
                // carries the failure reason that prompted the popover.
                getModel().ifPresent(model -> model.setPath(path));
                getModel().ifPresent(model -> model.setProblem(null));
            });

            view.setOnDirectorySelected(this::onDirectorySelected);

            view.setOnContinueClicked(this::onContinueClicked);
        });
    }

    // Stores the given path as the working directory and saves the plugin configuration
    private void onContinueClicked(String path) {
        // The configuration service comes from PluginConfigurationServiceImpl.getInstance, not
        // from the service provider.
        Fluent.beginOnBackgroundThread()
                .thenAsync(unused -> {
                    final PluginConfigurationService pluginConfigService = PluginConfigurationServiceImpl.getInstance();

                    // The directory is set before saving so the written file holds the new path.
                    // The view is told the controller started only after the save call returns.
                    pluginConfigService.setWorkingDirectory(path);
                    pluginConfigService.savePluginConfigurationFile();

                    getView().ifPresent(WorkingDirectoryView::onControllerStarted);
                    // A completed void future ends this step of the Fluent chain at once.
                    return Futures.immediateVoidFuture();
                });
    }

    private void onDirectorySelected(String path) {
        // The path is checked inside a Fluent chain begun with beginOnBackgroundThread. The
        // validator's valid flag and message are then pushed to updateDirectoryStatusUI.
        Fluent.beginOnBackgroundThread()
                .thenAsync(unused -> {
                    final WorkingDirectoryPathValidator validator = getServiceProvider().getService(WorkingDirectoryPathValidator.class);
                    ValidationInfo info = validator.isValidPath(path);

                    getView().ifPresent(view -> view.updateDirectoryStatusUI(info.getIsValid(), info.getMessage()));
                    return Futures.immediateVoidFuture();
                });
    }
}
