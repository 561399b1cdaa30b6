/*
 * Wires a CallerUi of recording fakes into a started core, seeds an authentication error alert,
 * and signs in through an AuthenticationPopoverPresenter whose view asks for tool setup after
 * success. It then watches the notifications tab's updateAlerts calls. After sign-in the tab must
 * show an installation beginning and finally a tool download error. Clicking that row opens a
 * default popover whose sections offer the local-binary remediation. Asking the coordinator to
 * open the auth or setup alert again must rerun setup and open no second popover. SavedFile clears
 * user-config.json and tools.json for the test and puts them back afterwards.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.AuthenticationPopoverView;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.scan.view.AuthenticationPopoverPresenter;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Signing in to Black Duck with no local engine ends in the controller's download error, which the
 * notifications tab lists and opens in a popover that offers a local engine; with the server signed in, the alert
 * sets the tool up again. Black Duck sign-in errors stay out while Black Duck isn't entitled.
 */
@SuppressWarnings("unchecked")
class NotificationsTabJobTest {

    @Test
    void signInWithNoLocalEngineListsTheDownloadErrorThatOpensItsRemediationOrSetsTheToolUpAgain() throws Exception {
        CallerUi fakes = new CallerUi();
        // Resources close in reverse order, so the core stops before the two files are restored,
        // and both files are cleared before the core starts.
        try (SavedFile userConfig = new SavedFile("user-config.json").clear(); SavedFile tools = new SavedFile("tools.json").clear();
             StartedCore core = StartedCore.start(fakes::install)) {
            // install is handed to start so the fakes are registered while services are built;
            // bind can only follow once core.services exists.
            fakes.bind(core.services);
            core.get(EntitlementService.class).checkEntitlements();
            // Waiting for layoutProductTiles makes the alert work below begin only after the
            // products tab has been laid out.
            fakes.productsTab.awaitCall("layoutProductTiles");
            NotificationsCoordinator notifications = core.get(NotificationsCoordinator.class);
            // This alert is the one the sign-in should replace; the final list must hold a single
            // message, so the alert may not stay beside the download error.
            notifications.addOrUpdateAlert(new NotificationMessage(com.solnotix.controller.NotificationMessage.newBuilder().setId("tool.setup")
                .setSeverity(Message.Severity.Error).setToolType(LicensedToolsConfig.Type.Blackduck).putMeta("tool", "blackduck")
                .putMeta("state", "ERROR").putMeta("errorType", "Authentication").build()));

            Recorder<AuthenticationPopoverView> signIn = Recorder.of(AuthenticationPopoverView.class);
            // The view answers getDoToolSetupOnSuccess with true and every other getter with null,
            // so a successful sign-in goes on to set the tool up, which yields the installation
            // and download-error alerts awaited below.
            new AuthenticationPopoverPresenter(core.services, Recorder.answering(AuthenticationPopoverView.class, signIn,
                (method, args) -> method.getName().equals("getDoToolSetupOnSuccess") ? true : null), () -> { }, LicensedToolsConfig.Type.Blackduck);
            ((Consumer<String>) signIn.awaitCall("setOnUsernameChanged")[0]).accept("bob");
            ((Consumer<String>) signIn.awaitCall("setOnServerUrlChanged")[0]).accept("https://hub.example.invalid");
            ((Consumer<char[]>) signIn.awaitCall("setOnPasswordChanged")[0]).accept("token".toCharArray());
            ((Consumer<LicensedToolsConfig.Type>) signIn.awaitCall("setOnChangeCredentialsAction")[0]).accept(LicensedToolsConfig.Type.Blackduck);
            // showDoneStatus with the tool type confirms that the credentials went through before
            // the alert sequence is checked.
            assertEquals(LicensedToolsConfig.Type.Blackduck, signIn.awaitCall("showDoneStatus")[0]);
            // Starting from update 0 covers every updateAlerts call since the core started.
            Recorder.until(() -> settledOnDownloadError(fakes, 0));
            List<NotificationMessage> alerts = (List<NotificationMessage>) fakes.notificationsTab.last("updateAlerts")[0];
            assertEquals(1, alerts.size());
            assertTrue(alerts.get(0).isBlackDuckMessage());

            ((Consumer<Integer>) fakes.notificationsTab.awaitCall("setOnMouseClickAction")[0]).accept(0);
            // Clicking index 0 must pass the very same message object to the popover factory.
            assertSame(alerts.get(0), fakes.factory.awaitCall("showDefaultPopover")[1]);
            fakes.notificationsTab.awaitCall("showPopover");
            assertTrue(fakes.popover(DefaultPopoverView.class).calls("addSection").stream().map(section -> (AdditionalContent) section[1])
                .anyMatch(section -> section.getRemediationActionsList().stream().anyMatch(action -> action.getId().equals("remediation.use.local.binary"))));

            // Counting the updates so far lets the second wait judge only the updates that follow
            // the reopen.
            int updates = fakes.notificationsTab.calls("updateAlerts").size();
            notifications.openAuthOrToolSetupRelatedAlert(ProductTileEnum.BLACKDUCK);
            Recorder.until(() -> settledOnDownloadError(fakes, updates));
            // The count is still one popover, because with the server signed in, reopening reruns
            // setup instead of showing the alert again.
            assertEquals(1, fakes.factory.calls("showDefaultPopover").size());
        }
    }

    /**
     * Whether the tab, from its given update on, listed the beginning of an installation and then, last, the
     * controller's download error in its place.
     */
    private static boolean settledOnDownloadError(CallerUi fakes, int from) {
        // These are the updates from index from onward, in order. If there are none, anyMatch is
        // false and && keeps the get below from running on an empty list.
        List<List<NotificationMessage>> updates = fakes.notificationsTab.calls("updateAlerts").stream().skip(from)
            .map(call -> (List<NotificationMessage>) call[0]).toList();
        // The installation message may appear in any of those updates, but the download error must
        // be in the latest one, so an error that was later replaced does not count.
        return updates.stream().anyMatch(alerts -> alerts.stream().anyMatch(NotificationMessage::isBeginningInstallationMessage))
            && updates.get(updates.size() - 1).stream().anyMatch(NotificationMessage::isToolDownloadError);
    }
}
