package com.solnotix.example.jobs;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shared by the server-page job tests: answering fakes, a wait, sign-in, and the controller configuration saved and put back. */
final class ServerFixtures {

    static final String POLARIS_URL = "https://polaris.example.com";

    private ServerFixtures() {
    }

    /** A fake that records each call and answers what {@code answer} gives, else the recorder's empty value. */
    static <T> T answering(Class<T> type, Recorder<T> recorder, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object recorded;
            try {
                recorded = method.invoke(recorder.proxy, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Object answered = method.getDeclaringClass() == Object.class ? null : answer.apply(method, args);
            return answered != null ? answered : recorded;
        }));
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Not reached within 10 s");
            }
            Thread.sleep(20);
        }
    }

    static void signInToPolaris(StartedCore core) throws Exception {
        assertEquals("", core.get(AuthenticationService.class)
            .authenticateAsync("", AuthenticationMethod.Token, ServerType.Polaris, "token".toCharArray(), POLARIS_URL, "")
            .get(10, TimeUnit.SECONDS));
    }

    static GetConfigurationResponse configuration(StartedCore core) throws Exception {
        return config(core).getConfiguration(GetConfigurationRequest.newBuilder()
            .setContextId(core.get(AnalysisContextService.class).getContextId()).build()).get(10, TimeUnit.SECONDS);
    }

    static void restore(StartedCore core, GetConfigurationResponse saved) throws Exception {
        config(core).updateConfiguration(UpdateConfigurationRequest.newBuilder()
            .setUserConfig(saved.getUserConfig()).setWorkspaceConfig(saved.getWorkspaceConfig()).build()).get(10, TimeUnit.SECONDS);
    }

    private static ConfigurationService config(StartedCore core) {
        return core.get(ControllerClientService.class).getConfigurationService().orElseThrow();
    }
}
