package com.solnotix.core.services.view;

import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.View;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Futures;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contracts the base presenter responsibilities, namely for binding a model to a view and handling updates from the view
 * to the model and vice versa.
 *
 * @param <TView>  The type of the view contract to which this presenter binds
 * @param <TModel> The type of the model to which this presenter binds
 */
public abstract class AbstractViewPresenter<TView extends View<TModel>, TModel extends Model> {
    /**
     * The logger instance scoped to this class.
     */
    private static final CSLogger logger = Logger.getLogger(AbstractViewPresenter.class);

    /**
     * The service provider to use to satisfy requests for services.
     */
    protected final ServiceProvider serviceProvider;

    /**
     * The view to which this presenter presents a model.
     */
    private TView view;

    /**
     * The model presented by this presenter.
     */
    private TModel model;

    /**
     * Flag indicating whether this presenter has been initialized.
     */
    private boolean initialized = false;

    /**
     * Constructs a new class instance.
     *
     * @param serviceProvider The service provider to use to satisfy requests for services, cannot be <c>null</c>.
     * @param view            The view to be bound to this presenter.
     * @param model           The model to be bound to this presenter.
     */
    protected AbstractViewPresenter(
            @NotNull ServiceProvider serviceProvider,
            @Nullable TView view,
            @Nullable TModel model) {
        Preconditions.checkNotNull(serviceProvider);

        this.serviceProvider = serviceProvider;

        this.view = view;
        this.model = model;
        // Hands the model to the view on the main thread. With a null view or model this only
        // stores the model.
        initView(model);

        StartupService startupService = serviceProvider.getService(StartupService.class);
        // Each presenter subscribes exactly once, and the startup service then calls initialize.
        // Overrides must call super.initialize() for the run-once guard to apply. A manual call
        // before or after startup makes the subscribed call throw.
        startupService.subscribeStartupListener(this::initialize);
    }

    /**
     * Marks this presenter as initialized once startup has finished; may only run once.
     */
    protected synchronized void initialize() {
        // Synchronized, so two concurrent calls cannot both pass this check.
        if (this.initialized) {
            IllegalStateException exception =
                    new IllegalStateException(
                            "This presenter was already initialized! 'initialize()' cannot be called more than once "
                                    + "and should never be manually called. 'AbstractViewPresenter' is responsible for "
                                    + "subscribing 'initialize()' to the 'StartupService'. Subclasses need only "
                                    + "override 'initialize()' and add their own logic.");

            logger.error(exception);
            throw exception;
        }

        this.initialized = true;
    }

    /**
     * Sets the view which this presenter controls.
     *
     * @param view The view which to bind.
     */
    public final void setView(@Nullable TView view) {
        this.view = view;
        // Re-pushes the current model to the newly set view. If no model is set, the view receives
        // nothing.
        getModel().ifPresent(this::initView);
    }

    /**
     * Retrieves the view which this presenter controls.
     *
     * @return The view bound to this presenter.
     */
    @NotNull
    public final Optional<TView> getView() {
        return Optional.ofNullable(this.view);
    }

    /**
     * Sets the model which this presenter controls.
     *
     * @param model The model to bind.
     */
    public final void setModel(@Nullable TModel model) {
        // Only stores the model. The view is not updated; initView does that.
        this.model = model;
    }

    /**
     * Retrieves the model bound to this presenter.
     *
     * @return The model bound to this presenter.
     */
    @NotNull
    protected final Optional<TModel> getModel() {
        return Optional.ofNullable(this.model);
    }

    /**
     * @deprecated Sets this.model to the model passed in and, if a view is present, hands the model to the view on
     * the main thread.
     */
    @Deprecated
    protected void initView(TModel taskModel) {
        this.model = taskModel;

        // The view is captured now, but setModel runs later on the main thread. A view replaced in
        // between still receives this model.
        getView().ifPresent(resolvedView -> Fluent.beginOnMainThread().thenAsync(unused -> {
            resolvedView.setModel(taskModel);
            return Futures.immediateVoidFuture();
        }));
    }

    /**
     * Retrieves the service provider associated with this presenter.
     *
     * @return The service provider for this presenter.
     */
    protected final ServiceProvider getServiceProvider() {
        return this.serviceProvider;
    }
}
