/*
 * Points the plugin configuration at a temporary regular file as its working directory, then
 * starts the core on a background thread with its status-view provider and UI component factory
 * replaced by recording proxies. When the core asks for the working-directory popover, the factory
 * proxy builds a real WorkingDirectoryPopoverPresenter over a recorded IdePopover and hands it to
 * the test through a future. The test then drives the popover as a user would. It checks that the
 * chosen folder is saved and that startup finishes there with a reachable controller, and it
 * finally restores the original configuration file.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.StatusViewTabEnum;
import com.solnotix.core.models.view.WorkingDirectoryPopoverView;
import com.solnotix.core.models.view.WorkingDirectoryView;
import com.solnotix.core.scan.view.WorkingDirectoryPopoverPresenter;
import com.solnotix.core.services.UiComponentFactory;
import com.solnotix.core.services.impl.PluginConfigurationServiceImpl;
import com.solnotix.core.services.view.StatusViewPresenterProvider;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.core.utils.log.Logger;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** A refused working directory is replaced by the one chosen in the Products tab, and startup is retried there. */
class WorkingDirectoryJobTest {

    @Test
    @SuppressWarnings("unchecked")
    void refusedDirectoryIsReplacedByTheChosenOneAndStartupRetried() throws Exception {
        // The real configuration file in the default home folder is overwritten, so its bytes are
        // kept for the finally block; null means there was none, and the file is deleted instead.
        Path configFile = Paths.get(EnvironmentUtils.getDefaultBlackDuckHomePath(), "code_sight_plugin.json");
        byte[] original = Files.exists(configFile) ? Files.readAllBytes(configFile) : null;
        // A regular file, so the desktop folder that the core places under the working directory
        // cannot be created inside it.
        Path refused = Files.createTempFile("not-a-folder", "");
        Path chosen = Files.createTempDirectory("working-directory");
        Logger.getLogger(WorkingDirectoryJobTest.class).info("Refused working directory " + refused + ", chosen " + chosen);
        Files.createDirectories(configFile.getParent());
        Files.writeString(configFile, "{\"workingDirectory\": \"" + refused + "\"}");
        CallerUi ui = new CallerUi();
        Recorder<StatusViewPresenterProvider> statusViews = Recorder.of(StatusViewPresenterProvider.class);
        Recorder<IdePopover> popover = Recorder.of(IdePopover.class);
        Recorder<UiComponentFactory> factory = Recorder.of(UiComponentFactory.class);
        CompletableFuture<WorkingDirectoryPopoverPresenter> shown = new CompletableFuture<>();
        try {
            // Startup runs off the test thread so the test can answer the popover while startup is
            // in progress; a checked failure is wrapped so that get reports it.
            CompletableFuture<StartedCore> starting = CompletableFuture.supplyAsync(() -> {
                try {
                    return StartedCore.start(services -> {
                        services.replaceService(StatusViewPresenterProvider.class, Recorder.answering(StatusViewPresenterProvider.class,
                            statusViews, (method, args) -> method.getName().equals("getStatusView") ? ui.statusView : null));
                        services.replaceService(UiComponentFactory.class, Recorder.answering(UiComponentFactory.class,
                            factory, (method, args) -> {
                                if (!method.getName().equals("showWorkingDirectoryPopover")) {
                                    return null;
                                }
                                // Arguments 1 to 3 are the offered directory, the message and a
                                // runnable, as checked below. Completing the future hands the
                                // presenter to the waiting test, and join then returns it at once.
                                shown.complete(new WorkingDirectoryPopoverPresenter(services, popover.proxy, (String) args[1], (String) args[2], (Runnable) args[3]));
                                return shown.join();
                            }));
                    });
                } catch (Exception e) {
                    throw new CompletionException(e);
                }
            });

            // Bounded waits keep a startup that never asks for the popover from hanging the test.
            WorkingDirectoryPopoverPresenter presenter = shown.get(1, TimeUnit.MINUTES);
            assertEquals(StatusViewTabEnum.PRODUCTS, statusViews.awaitCall("openSelectedNavigationPanel")[0]);
            ui.productsTab.awaitCall("showPopover");
            Object[] offered = factory.awaitCall("showWorkingDirectoryPopover");
            // The core offers the refused path with desktop appended, together with the
            // write-error text.
            assertEquals(refused.resolve("desktop").toString(), offered[1]);
            assertEquals(Messages.getMessage("WorkingDirectoryWriteErrorText"), offered[2]);

            ((Consumer<String>) popover.awaitCall("setOnDirectorySelected")[0]).accept(chosen.toString());
            // Selecting a folder must be validated and reported as valid before continue is
            // clicked.
            assertArrayEquals(new Object[] {true, Messages.getMessage("WorkingDirectoryValid")}, popover.awaitCall("updateDirectoryStatusUI"));
            ((Consumer<String>) popover.awaitCall("setOnContinueClicked")[0]).accept(chosen.toString());
            // Waits for the controller to start in the chosen folder before reading the saved
            // configuration.
            popover.awaitCall("onControllerStarted");
            // The configuration keeps the chosen folder itself, while the effective working
            // directory checked below adds desktop.
            assertEquals(chosen.toString(), PluginConfigurationServiceImpl.getInstance().getWorkingDirectory());
            ((Runnable) popover.awaitCall("setOnCloseAction")[0]).run();

            // Startup is collected only after the popover's close action has run, and closing the
            // core stops it again.
            try (StartedCore core = starting.get(1, TimeUnit.MINUTES)) {
                assertEquals(chosen.resolve("desktop").toString(), EnvironmentUtils.getWorkingDirectory());
                assertTrue(Files.isDirectory(chosen.resolve("desktop").resolve("controller")));
                // An echo round trip proves the core reached the controller started in the new
                // folder.
                assertEquals("ping", core.get(ControllerClientService.class).getControlService().orElseThrow()
                    .echo(EchoRequest.newBuilder().setMessage("ping").build()).getMessage());
            }
        } finally {
            if (original == null) {
                Files.deleteIfExists(configFile);
            } else {
                Files.write(configFile, original);
            }
            // Recomputes the logger's output file location after the configuration is restored and
            // before the chosen folder is removed.
            Logger.updateLoggingOutputFileLocation();
            Files.delete(refused);
            FileUtils.deleteDirectory(chosen.toFile());
        }
    }

    /** The IDE's working-directory popover, which is also the working-directory view. */
    interface IdePopover extends WorkingDirectoryPopoverView, WorkingDirectoryView {
    }
}
