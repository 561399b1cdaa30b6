package com.solnotix.example.jobs;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.ProductTileEnum;
import com.solnotix.core.scan.NotificationsCoordinator;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.EntitlementService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 37: the notifications tab lists the controller's alerts and opens an alert's popover, or with a signed-in
 * server sets the tool up; Black Duck sign-in errors stay out while Black Duck isn't entitled.
 */
class NotificationsTabJobTest {

    @Test
    void notificationsTabListsAlertsAndOpensThemOrSetsTheToolUpWithASignedInServer() throws Exception {
        Path userConfig = Paths.get(EnvironmentUtils.getWorkingDirectory(), "user-config.json");
        byte[] saved = Files.exists(userConfig) ? Files.readAllBytes(userConfig) : null;
        Files.deleteIfExists(userConfig);
        CallerUi fakes = new CallerUi();
        try (StartedCore core = StartedCore.start(fakes::install)) {
            fakes.bind(core.services);
            core.get(EntitlementService.class).checkEntitlements();
            fakes.productsTab.awaitCall("layoutProductTiles");
            NotificationsCoordinator notifications = core.get(NotificationsCoordinator.class);
            NotificationMessage scanError = message("scan.error", Map.of());
            NotificationMessage downloadError = message("tool.setup", Map.of("state", "ERROR", "errorType", "Tool Download Error"));

            notifications.addOrUpdateAlert(scanError);
            notifications.addOrUpdateAlert(message("tool.setup", Map.of("state", "ERROR", "errorType", "Authentication")));
            notifications.addOrUpdateAlert(downloadError);
            assertEquals(List.of(scanError, downloadError), fakes.notificationsTab.last("updateAlerts")[0]);

            @SuppressWarnings("unchecked")
            Consumer<Integer> click = (Consumer<Integer>) fakes.notificationsTab.awaitCall("setOnMouseClickAction")[0];
            click.accept(0);
            assertSame(scanError, fakes.factory.awaitCall("showDefaultPopover")[1]);
            fakes.notificationsTab.awaitCall("showPopover");

            notifications.openAuthOrToolSetupRelatedAlert(ProductTileEnum.BLACKDUCK);
            assertSame(downloadError, fakes.factory.calls("showDefaultPopover").get(1)[1]);

            assertEquals("", core.get(AuthenticationService.class).authenticateAsync("", AuthenticationMethod.Token, ServerType.BlackDuckHub,
                "token".toCharArray(), "https://hub.example.com", "").get());
            notifications.openAuthOrToolSetupRelatedAlert(ProductTileEnum.BLACKDUCK);
            Recorder.until(() -> ((NotificationMessage) ((List<?>) fakes.notificationsTab.last("updateAlerts")[0]).get(1)).isBeginningInstallationMessage());
            assertEquals(2, fakes.factory.calls("showDefaultPopover").size());
        } finally {
            if (saved == null) {
                Files.deleteIfExists(userConfig);
            } else {
                Files.write(userConfig, saved);
            }
        }
    }

    /**
     * A Black Duck message as the controller sends it, with the given meta entries.
     */
    private static NotificationMessage message(String id, Map<String, String> meta) {
        return new NotificationMessage(com.solnotix.controller.NotificationMessage.newBuilder().setId(id).setSeverity(Message.Severity.Error)
            .setDescription(id).setToolType(LicensedToolsConfig.Type.Blackduck).putMeta("tool", "blackduck").putAllMeta(meta)
            .addAdditionalContent(com.solnotix.controller.NotificationMessage.AdditionalContent.newBuilder()
                .setSourceId("problem.details").setTitle(id + " title").setContent(id + " details"))
            .build());
    }
}
