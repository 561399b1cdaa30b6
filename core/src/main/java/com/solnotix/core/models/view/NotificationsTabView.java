package com.solnotix.core.models.view;

import com.solnotix.core.models.messages.NotificationMessage;

import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Popover-capable view of the notifications tab, backed by NotificationsTabModel.
 */
public interface NotificationsTabView extends PopoverDisplayingView<NotificationsTabModel> {

    /**
     * Sets the action that defines how the ui behaves when user makes selection.
     * @param onMouseClickAction - Consumer object which takes action based on the clicked element.
     */
    void setOnMouseClickAction(@NotNull Consumer<Integer> onMouseClickAction);

    /**
     * Sets the selection for the UI alerts tab pane on event alert is clicked.
     * @param index Index of the alert which is selected by the user.
     */
    void selectAlertAtIndex(int index);

    /**
     *  Wrapper that populates the current message list by creating a new Model.
     *  @param currentMessages - List of messages that is used to populate the UI.
     */
    void updateAlerts(List<NotificationMessage> currentMessages);

    /***
     * Current user selected alert in the table.
     * @return Integer value of the current selected alerts index.
     */
    int getSelectedAlertIndex();

    /**
     * Count of current alerts present in the table.
     */
    void updateAlertsCount();

    /**
     * Action that describes what should happen when state of the alerts change in total count.
     * @param onAlertsCountChanged - Consumer object which takes the in the current count of alerts displayed.
     */
    void setOnAlertsCountChanged(Consumer<Integer> onAlertsCountChanged);

    /**
     * Sets the alert selected action.
     * @param onAlertSelected - Setter for the handling display when user selects particular alert.
     */
    void setOnAlertSelected(Consumer<Integer> onAlertSelected);
}
