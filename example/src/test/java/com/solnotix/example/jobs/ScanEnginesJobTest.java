/*
 * Registers engine binaries through three preference presenters on recording views and checks both
 * the status messages the views receive and what the controller's tool service reports as active.
 * In the first core, a chosen file that is deleted before apply is refused, and so are a missing
 * path and a file name without a version. In that core, sigma-2024.3.0 installs as version
 * 2024.3.0 and a zip registers as Type.Blackduck. The second core, started inside the same
 * SavedFile resources, shows that engine again, discards a newer choice on reset and installs it
 * on apply. Matches are made by polling recorded calls, since updates arrive asynchronously.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.tool.GetInstalledToolsRequest;
import com.solnotix.controller.services.tool.GetInstalledToolsResponse;
import com.solnotix.controller.services.tool.SetupToolRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.RapidScanSCALocalBinaryView;
import com.solnotix.core.models.view.RapidScanSCAModel;
import com.solnotix.core.models.view.RapidScanStaticLocalBinaryModel;
import com.solnotix.core.models.view.RapidScanStaticLocalBinaryView;
import com.solnotix.core.models.view.ScanEnginesLocalBinaryModel;
import com.solnotix.core.models.view.ScanEnginesLocalBinaryView;
import com.solnotix.core.scan.view.RapidScanSCAPreferencesViewPresenter;
import com.solnotix.core.scan.view.RapidScanStaticPreferencesViewPresenter;
import com.solnotix.core.scan.view.ScanEnginesPreferencesViewPresenter;
import com.solnotix.core.services.AnalysisContextObservationService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ToolSetupEventService;
import com.solnotix.core.services.impl.ToolStateService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The scan-engine pages register local engine binaries with the controller, which takes each engine's
 * version from its file name and refuses one that is gone or has no version; a registered engine is still shown
 * after a restart.
 */
@SuppressWarnings("unchecked")
class ScanEnginesJobTest {

    @Test
    void pagesRegisterEnginesWithTheirVersionsAndShowThemAfterARestart() throws Exception {
        // Both cores use this folder, so the engine registered by the first is still on disk when
        // the second starts.
        Path folder = Files.createTempDirectory("engines");
        Path sigma = Files.createFile(folder.resolve("sigma-2024.3.0"));
        // Both cores run inside these SavedFile resources, which are closed only after the second
        // core has checked the registration.
        try (SavedFile tools = new SavedFile("tools.json"); SavedFile config = new SavedFile("user-config.json")) {
            try (StartedCore core = StartedCore.start(services -> { })) {
                // Created so it exists when chosen, then deleted before apply, to cover a file
                // that vanishes between choice and apply.
                Path gone = Files.createFile(folder.resolve("sigma-2024.2.0"));
                Recorder<RapidScanStaticLocalBinaryView> rapidStatic = Recorder.of(RapidScanStaticLocalBinaryView.class);
                RapidScanStaticPreferencesViewPresenter page = new RapidScanStaticPreferencesViewPresenter(core.services, rapidStatic.proxy, new RapidScanStaticLocalBinaryModel());
                ((Consumer<String>) rapidStatic.awaitCall("setOnSigmaChosenFile")[0]).accept(gone.toString());
                assertTrue(page.isModified());
                Files.delete(gone);
                page.apply();
                awaitCall(rapidStatic, "updateSigmaStatusMessage", false, Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"));
                // After a refused apply the page stays modified and the controller's stored
                // location is not the deleted path.
                assertTrue(page.isModified());
                assertNotEquals(gone.toString(), sigmaLocation(core));

                Recorder<ScanEnginesLocalBinaryView> engines = Recorder.of(ScanEnginesLocalBinaryView.class);
                new ScanEnginesPreferencesViewPresenter(core.services, engines.proxy, new ScanEnginesLocalBinaryModel());
                Consumer<String> chooseSigma = (Consumer<String>) engines.awaitCall("setOnSigmaChosenFile")[0];
                // Three choices in turn: a path that does not exist, an existing file named just
                // sigma with no version, then sigma-2024.3.0, which installs with the version
                // 2024.3.0 taken from its name.
                chooseSigma.accept(folder.resolve("no-such-engine").toString());
                awaitCall(engines, "updateSigmaStatusMessage", false, Messages.getMessage("PreferencesViewScanEnginesProvidedPathDoesNotExists"));
                chooseSigma.accept(Files.createFile(folder.resolve("sigma")).toString());
                awaitCall(engines, "updateSigmaStatusMessage", false, Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful"));
                chooseSigma.accept(sigma.toString());
                awaitCall(engines, "updateSigmaStatusMessage", true,
                    MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticInstalledSuccessfully"), "2024.3.0"));
                // The stored location is written asynchronously after the success message, so poll
                // until it matches.
                Recorder.until(() -> sigma.toString().equals(sigmaLocation(core)));
                assertTrue(installed(core, Type.Sigma, sigma));
                // Choosing the versionless file again must be refused a second time, without
                // undoing the registration made above.
                Object[] refused = {false, Messages.getMessage("PreferencesViewScanEnginesStaticInstallationUnsuccessful")};
                chooseSigma.accept(folder.resolve("sigma").toString());
                // count() == 2 because the same refusal was already recorded once for this file
                // above.
                Recorder.until(() -> engines.calls("updateSigmaStatusMessage").stream().filter(call -> Arrays.equals(call, refused)).count() == 2);
                // Gives any late status update time to arrive, so the check below sees the final
                // message and not just the second refusal.
                Thread.sleep(500);
                assertArrayEquals(refused, engines.last("updateSigmaStatusMessage"));

                // A versioned zip chosen on the SCA page must give a true status flag and appear
                // as the active Type.Blackduck tool at that path.
                Path blackDuck = Files.createFile(folder.resolve("blackduck-9.1.0.zip"));
                Recorder<RapidScanSCALocalBinaryView> sca = Recorder.of(RapidScanSCALocalBinaryView.class);
                new RapidScanSCAPreferencesViewPresenter(core.services, sca.proxy, new RapidScanSCAModel());
                ((Consumer<String>) sca.awaitCall("setOnBDChosenFile")[0]).accept(blackDuck.toString());
                assertEquals(true, sca.awaitCall("updateBDStatusMessage")[0]);
                assertTrue(installed(core, Type.Blackduck, blackDuck));
            }

            try (StartedCore core = StartedCore.start(services -> { })) {
                // Poll until tool state reports local tools, so the page is built only after the
                // first core's registration has been loaded.
                Recorder.until(() -> core.get(ToolStateService.class).isLocalSigmaToolsAvailable());
                Recorder<RapidScanStaticLocalBinaryView> rapidStatic = Recorder.of(RapidScanStaticLocalBinaryView.class);
                RapidScanStaticPreferencesViewPresenter page = new RapidScanStaticPreferencesViewPresenter(core.services, rapidStatic.proxy, new RapidScanStaticLocalBinaryModel());
                // The new page fills its input with the registered path and reports that engine as
                // currently configured.
                awaitCall(rapidStatic, "updateSigmaInput", sigma.toString());
                awaitCall(rapidStatic, "updateSigmaStatusMessage", true,
                    MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticCurrentlyConfigured"), "2024.3.0"));

                Path newer = Files.createFile(folder.resolve("sigma-2024.4.1"));
                Consumer<String> chooseSigma = (Consumer<String>) rapidStatic.awaitCall("setOnSigmaChosenFile")[0];
                // Choosing a newer file reports success, but it is only pending: reset discards it
                // and the controller still lists the older one as active.
                chooseSigma.accept(newer.toString());
                awaitCall(rapidStatic, "updateSigmaStatusMessage", true,
                    MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticInstalledSuccessfully"), "2024.4.1"));
                page.reset();
                assertTrue(installed(core, Type.Sigma, sigma));
                // Refreshing the observed tool states must still report the older version.
                assertEquals("2024.3.0", core.get(AnalysisContextObservationService.class).updateStateOfInstalledTools(contextId(core)).stream()
                    .filter(tool -> tool.getToolType() == Type.Sigma).findFirst().orElseThrow().getVersion());
                // A dry-run setup of that tool must raise a setup notification carrying the
                // registered local version; the listener is added before the request so the event
                // cannot be missed.
                List<NotificationMessage> setup = new CopyOnWriteArrayList<>();
                core.get(ToolSetupEventService.class).addListener(setup::add);
                core.get(ControllerClientService.class).getToolService().orElseThrow().setupToolsAsync(SetupToolRequest.newBuilder()
                    .setIsDryRun(true).setContextId(contextId(core)).addTool(Type.Sigma).build()).get();
                Recorder.until(() -> setup.stream().anyMatch(message -> "2024.3.0".equals(message.getLocalToolVersion())));
                // A page opened after the reset shows the older engine as currently configured,
                // not the discarded choice.
                Recorder<RapidScanStaticLocalBinaryView> reopened = Recorder.of(RapidScanStaticLocalBinaryView.class);
                new RapidScanStaticPreferencesViewPresenter(core.services, reopened.proxy, new RapidScanStaticLocalBinaryModel());
                awaitCall(reopened, "updateSigmaStatusMessage", true,
                    MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticCurrentlyConfigured"), "2024.3.0"));

                // The first page's callback still works after reset; applying now reports the
                // newer version as applied and makes it the active install.
                chooseSigma.accept(newer.toString());
                page.apply();
                awaitCall(rapidStatic, "updateSigmaStatusMessage", true,
                    MessageFormat.format(Messages.getMessage("PreferencesViewScanEnginesStaticAppliedSuccessfully"), "2024.4.1"));
                assertTrue(installed(core, Type.Sigma, newer));
            }
        }
    }

    /**
     * Reads the stored installation location from the controller's user configuration through
     * ServerFixtures.
     */
    private static String sigmaLocation(StartedCore core) throws Exception {
        return ServerFixtures.configuration(core).getUserConfig().getSigmaConfig().getInstallationLocation().getValue();
    }

    /**
     * True only if an active installed tool of that type has the path, made absolute and
     * normalized, as its install path.
     */
    private static boolean installed(StartedCore core, Type type, Path path) throws Exception {
        GetInstalledToolsResponse tools = core.get(ControllerClientService.class).getToolService().orElseThrow()
            .getInstalledToolsAsync(GetInstalledToolsRequest.newBuilder().setContextId(contextId(core)).build()).get();
        return tools.getInstalledToolsList().stream().anyMatch(tool -> tool.getActive() && tool.getFoundTool().getType() == type
            && tool.getFoundTool().getInstallPath().equals(path.toAbsolutePath().normalize().toString()));
    }

    private static AnalysisContext.Id contextId(StartedCore core) {
        return core.get(AnalysisContextService.class).getContextId();
    }

    /**
     * Polls until some recorded call of that method has exactly these arguments in order;
     * Arrays.equals compares element by element, so a boolean flag must be passed as an equal
     * Boolean.
     */
    private static void awaitCall(Recorder<?> view, String method, Object... args) throws Exception {
        Recorder.until(() -> view.calls(method).stream().anyMatch(call -> Arrays.equals(call, args)));
    }
}
