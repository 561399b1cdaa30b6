package com.solnotix.core.services.view;

import com.solnotix.core.models.view.StatusView;

import org.jetbrains.annotations.Nullable;

/**
 * Binds the notifications tab to a status view. The view may be null.
 */
public interface NotificationsPresenterProvider {
    /**
     * Creates a view presenter for notifications and associates it with the given notifications view.
     *
     * @param view The notifications view object.
     */
    void bindNotificationsTabToStatusView(@Nullable StatusView view);
}
