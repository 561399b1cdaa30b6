package com.solnotix.core.services.concurrent;

import com.solnotix.core.services.ThreadingService;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Threading's dispatch to the main or the background thread, with single-thread executors standing in for them.
 */
class ThreadingTest {
    private static final ListeningExecutorService MAIN = executor("test-main");
    private static final ListeningExecutorService BACKGROUND = executor("test-background");

    @BeforeAll
    static void install() {
        Threading.setThreadingServiceSupplier(() -> new ThreadingService() {
            @Override
            public boolean isMainThread() {
                return Thread.currentThread().getName().equals("test-main");
            }

            @Override
            public boolean isBackgroundThread() {
                return Thread.currentThread().getName().equals("test-background");
            }

            @Override
            public ListeningExecutorService getMainThreadExecutorService() {
                return MAIN;
            }

            @Override
            public ListeningExecutorService getBackgroundThreadExecutorService() {
                return BACKGROUND;
            }

            @Override
            public ListenableFuture<Void> switchToMainThreadAsync() {
                return switchTo(MAIN);
            }

            @Override
            public ListenableFuture<Void> switchToBackgroundThreadAsync() {
                return switchTo(BACKGROUND);
            }

            @Override
            public <State> void dispatchEvents(Predicate<? super State> dispatcher, State state, ListenableFuture<?> future) {
            }
        });
    }

    @AfterAll
    static void shutdown() {
        MAIN.shutdownNow();
        BACKGROUND.shutdownNow();
        Threading.reset();
    }

    @Test
    void uncastLambdasRunOnTheirThreadAndGiveTheirValueOrChainTheirFuture() throws Exception {
        ListenableFuture<String> onMain = Threading.runOnMainThreadAsync(unused -> Thread.currentThread().getName());
        ListenableFuture<String> onBackground = Threading.runOnBackgroundThreadAsync(unused -> Thread.currentThread().getName());
        assertEquals("test-main", get(onMain));
        assertEquals("test-background", get(onBackground));
        assertNull(get(Threading.runOnMainThreadAsync(unused -> null)));
        assertEquals("test-background", get(Threading.runOnMainThreadAsync(
            unused -> Threading.runOnBackgroundThreadAsync(inner -> Thread.currentThread().getName()))));
    }

    private static ListeningExecutorService executor(String name) {
        return MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(task -> new Thread(task, name)));
    }

    /**
     * Completes on the target thread once the caller has chained onto it, so the chained work runs there.
     */
    private static ListenableFuture<Void> switchTo(ListeningExecutorService target) {
        SettableFuture<Void> switched = SettableFuture.create();
        return new ForwardingListenableFuture.SimpleForwardingListenableFuture<>(switched) {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                super.addListener(listener, executor);
                target.execute(() -> switched.set(null));
            }
        };
    }

    private static <T> T get(ListenableFuture<T> future) throws Exception {
        return future.get(5, TimeUnit.SECONDS);
    }
}
