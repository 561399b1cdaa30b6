/*
 * Plays the part of an IDE's threading for the core: one daemon thread named main-ui behind a
 * single-thread executor, and a cached pool of daemon background threads that mark themselves in a
 * thread-local. The main executor's queue is kept as a field so that dispatchEvents can drain it
 * from whichever thread calls it. switchTo builds futures whose continuations always run on the
 * executor they switched to.
 */
package com.solnotix.example;

import com.solnotix.core.services.ThreadingService;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The caller's threads: one thread plays the IDE's UI thread, a pool the background threads.
 */
public class ExampleThreadingService implements ThreadingService {

    /**
     * Shared by the main executor and dispatchEvents. A task that dispatchEvents takes from here
     * runs on the thread that called dispatchEvents, not on main-ui.
     */
    private final BlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    /**
     * Only threads built by the pool's factory set this to true; main-ui and every other thread
     * read the initial false.
     */
    private final ThreadLocal<Boolean> background = ThreadLocal.withInitial(() -> false);
    private volatile Thread mainThread;
    /**
     * One thread and no keep-alive. The factory runs only when the first task arrives, so until
     * then mainThread is null and isMainThread is false on every thread.
     */
    private final ListeningExecutorService main = MoreExecutors.listeningDecorator(new ThreadPoolExecutor(1, 1, 0,
        TimeUnit.SECONDS, mainQueue, runnable -> {
            mainThread = new Thread(runnable, "main-ui");
            mainThread.setDaemon(true);
            return mainThread;
        }));
    private final ListeningExecutorService backgroundPool = MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
        new ThreadFactoryBuilder().setNameFormat("background-%d").setDaemon(true).setThreadFactory(runnable -> new Thread(() -> {
            background.set(true);
            runnable.run();
        })).build()));

    @Override
    public boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public boolean isBackgroundThread() {
        return background.get();
    }

    @Override
    public ListeningExecutorService getMainThreadExecutorService() {
        return main;
    }

    @Override
    public ListeningExecutorService getBackgroundThreadExecutorService() {
        return backgroundPool;
    }

    @Override
    public ListenableFuture<Void> switchToMainThreadAsync() {
        return isMainThread() ? Futures.immediateVoidFuture() : switchTo(main);
    }

    /**
     * Always hops to a pool thread, so that work started from a background thread (the controller's monitor
     * loop, say) does not take over the thread that started it.
     */
    @Override
    public ListenableFuture<Void> switchToBackgroundThreadAsync() {
        return switchTo(backgroundPool);
    }

    /**
     * Completes on the target's thread, and runs every continuation there, also one added after it completed.
     */
    private static ListenableFuture<Void> switchTo(Executor target) {
        ListenableFuture<Void> arrived = Futures.submit(() -> null, target);
        return new ForwardingListenableFuture.SimpleForwardingListenableFuture<>(arrived) {
            @Override
            public void addListener(Runnable listener, Executor executor) {
                // Without this detour, a listener added after completion would run on the thread
                // that adds it. Here it is first sent to target and only then handed to the
                // listener's own executor, so a listener given directExecutor still runs on a
                // target thread.
                super.addListener(() -> target.execute(() -> executor.execute(listener)), MoreExecutors.directExecutor());
            }
        };
    }

    @Override
    public <State> void dispatchEvents(@NotNull Predicate<? super State> dispatcher, State state,
                                       @Nullable ListenableFuture<?> future) {
        try {
            while (!dispatcher.apply(state)) {
                // The 10 ms poll bounds how long a true dispatcher result can go unnoticed while
                // the queue is empty.
                Runnable task = mainQueue.poll(10, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns, with the dispatcher still unsatisfied.
            Thread.currentThread().interrupt();
        }
    }
}
