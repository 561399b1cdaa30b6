/*
 * Records calls to a proxy built by CallerServices.answeringEmpty, keeping each argument array
 * under its method's name. Tests read the calls back by name, and awaitCall and last poll through
 * until because views are called from other threads. answering puts a custom answer in front of a
 * recorder: every call goes through the recorder's proxy first, so it is recorded even when the
 * custom answer replaces the return value.
 */
package com.solnotix.example;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * A recording fake of one of the caller's types (a view, a dialog service…): each call is kept with its
 * arguments and answered with an empty value, as the example's console form answers.
 */
public final class Recorder<T> {

    public final T proxy;
    /**
     * A concurrent map and copy-on-write lists, since calls arrive on the UI and background
     * threads while the test reads them. Overloads that share a name share one list.
     */
    private final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();

    private Recorder(Class<T> type) {
        // A call with no arguments comes in with null args and is stored as an empty array, so
        // readers can always index and measure it.
        proxy = CallerServices.answeringEmpty(type, (method, args) -> calls
            .computeIfAbsent(method.getName(), name -> new CopyOnWriteArrayList<>())
            .add(args == null ? new Object[0] : args));
    }

    public static <T> Recorder<T> of(Class<T> type) {
        return new Recorder<>(type);
    }

    /**
     * A fake of {@code type} that records each call in {@code recorder} and answers what {@code answer}
     * gives, or the recorder's empty value where it gives null.
     */
    public static <T> T answering(Class<T> type, Recorder<T> recorder, BiFunction<Method, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                // Object's own methods are answered by identity and by the simple type name, and
                // they are not recorded.
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode")
                    ? System.identityHashCode(proxy) : type.getSimpleName();
            }
            Object recorded;
            try {
                recorded = method.invoke(recorder.proxy, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            Object answered = answer.apply(method, args);
            // A null answer falls back to the recorder's empty value, so answer needs to handle
            // only the methods it cares about.
            return answered != null ? answered : recorded;
        }));
    }

    /**
     * Waits up to ten seconds for {@code condition}: presenters work on the UI and background threads.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        until(condition, () -> "Not reached within 10 s");
    }

    private static void until(Callable<Boolean> condition, Supplier<String> failure) throws Exception {
        // The condition is checked before the deadline, so one that is already true returns at
        // once; an exception thrown by the condition ends the wait.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError(failure.get());
            }
            Thread.sleep(20);
        }
    }

    public List<Object[]> calls(String method) {
        // Returns a copy, so calls made later do not change the list the caller holds.
        return new ArrayList<>(calls.getOrDefault(method, List.of()));
    }

    /**
     * The arguments of the first call to {@code method}, waiting up to ten seconds for it: presenters call
     * their views on the UI thread.
     */
    public Object[] awaitCall(String method) throws Exception {
        // Index 0 is always present: awaitCalls returns only a non-empty snapshot, and the
        // recorded lists only grow.
        return awaitCalls(method).get(0);
    }

    /** The arguments of the latest call to {@code method}, once there is one. */
    public Object[] last(String method) throws Exception {
        List<Object[]> made = awaitCalls(method);
        return made.get(made.size() - 1);
    }

    private List<Object[]> awaitCalls(String method) throws Exception {
        // The failure names every method that was called, to show what came instead.
        until(() -> !calls(method).isEmpty(), () -> "No call to " + method + "; calls: " + calls.keySet());
        return calls(method);
    }
}
