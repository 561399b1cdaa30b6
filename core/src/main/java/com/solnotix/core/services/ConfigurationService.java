package com.solnotix.core.services;

import com.solnotix.controller.UserConfig;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.controller.services.config.UpdateConfigurationResponse;

import java.util.function.Consumer;

/**
 * Both calls hand their result to a callback instead of returning it. The callback may run on
 * another thread than the caller's.
 */
public interface ConfigurationService {
    /**
     * Obtains the user's configuration and calls the supplied consumer with the result.
     * The callback handler may be executed on a thread other than the caller's thread.
     */
    void getUserConfigurationAndHandleResponse(final Consumer<UserConfig> callback);

    /**
     * Sends a request to update the user's configuration and calls the supplied handler with the response.
     * The handler may be executed on a thread other than the caller's thread.
     */
    void updateConfigurationAndHandleResponse(UpdateConfigurationRequest updateConfigurationRequest, Consumer<UpdateConfigurationResponse> callback);
}
