/*
 * Signs in three ways against one started core and checks what the controller stores. The
 * credentials page applies a Coverity password login, and the Black Duck popover goes through the
 * access-token step. A Coverity popover is led to the password step, and the settings page loads
 * the saved Black Duck server. Stored servers are read back from the controller, by type, for the
 * current context, rather than from the views.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.ServerInfo;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetActiveServerInfoRequest;
import com.solnotix.controller.services.config.ServerInfoFilter;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationPopoverView;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.scan.view.AuthenticationPopoverPresenter;
import com.solnotix.core.scan.view.AuthenticationSettingsViewPresenter;
import com.solnotix.core.scan.view.PreferencesViewPresenter;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The credentials page, the popover and the settings page sign in to the analysis servers through the controller,
 * with an access token or a password as the controller answers for the server.
 */
@SuppressWarnings("unchecked")
class AuthenticationJobTest {

    @Test
    void pageAndPopoverSignInAndTheSettingsPageShowsTheSavedServer() throws Exception {
        // Deletes any user config left in the working directory by an earlier run, so this run
        // starts without it.
        Files.deleteIfExists(Paths.get(EnvironmentUtils.getWorkingDirectory(), "user-config.json"));
        try (StartedCore core = StartedCore.start(services -> { })) {
            Recorder<AuthenticationView> page = Recorder.of(AuthenticationView.class);
            // The page's model carries a Coverity user, server URL and password.
            PreferencesViewPresenter preferences = new PreferencesViewPresenter(core.services, page.proxy,
                new AuthenticationModel("alice", "https://connect.example.invalid", Type.Coverity, "secret".toCharArray()));
            // The presenter wires the page before apply is called; waiting for this call shows
            // that its setup has run.
            page.awaitCall("setOnChangeCredentialsAction");
            preferences.apply();
            // showStatusText receives the success message, true, and the tool type, in that order.
            assertArrayEquals(new Object[] {Messages.getMessage("AuthenticationSuccessMessage"), true, Type.Coverity}, page.awaitCall("showStatusText"));
            ServerInfo coverity = activeServer(core, ServerType.CoverityConnect);
            assertEquals("https://connect.example.invalid", coverity.getUrl());
            assertEquals("alice", coverity.getAuthInfo().getUserName());

            Recorder<AuthenticationPopoverView> popover = Recorder.of(AuthenticationPopoverView.class);
            // A popover for Black Duck, with a no-op first callback.
            new AuthenticationPopoverPresenter(core.services, popover.proxy, () -> { }, Type.Blackduck);
            ((Consumer<String>) popover.awaitCall("setOnUsernameChanged")[0]).accept("bob");
            ((Consumer<String>) popover.awaitCall("setOnServerUrlChanged")[0]).accept(" https://hub.example.invalid/ ");
            // The URL was given with spaces and a trailing slash, and the stored one checked below
            // has neither. This one sign-in action is used for both steps.
            Consumer<Type> signIn = (Consumer<Type>) popover.awaitCall("setOnChangeCredentialsAction")[0];
            // With no token entered yet, the first sign-in leads to the access-token step for the
            // hub server type.
            signIn.accept(Type.Blackduck);
            assertEquals(ServerType.BlackDuckHub, ((AuthenticationView.SSOStepState) popover.awaitCall("showAccessTokenStep")[0]).serverType);
            ((Consumer<String>) popover.awaitCall("setOnTokenChanged")[0]).accept("token");
            // The same action again, now with a token, completes the sign-in.
            signIn.accept(Type.Blackduck);
            assertEquals(Type.Blackduck, popover.awaitCall("showDoneStatus")[0]);
            assertEquals("https://hub.example.invalid", activeServer(core, ServerType.BlackDuckHub).getUrl());
            // The hub sign-in never asked for a password.
            assertTrue(popover.calls("showPasswordStep").isEmpty());

            Recorder<AuthenticationPopoverView> coverityPopover = Recorder.of(AuthenticationPopoverView.class);
            // A second popover, for Coverity, with the same URL as the page; its sign-in must stop
            // at the password step.
            new AuthenticationPopoverPresenter(core.services, coverityPopover.proxy, () -> { }, Type.Coverity);
            ((Consumer<String>) coverityPopover.awaitCall("setOnUsernameChanged")[0]).accept("carol");
            ((Consumer<String>) coverityPopover.awaitCall("setOnServerUrlChanged")[0]).accept("https://connect.example.invalid");
            ((Consumer<Type>) coverityPopover.awaitCall("setOnChangeCredentialsAction")[0]).accept(Type.Coverity);
            coverityPopover.awaitCall("showPasswordStep");

            // The settings page for the hub only, with a recorded view whose calls are not
            // checked.
            AuthenticationSettingsViewPresenter settings = new AuthenticationSettingsViewPresenter(core.services,
                Recorder.of(AuthenticationView.class).proxy, new ServerType[] {ServerType.BlackDuckHub});
            // The model loads asynchronously, so the test waits for the saved username before
            // checking the URL.
            Recorder.until(() -> "bob".equals(settings.getTestAccessor().getModel().getUserName()));
            assertEquals("https://hub.example.invalid", settings.getTestAccessor().getModel().getServerUrl());
            assertEquals("bob", settings.getTestAccessor().getModel().getUserName());
        }
    }

    /**
     * Builds a request with the current context id and one server type, then blocks on the
     * controller's answer; orElseThrow fails the test when no configuration service is present.
     */
    private static ServerInfo activeServer(StartedCore core, ServerType type) throws Exception {
        return core.get(ControllerClientService.class).getConfigurationService().orElseThrow()
            .getActiveServerInfoAsync(GetActiveServerInfoRequest.newBuilder()
                .setContextId(core.get(AnalysisContextService.class).getContextId())
                .setFilter(ServerInfoFilter.newBuilder().addServerTypes(type)).build())
            .get().getServerInfo();
    }
}
