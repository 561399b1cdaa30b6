package com.solnotix.core.scan;

import com.solnotix.controller.services.issues.UpdateComponentResponse;
import com.google.common.util.concurrent.ListenableFuture;

/**
 * Interface for Black Duck component update services.
 */
public interface BlackDuckComponentUpdateService {

    /**
     * Asynchronously updates a component in Black Duck with the specified component ID and version.
     *
     * @param componentId The ID of the component to update.
     * @param componentVersion The version of the component to update.
     * @return A ListenableFuture representing the asynchronous operation,
     *              completed with the response of the component update.
     */
    ListenableFuture<UpdateComponentResponse> updateComponentAsync(final String componentId, final String componentVersion);
}
