package com.solnotix.core.services.impl;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.services.analysis.Occurrence;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ThreadingService;
import com.solnotix.core.services.concurrent.Threading;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * What the service tests here share: work run inline, fakes answering named methods, a registry of them, and
 * issues built as the core builds those of a local scan.
 */
final class ServiceFakes {

    private ServiceFakes() {
    }

    static void runInline() {
        Threading.setThreadingServiceSupplier(() -> fake(ThreadingService.class, Map.of("switchToMainThreadAsync", Futures.immediateVoidFuture(),
            "switchToBackgroundThreadAsync", Futures.immediateVoidFuture(), "getMainThreadExecutorService", MoreExecutors.newDirectExecutorService(),
            "getBackgroundThreadExecutorService", MoreExecutors.newDirectExecutorService())));
    }

    /**
     * A fake of {@code type}: a named method answers its value, or what its {@code Function} of the arguments gives;
     * the others answer an empty value.
     */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            if (answer instanceof Function<?, ?> function) {
                return ((Function<Object[], Object>) function).apply(args);
            } else if (answer != null) {
                return answer;
            }
            Class<?> returned = method.getReturnType();
            return returned == boolean.class ? (Object) false : returned == ListenableFuture.class ? Futures.immediateFuture(null)
                : returned == Optional.class ? Optional.empty() : returned == ImmutableList.class ? ImmutableList.of() : null;
        }));
    }

    /** A registry answering the given services, and a fake with empty answers for any other. */
    static ServiceProvider services(Map<Class<?>, Object> services) {
        return new ServiceProvider() {
            @Override
            public <T> T getService(Class<T> serviceClass) {
                Object service = services.get(serviceClass);
                return serviceClass.cast(service != null ? service : fake(serviceClass, Map.of()));
            }

            @Override
            public <T> ImmutableList<T> getProviders(Class<T> providerClass) {
                return ImmutableList.of();
            }
        };
    }

    /** A Coverity issue with one occurrence in {@code file}, its events on {@code lines}, the first one the main event. */
    static SASTIssue issue(String id, String file, int... lines) {
        Occurrence.Builder occurrence = Occurrence.newBuilder().setFilePath(file).setLineNumber(lines[0]);
        for (int line : lines) {
            occurrence.addEvents(Event.newBuilder().setFilePath(file).setLineNumber(line)
                .setEventType(line == lines[0] ? Event.Type.MainEvent : Event.Type.Event));
        }
        return (SASTIssue) IssueFactory.create(com.solnotix.controller.v1.services.analysis.Issue.newBuilder()
            .setTool(LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Coverity).setToolDomain(LicensedToolsConfig.ToolDomainType.SAST))
            .setCoverity(com.solnotix.controller.v1.services.analysis.Issue.Coverity.newBuilder().setIssueId(id).addOccurrences(occurrence)).build());
    }
}
