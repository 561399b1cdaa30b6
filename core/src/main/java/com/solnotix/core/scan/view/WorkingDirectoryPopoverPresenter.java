/*
 * Presents the popover that asks for a working directory. The model is built from the offered path
 * and problem text. initView hands the popover's view and that same model to a
 * WorkingDirectoryViewPresenter and binds its listeners. Changes that presenter makes to the model
 * are therefore visible through getWorkingDirectoryModel.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.view.WorkingDirectoryModel;
import com.solnotix.core.models.view.WorkingDirectoryPopoverView;
import com.solnotix.core.models.view.WorkingDirectoryView;
import com.solnotix.core.services.ServiceProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkingDirectoryPopoverPresenter extends PopoverPresenter<WorkingDirectoryPopoverView, WorkingDirectoryModel> {

    public WorkingDirectoryPopoverPresenter(@NotNull ServiceProvider serviceProvider, @Nullable WorkingDirectoryPopoverView view, String path, String problem, Runnable closeCallback) {
        super(serviceProvider, view, new WorkingDirectoryModel(path, problem),  closeCallback);
    }

    @Override
    protected void initView(WorkingDirectoryModel model) {
        super.initView(model);

        // The popover view is cast to WorkingDirectoryView and read with get(), so initView
        // expects a view to be present.
        WorkingDirectoryViewPresenter workingDirectoryViewPresenter = new WorkingDirectoryViewPresenter(getServiceProvider(), (WorkingDirectoryView) getView().get(), model);
        workingDirectoryViewPresenter.bindListeners();
    }

    /**
     * Returns the model created in the constructor, including any path and problem updates written
     * by the inner view presenter.
     */
    public WorkingDirectoryModel getWorkingDirectoryModel() {
        return getModel().get();
    }
}
