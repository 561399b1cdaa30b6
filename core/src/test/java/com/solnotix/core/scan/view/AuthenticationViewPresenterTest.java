/*
 * Runs AuthenticationViewPresenter.handleCredentialsChange against an authentication service fake
 * that answers determineAuthTypeAsync with a given response and authenticateAsync with a given
 * error text. An empty error text is a successful sign-in. View calls, service calls and setup
 * actions go into three lists that signIn clears, so each check sees only the latest run. The
 * order shown is query the server's method first, sign in only when a password or key file is
 * present, then report status and run the setup action after a success.
 */
package com.solnotix.core.scan.view;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.Messages;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

import static com.solnotix.core.TestServices.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in steps of the authentication view: which step or status the controller's answers lead to.
 */
@ExtendWith(RunInline.class)
class AuthenticationViewPresenterTest {

    /**
     * Calls made on the view fake.
     */
    private final List<List<Object>> viewCalls = new ArrayList<>();
    /**
     * Calls made on the authentication service fake; signIns reads the authenticateAsync ones.
     */
    private final List<List<Object>> authentications = new ArrayList<>();
    /**
     * Each entry is the tool and the set-up flag the presenter passed to its setup action.
     */
    private final List<List<Object>> setups = new ArrayList<>();

    @Test
    void withoutASecretAPasswordServersMessageIsShownAsTheError() {
        // With no password the method query's message becomes the failed status for the Coverity
        // tool, and authenticateAsync is never called.
        signIn(new AuthenticationModel("", "https://connect", Type.Coverity), Type.Coverity,
            answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.CoverityConnect, "A user name is required."), "");
        assertEquals(List.of("A user name is required.", false, Type.Coverity), viewCall("showStatusText"));
        assertTrue(signIns().isEmpty());
    }

    @Test
    void aSecretSignsInAndTheAnswerDecidesTheStatusAndTheSetup() {
        AuthenticationModel model = new AuthenticationModel("bob", "https://hub", Type.Blackduck, "pw".toCharArray());
        AuthenticationViewPresenter presenter = signIn(model, Type.Blackduck, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "");
        // Sign-in argument order: user, method, server type, password as a string, URL, and key
        // file path, empty here.
        assertEquals(List.of("bob", AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, "pw", "https://hub", ""), signIns().get(0));
        assertEquals(List.of(Type.Blackduck), viewCall("showDoneStatus"));
        // The setup action gets Blackduck with false, the same value the view fake returns for
        // getDoToolSetupOnSuccess.
        assertEquals(List.of(Type.Blackduck, false), setups.get(0));
        assertEquals("https://hub", presenter.getPreviousState().getServerUrl());

        // Switching to a key file with an empty password still signs in, and the key path fills
        // the last argument slot.
        model.setAuthKeyFile("/keys/auth.key");
        model.setUseAuthKeyFile(true);
        model.setPassword(new char[0]);
        // With a null tool type success is shown as status text rather than showDoneStatus, still
        // naming the model's Blackduck tool.
        signIn(model, null, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "");
        assertEquals("/keys/auth.key", signIns().get(0).get(5));
        assertEquals(List.of(Messages.getMessage("AuthenticationSuccessMessage"), true, Type.Blackduck), viewCall("showStatusText"));

        // A non-empty sign-in answer is shown as a failed status, skips the setup action and
        // leaves the presenter unsuccessful with no previous state.
        presenter = signIn(model, Type.Blackduck, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "Wrong password");
        assertEquals(List.of("Wrong password", false, Type.Blackduck), viewCall("showStatusText"));
        assertTrue(setups.isEmpty());
        assertFalse(presenter.isAuthSuccessful());
        assertNull(presenter.getPreviousState());
    }

    @Test
    void aFailedQueryShowsTheServerFailureText() {
        // A failed method query shows the generic server failure text, and no sign-in follows.
        signIn(new AuthenticationModel("bob", "https://hub", Type.Blackduck, "pw".toCharArray()), Type.Blackduck,
            Futures.immediateFailedFuture(new IllegalStateException("unreachable")), "");
        assertEquals(List.of(Messages.getMessage("AuthenticationFailureWithServerText"), false, Type.Blackduck), viewCall("showStatusText"));
        assertTrue(signIns().isEmpty());
    }

    /**
     * An already completed answer, so the presenter's continuation runs during
     * handleCredentialsChange.
     */
    private static ListenableFuture<AuthenticationMethodResponse> answer(AuthenticationMethod method, ServerType serverType, String message) {
        return Futures.immediateFuture(AuthenticationMethodResponse.newBuilder().setAuthMethod(method).setServerType(serverType).setMessage(message).build());
    }

    /**
     * Builds a new presenter for every run, so state from an earlier sign-in cannot leak into the
     * next.
     */
    private AuthenticationViewPresenter signIn(AuthenticationModel model, Type toolType, ListenableFuture<AuthenticationMethodResponse> query, String signInError) {
        viewCalls.clear();
        authentications.clear();
        setups.clear();
        AuthenticationService authentication = fake(AuthenticationService.class, Map.of("determineAuthTypeAsync", query,
            "authenticateAsync", Futures.immediateFuture(signInError)), authentications);
        Map<Class<?>, Object> services = Map.of(AuthenticationService.class, authentication, StartupService.class, fake(StartupService.class, Map.of()));
        AuthenticationViewPresenter presenter = new AuthenticationViewPresenter(registry(services),
            fake(AuthenticationView.class, Map.of("getDoToolSetupOnSuccess", false), viewCalls), model);
        presenter.setSetupAction((tool, setUp) -> setups.add(List.of(tool, setUp)));
        presenter.handleCredentialsChange(toolType);
        return presenter;
    }

    /**
     * Arguments of the first recorded view call to the method, or null when there was none.
     */
    private List<Object> viewCall(String method) {
        return argumentsOf(viewCalls, method).stream().findFirst().orElse(null);
    }

    /** The arguments of the sign-ins sent to the controller. */
    private List<List<Object>> signIns() {
        return argumentsOf(authentications, "authenticateAsync");
    }
}
