package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.services.tool.ModifyToolInstallationsRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.ToolDetailsView;
import com.solnotix.core.models.view.UpdatePopoverView;
import com.solnotix.core.scan.ProductsCoordinator;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.license.LicenseStateEvent;
import com.solnotix.core.services.events.types.license.LicenseStateEventFilter;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 33: engine setup from the products tab. The Standard Edition setup stops at the missing licence, an
 * engine download ends in the controller's error, an engine recorded locally reaches the tiles (still not
 * ready to scan), and an update is offered in its popover.
 */
class ToolSetupJobTest {

    @Test
    void engineSetupIsRefusedAndALocalEngineReachesTheTiles() throws Exception {
        CallerUi fakes = new CallerUi();
        ControllerMessageFeed[] feed = new ControllerMessageFeed[1];
        try (StartedCore core = StartedCore.start(services -> {
            fakes.install(services);
            feed[0] = ControllerMessageFeed.install(services);
        })) {
            fakes.bind(core.services);
            core.get(EntitlementService.class).checkEntitlements();
            fakes.productsTab.awaitCall("layoutProductTiles");

            core.get(PluginEventService.class).notifyPluginEventListenersAsync(new LicenseStateEvent(),
                EnumSet.of(LicenseStateEventFilter.VALID_STANDARD_EDITION_LICENSE_IMPORTED));
            fakes.factory.awaitCall("showWelcomePopover");
            assertEquals(1, fakes.factory.calls("showDownloadPopover").size());

            ((Runnable) fakes.tools.get("COVERITY/main").awaitCall("setLink")[1]).run();
            Recorder.until(() -> fakes.factory.calls("showDownloadPopover").size() == 2);
            NotificationMessage refused = setup("coverity-analysis", LicensedToolsConfig.Type.Coverity,
                Map.of("state", "ERROR", "errorType", "Tool Download Error"));
            feed[0].receive(refused);
            assertEquals(refused, ((com.solnotix.core.models.messages.NotificationMessage) fakes.factory.awaitCall("showDefaultPopover")[1]).getMessage());

            Path tools = Paths.get(EnvironmentUtils.getWorkingDirectory(), "tools.json");
            byte[] recorded = Files.exists(tools) ? Files.readAllBytes(tools) : null;
            try {
                core.get(ControllerClientService.class).getToolService().orElseThrow().modifyToolInstallations(ModifyToolInstallationsRequest.newBuilder()
                    .setToolConfig(LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Sigma).setVersion("1.2.3")
                        .setInstallPath(Files.createTempFile("sigma", ".engine").toString())).build()).get();
                feed[0].receive(setup("sigma", LicensedToolsConfig.Type.Sigma, Map.of("state", "INSTALLED", "localToolVersion", "1.2.3")));
                Recorder<ToolDetailsView> sigmaRow = fakes.tools.get("STANDARD_EDITION/main");
                Recorder.until(() -> sigmaRow.calls("setVersion").size() == 2);
                assertEquals("v1.2.3", sigmaRow.calls("setVersion").get(1)[0]);
                assertTrue(core.get(ToolStateService.class).isLocalSigmaToolsAvailable());
                assertFalse(core.get(EntitlementService.class).getCachedProductEntitlement().isAnyProductReadyToScan());
            } finally {
                if (recorded == null) {
                    Files.deleteIfExists(tools);
                } else {
                    Files.write(tools, recorded);
                }
            }

            core.get(ProductsCoordinator.class).showUpdatePopover(LicensedToolsConfig.Type.Sigma, "2.0.0", () -> { });
            Recorder<UpdatePopoverView> update = fakes.popover(UpdatePopoverView.class);
            assertEquals("Update Rapid Scan Static", update.awaitCall("setTitle")[0]);
            assertEquals("Version 2.0.0 of Rapid Scan Static is available. Rapid Scan Static checks your source code for security issues "
                + "as you type.", update.awaitCall("setDetails")[0]);
        }
    }

    /**
     * A tool-setup message as the controller sends it on the event-notification stream.
     */
    private static NotificationMessage setup(String tool, LicensedToolsConfig.Type type, Map<String, String> meta) {
        Message.Severity severity = "ERROR".equals(meta.get("state")) ? Message.Severity.Error : Message.Severity.Info;
        return NotificationMessage.newBuilder().setId("tool.setup").setSeverity(severity).setDescription(tool + " setup")
            .setToolType(type).putMeta("tool", tool).putAllMeta(meta)
            .addAdditionalContent(NotificationMessage.AdditionalContent.newBuilder().setSourceId("problem.details")
                .setTitle("Engine download failed").setContent("Engine downloads are not possible with the stand-in controller."))
            .build();
    }
}
