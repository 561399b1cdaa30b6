package com.solnotix.core.services.view;

/**
 * Interface for the provider that manages view state for the BlackDuck Details panel.
 */
public interface BlackDuckDetailsViewStateService {

    /**
     * Sets the project, component and popup identifiers in order to control the opening and closing of a popup.
     *
     * @param projectId   The BlackDuck project identifier.
     * @param componentId The BlackDuck component identifier.
     * @param popOpen The type of popup to open.
     */
    void setUpdateComponentPopoverOpen(String projectId, String componentId, String popOpen);

    /**
     * Retrieves the component identifier associated with the component details issue state popup.
     *
     * @return The issue popover component identifier.
     */
    String getPopoverOpenForIssue();

    /**
     * Retrieves the component identifier associated with the component details occurrence state popup.
     *
     * @return The occurrence popover component identifier.
     */
    String getPopoverOpenForOccurrence();

    /**
     * Retrieves the component identifier associated with the component details version state popup.
     *
     * @return The version popover component identifier.
     */
    String getPopoverOpenForVersion();

}
