package com.solnotix.core.services.startup;

/**
 * Service that manages IDE startup & post-startup initialization logic.
 */
public interface StartupService {
    /**
     * Subscribes a class initialization listener to post-initialization lifecycle hook.
     *
     * @param listenerCallback The callback to execute.
     */
    void subscribeStartupListener(Runnable listenerCallback);

    /**
     * Indicates that all classes have been initialized and the IDE is fully ready for operation. This will start
     * executing all post-initialization logic.
     */
    void raiseStartupFinished();

    /**
     * Retrieves whether the extension startup sequence has fully completed.
     *
     * @return <code>true</code> if the extension startup sequence has completed, <code>false</code> otherwise.
     */
    boolean isStartupFinished();
}
