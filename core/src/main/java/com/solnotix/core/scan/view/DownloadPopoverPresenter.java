/*
 * Presenter for the download popover: after the superclass handles a notification, it hands the
 * whole message to the view to redraw its content.
 */
package com.solnotix.core.scan.view;

import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.DownloadPopoverView;
import com.solnotix.core.models.view.Model;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.utils.Fluent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DownloadPopoverPresenter extends PopoverPresenter<DownloadPopoverView, Model> {

    public DownloadPopoverPresenter(@NotNull ServiceProvider serviceProvider,
                                    @Nullable DownloadPopoverView view,
                                    Runnable closeCallback) {
        // Uses an empty anonymous Model because this presenter stores nothing in it.
        super(serviceProvider, view, new Model() {
        }, closeCallback);
    }

    @Override
    public void parseNotification(NotificationMessage notification) {
        super.parseNotification(notification);

        // The view update is scheduled with Fluent.beginOnMainThread rather than run on the
        // caller's thread.
        getView().ifPresent(view -> Fluent.beginOnMainThread().then(() -> view.updateContent(notification)));
    }
}
