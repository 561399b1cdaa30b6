package com.solnotix.core.services.view;

import com.solnotix.core.models.view.ErrorStateEnum;
import com.solnotix.core.models.view.StatusView;
import com.solnotix.core.models.view.StatusViewTabEnum;

import org.jetbrains.annotations.Nullable;

/**
 * Represents a service interface that can be implemented to support creation and/or modification of the status view
 * presenter associated with the provided status view.
 */
public interface StatusViewPresenterProvider {
    /**
     * Creates a view presenter for the status view and associates it with the given status view.
     *
     * @param view The status view.
     */
    void bindToStatusView(@Nullable StatusView view);

    /**
     * Opens the given navigation panel of the status view, if applicable.
     *
     * @param selectedTab The status view tab selection.
     */
    void openSelectedNavigationPanel(StatusViewTabEnum selectedTab);

    /**
     * Makes the status view visible, if applicable.
     */
    void showStatusView();

    /**
     * Updates the status view associated with this class based on the given error state.
     *
     * @param error The error state to which the user interface should be updated.
     */
    void updateStatusView(ErrorStateEnum error);

    /**
     * Retrieves the status view associated with this class.
     *
     * @return The status view associated with this class.
     */
    StatusView getStatusView();
}
