package com.solnotix.core.services.startup.internal;

import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.services.impl.ProviderBase;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.core.utils.log.CSLogger;
import com.solnotix.core.utils.log.Logger;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

/**
 * Class responsible for managing the startup events.
 */
public class StartupServiceImpl extends ProviderBase implements StartupService {
    /**
     * The logger instance scoped to this class.
     */
    private static final CSLogger logger = Logger.getLogger(StartupServiceImpl.class);

    /**
     * The callbacks to execute after startup has finished.
     */
    private final ConcurrentLinkedQueue<Runnable> startupListeners;

    /**
     * An atomic boolean reference indicating whether every post-initialization class lifecycle hook has been
     * executed.
     */
    private final AtomicBoolean startupFinished = new AtomicBoolean(false);

    /**
     * Constructs a new class instance.
     *
     * @param serviceProvider The service provider to use to satisfy requests for services, cannot be <c>null</c>.
     */
    public StartupServiceImpl(@NotNull ServiceProvider serviceProvider) {
        super(serviceProvider);

        this.startupListeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Lock object for synchronization logic.
     */
    private final Object lock = new Object();

    @Override
    public void subscribeStartupListener(Runnable listenerCallback) {
        boolean isStartupFinished = false;
        // The flag is checked and the listener queued under the same lock that
        // raiseStartupFinished uses to set the flag. A listener is therefore either queued before
        // the flag flips and run by the drain, or it sees the flag set and is run directly. None
        // is dropped or run twice.
        synchronized (lock) {
            isStartupFinished = startupFinished.get();
            if (!isStartupFinished) {
                this.startupListeners.add(listenerCallback);
                return;
            }
        }

        // A listener that subscribes after startup gets its own background task, posted through the
        // main thread first: a presenter subscribes from its base constructor, so the constructor the
        // main thread is running must finish before initialize runs. Its exceptions and Errors are
        // logged, not rethrown.
        Threading.postToMainThreadAsync((AsyncFunction<Void, Void>) posted -> Threading.postToBackgroundThreadAsync((AsyncFunction<Void, Void>) unused -> {
            try {
                listenerCallback.run();
            } catch (Exception | Error ex) {
                logger.error("Exception encountered during class initialization after startup sequence completion.",
                        ex);
            }

            return Futures.immediateVoidFuture();
        }));
    }

    @Override
    public void raiseStartupFinished() {
        // A second call throws IllegalStateException after logging it, so queued listeners are
        // drained only once.
        synchronized (lock) {
            if (startupFinished.get()) {
                IllegalStateException exception =
                        new IllegalStateException("The 'startupFinished' event must only be raised once!");
                logger.error(exception);
                throw exception;
            }

            startupFinished.set(true);
        }

        // The queue is drained on one background task, in subscription order. One failing listener
        // does not stop the rest. The queue gets no new entries once the flag is set, so the
        // iteration sees a fixed set.
        Threading.postToBackgroundThreadAsync((AsyncFunction<Void, Void>) unused -> {
            for (Runnable listener : startupListeners) {
                try {
                    listener.run();
                } catch (Exception | Error ex) {
                    logger.error("Exception encountered during post-startup class initialization sequence.", ex);
                }
            }

            return (ListenableFuture<Void>) Futures.immediateVoidFuture();
        });
    }

    @Override
    public boolean isStartupFinished() {
        synchronized (lock) {
            return startupFinished.get();
        }
    }
}
