/*
 * Drives the Polaris token page through a recorded view over a started core: the page first shows
 * the default Polaris URL and no stored token, the connection test runs, then Apply signs in. The
 * test then checks the authentication event, the success message, the stored-token flag and that
 * the active Polaris server keeps the URL as typed, trailing slash included. The controller
 * configuration is emptied first and put back in finally, so the page starts with no saved server
 * and later tests see the old state.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.issues.presenters.ServerAuthenticationPresenterImpl;
import com.solnotix.core.issues.presenters.ServerAuthenticationPresenterImpl.TestConnectionStatus;
import com.solnotix.core.issues.services.ServerAuthenticationModelProvider;
import com.solnotix.core.issues.views.ServerAuthenticationView;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEvent;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventFilter;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The Polaris token page tests the connection and signs in on Apply. */
class ServerTokenPageJobTest {

    @Test
    void applySignsInWithTheTokenAndTheControllerKeepsTheServer() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            GetConfigurationResponse saved = ServerFixtures.clear(core);
            try {
                // A blocking queue lets the test wait, with poll, for an event delivered on
                // another thread.
                BlockingQueue<AuthenticationStateEvent> events = new LinkedBlockingQueue<>();
                core.get(PluginEventService.class).addPluginEventListener((AuthenticationStateEventListener) events::add,
                    AuthenticationStateEventFilter.TEAM_VIEW_SERVERS);
                Recorder<ServerAuthenticationView> recorder = Recorder.of(ServerAuthenticationView.class);
                // The view answers a URL with a trailing slash and a token; every other getter
                // answers null.
                ServerAuthenticationView view = Recorder.answering(ServerAuthenticationView.class, recorder, (method, args) ->
                    switch (method.getName()) {
                        case "getUrl" -> ServerFixtures.POLARIS_URL + "/";
                        case "getToken" -> "secret".toCharArray();
                        default -> null;
                    });
                ServerAuthenticationPresenterImpl page =
                    new ServerAuthenticationPresenterImpl(core.services, view, ServerAuthenticationModelProvider.getPolarisModel());

                // Before any input the page shows the environment's default Polaris URL and
                // reports no stored token, yet already counts as modified.
                assertEquals(EnvironmentUtils.SOLNOTIX_DEFAULT_POLARIS_URL.getValue(), recorder.awaitCall("setUrl")[0]);
                assertEquals(false, recorder.awaitCall("setTokenIsStored")[0]);
                assertTrue(page.isModified());
                ((Runnable) recorder.awaitCall("setupView")[2]).run();
                // The third argument given to setupView is run as the test-connection action, and
                // success must be shown before Apply.
                Recorder.until(() -> recorder.calls("updateConnectionStatus").stream().anyMatch(call -> call[0] == TestConnectionStatus.SUCCESS));

                // Apply signs in with the URL and token the view answers.
                page.apply();
                // The first event after Apply is taken; if none comes within ten seconds, poll
                // returns null and the next line fails.
                AuthenticationStateEvent event = events.poll(10, TimeUnit.SECONDS);
                assertTrue(event.authentication.isSuccessful());
                assertEquals(ServerType.Polaris, event.authentication.getServerType());
                Recorder.until(() -> recorder.calls("updateConnectionStatus").stream()
                    .anyMatch(call -> Messages.getMessage("AuthenticationSuccessMessage").equals(call[1])));
                // After a successful sign-in the page marks the token as stored.
                assertEquals(true, recorder.last("setTokenIsStored")[0]);
                // The active Polaris server keeps the URL exactly as the view gave it, trailing
                // slash included.
                assertEquals(ServerFixtures.POLARIS_URL + "/", core.get(AuthenticationService.class).getActiveServerOfTypes(ServerType.Polaris)
                    .get(10, TimeUnit.SECONDS).getServerInfo().getUrl());
            } finally {
                // Runs even when an assertion fails, so the emptied configuration never outlives
                // this test.
                ServerFixtures.restore(core, saved);
            }
        }
    }
}
