package com.solnotix.core.scan.view;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.LicensedToolsConfig.Type;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.AuthenticationMethodResponse;
import com.solnotix.core.models.view.AuthenticationModel;
import com.solnotix.core.models.view.AuthenticationView;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.ThreadingService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.Messages;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The sign-in steps of the authentication view: which step or status the controller's answers lead to.
 */
class AuthenticationViewPresenterTest {

    private final List<List<Object>> viewCalls = new ArrayList<>();
    private final List<List<Object>> signIns = new ArrayList<>();
    private final List<List<Object>> setups = new ArrayList<>();

    @BeforeAll
    static void runEverythingInline() {
        Threading.setThreadingServiceSupplier(() -> fake(ThreadingService.class, Map.of("isMainThread", false, "isBackgroundThread", false,
            "switchToMainThreadAsync", Futures.immediateVoidFuture(), "switchToBackgroundThreadAsync", Futures.immediateVoidFuture(),
            "getMainThreadExecutorService", MoreExecutors.newDirectExecutorService(),
            "getBackgroundThreadExecutorService", MoreExecutors.newDirectExecutorService()), null));
    }

    @AfterAll
    static void reset() {
        Threading.reset();
    }

    @Test
    void withoutASecretTheInitialStepShowsWhatTheServerAsksFor() {
        signIn(new AuthenticationModel("alice", "https://polaris", Type.Coverity), Type.Coverity,
            answer(AuthenticationMethod.Token, ServerType.CoverityOnPolaris, "Use a token"), "");
        AuthenticationView.SSOStepState step = (AuthenticationView.SSOStepState) viewCall("showAccessTokenStep").get(0);
        assertEquals(ServerType.CoverityOnPolaris, step.serverType);
        assertEquals("Use a token", step.ssoIntroText);

        signIn(new AuthenticationModel("alice", "https://connect", Type.Coverity), Type.Coverity,
            answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.CoverityConnect, ""), "");
        assertNotNull(viewCall("showPasswordStep"));

        signIn(new AuthenticationModel("", "https://connect", Type.Coverity), Type.Coverity,
            answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.CoverityConnect, "A user name is required."), "");
        assertEquals(List.of("A user name is required.", false, Type.Coverity), viewCall("showStatusText"));
        assertTrue(signIns.isEmpty());
    }

    @Test
    void aSecretSignsInAndTheAnswerDecidesTheStatusAndTheSetup() {
        AuthenticationModel model = new AuthenticationModel("bob", "https://hub", Type.Blackduck, "pw".toCharArray());
        AuthenticationViewPresenter presenter = signIn(model, Type.Blackduck, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "");
        assertEquals(List.of("bob", AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, "pw", "https://hub", ""), signIns.get(0));
        assertEquals(List.of(Type.Blackduck), viewCall("showDoneStatus"));
        assertEquals(List.of(Type.Blackduck, false), setups.get(0));
        assertEquals("https://hub", presenter.getPreviousState().getServerUrl());

        model.setAuthKeyFile("/keys/auth.key");
        model.setUseAuthKeyFile(true);
        model.setPassword(new char[0]);
        signIn(model, null, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "");
        assertEquals("/keys/auth.key", signIns.get(0).get(5));
        assertEquals(List.of(Messages.getMessage("AuthenticationSuccessMessage"), true, Type.Blackduck), viewCall("showStatusText"));

        presenter = signIn(model, Type.Blackduck, answer(AuthenticationMethod.UnknownAuthenticationMethod, ServerType.BlackDuckHub, ""), "Wrong password");
        assertEquals(List.of("Wrong password", false, Type.Blackduck), viewCall("showStatusText"));
        assertTrue(setups.isEmpty());
        assertFalse(presenter.isAuthSuccessful());
        assertNull(presenter.getPreviousState());
    }

    @Test
    void aFailedQueryShowsTheServerFailureText() {
        signIn(new AuthenticationModel("bob", "https://hub", Type.Blackduck, "pw".toCharArray()), Type.Blackduck,
            Futures.immediateFailedFuture(new IllegalStateException("unreachable")), "");
        assertEquals(List.of(Messages.getMessage("AuthenticationFailureWithServerText"), false, Type.Blackduck), viewCall("showStatusText"));
        assertTrue(signIns.isEmpty());
    }

    private static ListenableFuture<AuthenticationMethodResponse> answer(AuthenticationMethod method, ServerType serverType, String message) {
        return Futures.immediateFuture(AuthenticationMethodResponse.newBuilder().setAuthMethod(method).setServerType(serverType).setMessage(message).build());
    }

    private AuthenticationViewPresenter signIn(AuthenticationModel model, Type toolType, ListenableFuture<AuthenticationMethodResponse> query, String signInError) {
        viewCalls.clear();
        signIns.clear();
        setups.clear();
        AuthenticationService authentication = fake(AuthenticationService.class, Map.of("determineAuthTypeAsync", query,
            "authenticateAsync", Futures.immediateFuture(signInError)), signIns);
        Map<Class<?>, Object> services = Map.of(AuthenticationService.class, authentication, StartupService.class, fake(StartupService.class, Map.of(), null));
        AuthenticationViewPresenter presenter = new AuthenticationViewPresenter(new AbstractServiceProvider() {
            @Override
            protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
                return clazz.cast(services.get(clazz));
            }

            @Override
            protected <T> @NotNull ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
                return ImmutableList.of();
            }
        }, fake(AuthenticationView.class, Map.of("getDoToolSetupOnSuccess", false), viewCalls), model);
        presenter.setSetupAction((tool, setUp) -> setups.add(List.of(tool, setUp)));
        presenter.handleCredentialsChange(toolType);
        return presenter;
    }

    private List<Object> viewCall(String method) {
        return viewCalls.stream().filter(call -> call.get(0).equals(method)).findFirst().map(call -> call.subList(1, call.size())).orElse(null);
    }

    private static <T> T fake(Class<T> type, Map<String, Object> answers, List<List<Object>> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            if (calls != null && (type != AuthenticationService.class || method.getName().equals("authenticateAsync"))) {
                List<Object> call = new ArrayList<>(type == AuthenticationService.class ? List.of() : List.of(method.getName()));
                Arrays.stream(args == null ? new Object[0] : args).map(arg -> arg instanceof char[] ? new String((char[]) arg) : arg).forEach(call::add);
                calls.add(call);
            }
            return answers.get(method.getName());
        }));
    }
}
