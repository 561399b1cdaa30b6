package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.messages.NotificationMessage;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Model for the the alerts tab.
 * Implementation for storing alerts as a map.
 * Also contains the currently selected alert.
 */
@SuppressWarnings("JavadocMethod")
public class NotificationsTabModel implements Model {

    /**
     * Keyed by alert id in insertion order, and that order defines every index in this class.
     * Re-adding an existing id replaces the value but keeps its position.
     */
    private final LinkedHashMap<String, NotificationMessage> alerts = new LinkedHashMap<>();
    private NotificationMessage selected;

    /**
     * Fetches all available alerts in an immutable copy.
     * @return List of all currently active alerts for Code Sight.
     */
    public synchronized List<NotificationMessage> getAlerts() {
        Collection<NotificationMessage> alertCollection = alerts.values();
        // Returns a snapshot. ImmutableList.copyOf throws on null values, so null alerts must
        // never be stored.
        return ImmutableList.copyOf(alertCollection);
    }

    /**
     * Adds or update the new alert when called.
     * @param newAlert - Can be a new alert or an updated alert.
     */
    public synchronized void addOrUpdateAlert(NotificationMessage newAlert) {
        String id = newAlert.getId();
        // newAlert must not be null. An alert whose id is already present replaces the old one in
        // place.
        alerts.put(id, newAlert);
    }

    /**
     * Helper method for getting the index of a given alert.
     * @param alert
     * @return Integer instance of the position of the given alert.
     */
    private synchronized int getIndexOfAlert(NotificationMessage alert) {
        // Matches by equals against a fresh snapshot; returns -1 when the alert is absent or null.
        return getAlerts().indexOf(alert);
    }

    /**
     * Remove an alert from the dataset.
     * @param alert - Alert to be removed.
     */
    public synchronized void removeAlert(NotificationMessage alert) {
        // Both positions are taken before removal, because removing shifts later indexes. The
        // selection is cleared when the positions match, including when both are -1.
        int index = getIndexOfAlert(alert);
        int indexOfSelected = getIndexOfAlert(selected);
        if (index == indexOfSelected) {
            selected = null;
        }
        String id = alert.getId();

        alerts.remove(id);
    }

    /**
     * Removes setup error with Sigma or Blackduck notifications.
     * This method will only be called in success cases when a tool is setup.
     * @param tool Tool which was setup successfully
     */
    public void removeSetupErrorNotification(LicensedToolsConfig.Type tool) {
        // Walk backwards so removals don't shift the alerts still to be checked
        for (int i = getAlertsCount() - 1; i >= 0; i--) {
            // The loop holds no lock; each count, lookup and removal copies the list or takes the
            // lock on its own.
            NotificationMessage message = getAlertAtIndex(i);
            // Only error-state messages of the tool that was just set up are removed.
            if (message != null && message.isErrorState()) {
                if (message.isBlackDuckMessage() && tool == LicensedToolsConfig.Type.Blackduck) {
                    removeAlert(message);
                } else if (message.isSigmaMessage() && tool == LicensedToolsConfig.Type.Sigma) {
                    removeAlert(message);
                }
            }
        }
    }

    /**
     * Gets integer instance of the currently selected alert.
     * @return integer index of the selected alert in the model.
     */
    public synchronized int getSelectedIndex() {
        return getIndexOfAlert(selected);
    }

    /**
     * Sets the current selected alert used by the model.
     * @param index integer instance of the selected alert.
     */
    public synchronized void setSelection(int index) {
        // -1, or an index at or past the end, clears the selection.
        if (index == -1 || index >= getAlertsCount()) {
            selected = null;
        } else {
            NotificationMessage currentAlert = getAlertAtIndex(index);
            setSelection(currentAlert);
        }
    }

    /**
     * Returns null for an index at or past the end. Not synchronized itself, but it reads through
     * the synchronized getAlerts.
     */
    private NotificationMessage getAlertAtIndex(int index) {
        NotificationMessage currentAlert = null;
        List<NotificationMessage> alertList  = getAlerts();
        if (alertList.size() > index) {
            currentAlert = alertList.get(index);
        }
        return currentAlert;
    }

    private synchronized int getAlertsCount() {
        return alerts.size();
    }

    /**
     * Returns the index of the currently selected alert.
     * @param message - Message object that has to be selected by the model.
     * @return integrer index of the given message currently selected.
     */
    public synchronized int setSelection(NotificationMessage message) {
        // A null message leaves the current selection unchanged and returns -1. A message not in
        // the map is still stored as selected, and -1 is returned.
        if (message == null) {
            return -1;
        }
        selected = message;
        return getSelectedIndex();
    }

    /**
     * Returns the alert object that is currently selected.
     * @return currently selectd Alert.
     */
    public synchronized NotificationMessage getSelectedAlert() {
        return selected;
    }

    /**
     * Return the notification message object that corresponds to either an authentication
     * or tooling setup related error. 
     * @param productTileEnum - Type of tool which is setup.
     * @return Returns the notification related to an authentication or setup error. If no notification found, 
     *                 return null.
     */
    public NotificationMessage getAuthOrToolSetupRelatedMessage(ProductTileEnum productTileEnum) {

        // For any other tile, both flags are false and the method returns null.
        boolean isBlackDuck = productTileEnum == ProductTileEnum.BLACKDUCK;
        boolean isCoverity = productTileEnum == ProductTileEnum.COVERITY;

        // Returns the first match in insertion order.
        for (int i = 0; i < getAlertsCount(); i++) {
            NotificationMessage message = getAlertAtIndex(i);

            if (message == null) {
                continue;
            }

            // && binds tighter than ||, so an update-available message matches even when it is not
            // in an error state.
            if (message.isErrorState() && (message.isAuthenticationError() || message.isSetupMessage())
                    || message.isUpdateAvailableMessage()) {

                if (isBlackDuck && message.isBlackDuckMessage()) {
                    return message;
                }

                if (isCoverity && message.isCoverityMessage()) {
                    return message;
                }
            }
        }
        return null;
    }

}
