/*
 * Base for popover presenters. It stores the notification being shown and shows the close button
 * only if isCloseable allows it. The view's close action runs the callback supplied at
 * construction.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.models.view.PopoverView;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.view.AbstractViewPresenter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PopoverPresenter<TView extends PopoverView<TModel>, TModel extends Model> extends AbstractViewPresenter<TView, TModel> {
    /**
     * Message most recently passed to parseNotification; null until the first call.
     */
    private NotificationMessage notification;
    private final Runnable closeCallback;

    protected PopoverPresenter(@NotNull ServiceProvider serviceProvider, @Nullable TView view, @Nullable TModel model, Runnable closeCallback) {
        super(serviceProvider, view, model);
        this.closeCallback = closeCallback;
    }

    @Override
    protected void initView(TModel model) {
        super.initView(model);
        getView().ifPresent(view -> {
            view.setOnCloseAction(this::closeAction);
        });
    }

    public void parseNotification(NotificationMessage notification) {
        this.notification = notification;
        setCloseButtonVisible(isCloseable(notification));
    }

    public void setCloseButtonVisible(boolean isVisible) {
        getView().ifPresent(view -> {
            view.setCloseButtonVisible(isVisible);
        });
    }

    protected NotificationMessage getNotificationMessage() {
        return notification;
    }

    private void closeAction() {
        closeCallback.run();
    }

    /**
     * A null message counts as closeable. Setup messages that are not authentication errors and
     * report no local tools found cannot be closed.
     */
    protected boolean isCloseable(NotificationMessage message) {
        if (message == null) {
            return true;
        }
        else if (!message.isAuthenticationError() && message.isSetupMessage() && !message.isLocalToolsFound()) {
            return false;
        }
        return true;
    }
}
