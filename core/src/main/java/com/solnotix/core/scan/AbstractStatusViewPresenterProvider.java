/*
 * Keeps one StatusViewPresenter per provider, created lazily, and lets callers bind a status view
 * to it and read that view back. bindToStatusView first hands the view to the presenter and then
 * puts it in the no-project-open error state, so a newly bound view never starts blank. resetAsync
 * drops the presenter, and the next getPresenter call builds a new one that has no view until
 * bindToStatusView runs again.
 */
package com.solnotix.core.scan;

import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.scan.view.StatusViewPresenter;
import com.solnotix.core.services.PlugInStateProvider;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.MoreFutures;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.google.common.util.concurrent.ListenableFuture;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An abstract implementation of the {@link StatusViewPresenterProvider}
 */
public abstract class AbstractStatusViewPresenterProvider extends ProviderBase implements StatusViewPresenterProvider, PlugInStateProvider {
    /**
     * Stays null until getPresenter first runs, and becomes null again after resetAsync.
     */
    private StatusViewPresenter statusViewPresenter;

    public AbstractStatusViewPresenterProvider(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);
    }

    @Override
    public void bindToStatusView(@Nullable StatusView statusView) {
        // Bind the provided status view to the presenter.
        getPresenter().setView(statusView);

        // Update the status view to display the "No Project Open" error
        updateStatusView(ErrorStateEnum.NoProjectOpen);
    }

    /**
     * Creates the presenter on first use from this provider's service provider. After a reset, the
     * presenter returned here is a new instance, and it keeps no view that was bound earlier.
     */
    protected StatusViewPresenter getPresenter() {
        if (statusViewPresenter == null) {
            statusViewPresenter = new StatusViewPresenter(getServiceProvider());
        }

        return statusViewPresenter;
    }

    @NotNull
    @Override
    public ListenableFuture<Void> resetAsync() {
        // Discards the presenter rather than clearing its view, so the next access starts over
        // from a new instance.
        statusViewPresenter = null;
        return MoreFutures.immediateNull();
    }

    @Override
    public StatusView getStatusView() {
        // An empty Optional from the presenter becomes null, which happens when no view was bound
        // or the bound view was null.
        return getPresenter().getStatusView().orElse(null);
    }
}
