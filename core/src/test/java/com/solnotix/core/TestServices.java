/*
 * Supplies the fakes and registries that the core's tests build on. fake() wraps an interface in a
 * dynamic proxy that answers by method name from a map and can record each call. Most other
 * helpers are built on it: RunInline installs a fake ThreadingService, context() builds a fake
 * AnalysisContextService, services() falls back to empty fakes, and argumentsOf() reads back what
 * fake() recorded. registry() instead chains real ProviderFactory instances behind a map, and
 * issue() builds a SASTIssue through IssueFactory from a controller proto.
 */
package com.solnotix.core;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.services.analysis.AnalysisContext;
import com.solnotix.controller.services.analysis.Event;
import com.solnotix.controller.services.analysis.Occurrence;
import com.solnotix.core.models.issues.SASTIssue;
import com.solnotix.core.models.issues.factories.IssueFactory;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.ProviderFactory;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.ThreadingService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.impl.AbstractServiceProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.junit.jupiter.api.extension.AfterAllCallback;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

/**
 * What the core's unit tests share: work run inline, fakes answering named methods (and recording their calls),
 * registries of them, the analysis context, and issues built as the core builds those of a local scan.
 */
public final class TestServices {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestServices() {
    }

    /** For {@code @ExtendWith}: the test class's main-thread and background work runs at once on the calling thread. */
    public static final class RunInline implements BeforeAllCallback, AfterAllCallback {
        @Override
        public void beforeAll(ExtensionContext context) {
            // Each call of the supplier builds a new fake. Both thread switches answer an already
            // completed future, and both executor services are direct ones, so any submitted work
            // runs on the submitting thread before execute returns.
            Threading.setThreadingServiceSupplier(() -> fake(ThreadingService.class, Map.of("switchToMainThreadAsync", Futures.immediateVoidFuture(),
                "switchToBackgroundThreadAsync", Futures.immediateVoidFuture(), "getMainThreadExecutorService", MoreExecutors.newDirectExecutorService(),
                "getBackgroundThreadExecutorService", MoreExecutors.newDirectExecutorService())));
        }

        @Override
        public void afterAll(ExtensionContext context) {
            // Pairs with the supplier set in beforeAll and runs once the class's last test has
            // finished.
            Threading.reset();
        }
    }

    /**
     * The same fake, without call recording.
     */
    public static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return fake(type, answers, null);
    }

    /**
     * A fake of {@code type}: a named method answers its value, or what its {@code Function} of the arguments gives;
     * the others answer an empty value. Each call is added to {@code calls} (when given) as its method name followed
     * by its arguments, a {@code char[]} as a String.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fake(Class<T> type, Map<String, Object> answers, @Nullable List<List<Object>> calls) {
        // Every method of the proxy reaches this handler, including equals, hashCode and toString;
        // type.cast only confirms that the proxy implements the one interface given.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // The Object methods are answered here, before recording and before the answer
                // map, so they never appear in calls. Equality is identity, and toString gives the
                // interface's name.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : type.getName();
            }
            if (calls != null) {
                List<Object> call = new ArrayList<>(List.of(method.getName()));
                // args is null for a method without parameters, which then records just its name.
                // A char[] is copied into a String so that recorded calls compare by content:
                // m("ann", new char[] {'x'}) is recorded as [m, ann, x].
                Arrays.stream(args == null ? new Object[0] : args).map(arg -> arg instanceof char[] chars ? new String(chars) : arg).forEach(call::add);
                calls.add(call);
            }
            // Answers are keyed by name alone, so all overloads of one name share an answer;
            // Map.of rejects null values, so a named method cannot be set to answer null this way.
            Object answer = answers.get(method.getName());
            if (answer instanceof Function<?, ?> function) {
                // Any Function found is applied to the raw args array, which is null for no
                // parameters. A method that should itself return a Function therefore needs a
                // Function that returns it.
                return ((Function<Object[], Object>) function).apply(args);
            } else if (answer != null) {
                return answer;
            }
            // Defaults match the declared return type exactly. Primitive boolean gets false,
            // ListenableFuture gets a completed future of null, Optional gets empty and
            // ImmutableList gets empty; every other type, including List or other interfaces, gets
            // null.
            Class<?> returned = method.getReturnType();
            return returned == boolean.class ? (Object) false : returned == ListenableFuture.class ? Futures.immediateFuture(null)
                : returned == Optional.class ? Optional.empty() : returned == ImmutableList.class ? ImmutableList.of() : null;
        }));
    }

    /** The project's analysis context, with the default id. */
    public static AnalysisContextService context() {
        // Every other method of the context answers fake()'s empty defaults.
        return fake(AnalysisContextService.class, Map.of("getContextId", AnalysisContext.Id.getDefaultInstance()));
    }

    /** The arguments of each call to {@code method} among the recorded {@code calls}, in order. */
    public static List<List<Object>> argumentsOf(List<List<Object>> calls, String method) {
        // call.get(0) is the method name that fake() put first, and subList drops it, giving views
        // over the recorded calls. For calls [[a,1],[b],[a,2]] and method a, this gives [[1],[2]].
        return calls.stream().filter(call -> call.get(0).equals(method)).map(call -> call.subList(1, call.size())).toList();
    }

    /** A registry answering the given services, and a fake with empty answers for any other. */
    public static ServiceProvider services(Map<Class<?>, Object> services) {
        return new ServiceProvider() {
            @Override
            public <T> T getService(Class<T> serviceClass) {
                Object service = services.get(serviceClass);
                // A service missing from the map gets a new fake on every call. Two lookups of it
                // therefore give two different objects, and nothing recorded or set on one shows
                // through the other.
                return serviceClass.cast(service != null ? service : fake(serviceClass, Map.of()));
            }

            @Override
            public <T> ImmutableList<T> getProviders(Class<T> providerClass) {
                // No providers are registered here, whatever class is asked for.
                return ImmutableList.of();
            }
        };
    }

    /**
     * A caller's registry as the core's own: the given services, else what the first of the factories makes; a service
     * that none gives is refused.
     */
    public static AbstractServiceProvider registry(Map<Class<?>, Object> services, ProviderFactory... factories) {
        return new AbstractServiceProvider() {
            @Override
            protected <T> T getServiceImpl(@NotNull Class<T> clazz) {
                Object service = services.get(clazz);
                // The map wins. Otherwise the factories are asked in the order given, each with
                // this registry so that what it makes can look up its own dependencies here.
                // Asking stops at the first non-null result, and if every factory gives null, null
                // is returned.
                return service != null ? clazz.cast(service)
                    : Arrays.stream(factories).map(factory -> factory.create(clazz, this)).filter(made -> made != null).findFirst().orElse(null);
            }

            @Override
            protected @NotNull <T> ImmutableList<T> getProvidersImpl(@NotNull Class<T> clazz) {
                return ImmutableList.of();
            }
        };
    }

    /** A Coverity issue with one occurrence in {@code file}, its events on {@code lines}, the first one the main event. */
    public static SASTIssue issue(String id, String file, int... lines) {
        // lines must hold at least one number or lines[0] throws; the occurrence itself sits on
        // the first line.
        Occurrence.Builder occurrence = Occurrence.newBuilder().setFilePath(file).setLineNumber(lines[0]);
        // Every line equal to the first is marked MainEvent, so issue("1", "A.java", 5, 9, 5)
        // gives events at 5 (main), 9 and 5 (main).
        for (int line : lines) {
            occurrence.addEvents(Event.newBuilder().setFilePath(file).setLineNumber(line)
                .setEventType(line == lines[0] ? Event.Type.MainEvent : Event.Type.Event));
        }
        // The cast relies on IssueFactory building a SASTIssue for this tool type in the SAST
        // domain.
        return (SASTIssue) IssueFactory.create(com.solnotix.controller.v1.services.analysis.Issue.newBuilder()
            .setTool(LicensedToolsConfig.newBuilder().setType(LicensedToolsConfig.Type.Coverity).setToolDomain(LicensedToolsConfig.ToolDomainType.SAST))
            .setCoverity(com.solnotix.controller.v1.services.analysis.Issue.Coverity.newBuilder().setIssueId(id).addOccurrences(occurrence)).build());
    }
}
