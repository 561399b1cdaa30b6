/*
 * Drives NotificationsTabModel's alert list with messages that differ only in id, description and
 * the "tool" and "state" metadata. The model keeps one alert per id, so a later message with a
 * known id replaces the earlier one in its slot. The selected index shifts when an alert before it
 * is removed. Setup messages are found for a product tile through their "tool" meta and removed by
 * tool type.
 */
package com.solnotix.core.models.view;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.core.models.messages.NotificationMessage;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The notifications tab's alert list: one alert per id in arrival order, the selection, and the setup
 * errors that a product tile opens or a finished setup removes.
 */
class NotificationsTabModelTest {

    @Test
    void anUpdatedAlertKeepsItsPlaceAndRemovingTheSelectedAlertClearsTheSelection() {
        NotificationsTabModel model = new NotificationsTabModel();
        NotificationMessage scan = message("scan.error", "", "", "first");
        NotificationMessage welcome = message("welcome.message", "", "", "");
        model.addOrUpdateAlert(scan);
        model.addOrUpdateAlert(welcome);
        NotificationMessage rescan = message("scan.error", "", "", "second");
        // Same id as scan, so it takes scan's slot at index 0 instead of being appended; the list
        // still equals [scan, welcome], which shows alert equality here does not depend on the
        // description.
        model.addOrUpdateAlert(rescan);
        assertEquals(List.of(scan, welcome), model.getAlerts());
        assertSame(rescan, model.getAlerts().get(0));

        // Selecting index 1 and then removing the alert before it moves the selection to 0, so it
        // still points at welcome; removing the last alert leaves nothing selected.
        model.setSelection(1);
        model.removeAlert(scan);
        assertSame(welcome, model.getSelectedAlert());
        assertEquals(0, model.getSelectedIndex());
        model.removeAlert(welcome);
        assertNull(model.getSelectedAlert());
    }

    @Test
    void setupErrorsAreFoundForTheirProductAndRemovedForTheirTool() {
        NotificationsTabModel model = new NotificationsTabModel();
        // The scan.error message also names blackduck, so the tile lookup must skip it for the
        // tool.setup one; a coverity-analysis message in UPDATE_AVAILABLE state is still returned
        // for the COVERITY tile.
        NotificationMessage scan = message("scan.error", "blackduck", "", "");
        NotificationMessage blackDuck = message("tool.setup", "blackduck", "ERROR", "");
        NotificationMessage sigma = message("tool.setup", "sigma", "ERROR", "");
        NotificationMessage coverity = message("tool.setup", "coverity-analysis", "UPDATE_AVAILABLE", "");
        List.of(scan, blackDuck, sigma, coverity).forEach(model::addOrUpdateAlert);

        assertSame(blackDuck, model.getAuthOrToolSetupRelatedMessage(ProductTileEnum.BLACKDUCK));
        assertSame(coverity, model.getAuthOrToolSetupRelatedMessage(ProductTileEnum.COVERITY));
        assertNull(model.getAuthOrToolSetupRelatedMessage(ProductTileEnum.STANDARD_EDITION));

        // Only the sigma setup message goes, and the remaining alerts keep their order.
        model.removeSetupErrorNotification(LicensedToolsConfig.Type.Sigma);
        assertEquals(List.of(scan, blackDuck, coverity), model.getAlerts());
    }

    /**
     * Every message carries both meta keys, empty where a case does not use them.
     */
    private static NotificationMessage message(String id, String tool, String state, String description) {
        return new NotificationMessage(com.solnotix.controller.NotificationMessage.newBuilder().setId(id).setDescription(description)
            .putMeta("tool", tool).putMeta("state", state).build());
    }
}
