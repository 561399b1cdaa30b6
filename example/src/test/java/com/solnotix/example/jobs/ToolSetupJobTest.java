/*
 * Runs engine setup through the products tab of a fake UI and checks each outcome the controller
 * reports. A Standard Edition licence event brings up the welcome popover and the download
 * popover. The COVERITY/main tile's link then ends in a download error offering two remediations.
 * Registering a local sigma file with the tool service lets the STANDARD_EDITION/main tile show
 * its version. Last, the update popover from ProductsCoordinator is checked for its title and
 * details.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.models.view.UpdatePopoverView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Engine setup from the products tab. The Standard Edition setup stops at the missing licence, an
 * engine download ends in the controller's download error, a setup with an engine recorded locally succeeds
 * and reaches the tiles (still not ready to scan), and an update is offered in its popover.
 */
class ToolSetupJobTest {

    @Test
    void engineSetupFailsToDownloadAndSucceedsWithALocalEngineThatReachesTheTiles() throws Exception {
        CallerUi fakes = new CallerUi();
        // Resources close in reverse order, so the core shuts down before SavedFile, which cleared
        // tools.json before startup.
        try (SavedFile tools = new SavedFile("tools.json").clear(); StartedCore core = StartedCore.start(fakes::install)) {
            fakes.bind(core.services);
            // The product tiles are awaited before any tile recorder is used.
            core.get(EntitlementService.class).checkEntitlements();
            fakes.productsTab.awaitCall("layoutProductTiles");

            core.get(PluginEventService.class).notifyPluginEventListenersAsync(new LicenseStateEvent(),
                EnumSet.of(LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED));
            fakes.factory.awaitCall("showWelcomePopover");
            // Exactly one download popover exists at this point. The tile link below must add the
            // second.
            assertEquals(1, fakes.factory.calls("showDownloadPopover").size());

            ((Runnable) fakes.tools.get("COVERITY/main").awaitCall("setLink")[1]).run();
            // Index 1 of the tile's setLink call is its click action, and running it starts the
            // download that fails.
            Recorder.until(() -> fakes.factory.calls("showDownloadPopover").size() == 2);
            // Index 1 of showDefaultPopover is the message, which must be flagged as both a
            // download error and an error state.
            NotificationMessage refused = (NotificationMessage) fakes.factory.awaitCall("showDefaultPopover")[1];
            assertTrue(refused.isToolDownloadError() && refused.isErrorState() && refused.isCoverityMessage());
            // The remediation ids must be the local-binary option followed by the retry option, in
            // that order.
            assertEquals(List.of("remediation.use.local.binary", "remediation.retry.download"), refused.getRemediationList().stream()
                .map(AdditionalContent::getRemediationActionsList).flatMap(List::stream).map(AdditionalContent.RemediationAction::getId).toList());

            // The install path is an empty file named sigma-1.2.3 in a new temporary directory.
            // The blocking get ensures it is recorded before the tile is clicked.
            core.get(ControllerClientService.class).getToolService().orElseThrow().modifyToolInstallations(ModifyToolInstallationsRequest.newBuilder()
                .setToolConfig(LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Sigma)
                    .setInstallPath(Files.createFile(Files.createTempDirectory("engines").resolve("sigma-1.2.3")).toString())).build()).get();
            Recorder<ToolDetailsView> sigmaRow = fakes.tools.get("STANDARD_EDITION/main");
            ((Runnable) sigmaRow.awaitCall("setLink")[1]).run();
            // Polls until one setVersion call on the tile carries v1.2.3, which matches the suffix
            // of that file name.
            Recorder.until(() -> sigmaRow.calls("setVersion").stream().anyMatch(call -> "v1.2.3".equals(call[0])));
            assertTrue(core.get(ToolStateService.class).isLocalSigmaToolsAvailable());
            // A locally recorded engine still leaves no product ready to scan.
            assertFalse(core.get(EntitlementService.class).getCachedProductEntitlement().isAnyProductReadyToScan());

            // The trailing empty Runnable is never run in this test. The popover view's recorder
            // is obtained from the fake UI afterwards.
            core.get(ProductsCoordinator.class).showUpdatePopover(LicensedToolsConfig.Type.Sigma, "2.0.0", () -> { });
            Recorder<UpdatePopoverView> update = fakes.popover(UpdatePopoverView.class);
            assertEquals("Update Rapid Scan Static", update.awaitCall("setTitle")[0]);
            assertEquals("Version 2.0.0 of Rapid Scan Static is available. Rapid Scan Static checks your source code for security issues "
                + "as you type.", update.awaitCall("setDetails")[0]);
        }
    }
}
