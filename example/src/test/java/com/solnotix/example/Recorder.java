package com.solnotix.example;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A recording fake of one of the caller's types (a view, a dialog service…): each call is kept with its
 * arguments and answered with an empty value, as the example's console form answers.
 */
public final class Recorder<T> {

    public final T proxy;
    private final Map<String, List<Object[]>> calls = new ConcurrentHashMap<>();

    private Recorder(Class<T> type) {
        proxy = CallerServices.answeringEmpty(type, (method, args) -> calls
            .computeIfAbsent(method.getName(), name -> new CopyOnWriteArrayList<>())
            .add(args == null ? new Object[0] : args));
    }

    public static <T> Recorder<T> of(Class<T> type) {
        return new Recorder<>(type);
    }

    public List<Object[]> calls(String method) {
        return new ArrayList<>(calls.getOrDefault(method, List.of()));
    }

    /**
     * The arguments of the first call to {@code method}, waiting up to ten seconds for it: presenters call
     * their views on the UI thread.
     */
    public Object[] awaitCall(String method) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!calls.containsKey(method)) {
            if (System.nanoTime() > end) {
                throw new AssertionError("No call to " + method + "; calls: " + calls.keySet());
            }
            Thread.sleep(20);
        }
        return calls.get(method).get(0);
    }
}
