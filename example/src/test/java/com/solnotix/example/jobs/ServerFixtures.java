package com.solnotix.example.jobs;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.IssueSource;
import com.solnotix.controller.ReferenceInfo;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationRequest;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.controller.services.config.UpdateConfigurationRequest;
import com.solnotix.core.controller.ConfigurationService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.example.StartedCore;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Shared by the server-page job tests: Polaris sources and sign-in, and the controller configuration read, saved and put back. */
final class ServerFixtures {

    static final String POLARIS_URL = "https://polaris.example.com";

    private ServerFixtures() {
    }

    /** A Polaris source of the server signed in to, as the Sources page lists it. */
    static ConfiguredSourceRow row(String id, String name) {
        return new ConfiguredSourceRow(source(id, name), ServerType.Polaris, "polaris.example.com", POLARIS_URL);
    }

    static ConfiguredSource source(String id, String name) {
        return ConfiguredSource.newBuilder().setId(id).setSource(IssueSource.newBuilder().setServerType(ServerType.Polaris)
            .setReference(RemoteReference.newBuilder().setInfo(ReferenceInfo.newBuilder().setId(id).setName(name).setDisplayName(name)))).build();
    }

    static void signInToPolaris(StartedCore core) throws Exception {
        assertEquals("", core.get(AuthenticationService.class)
            .authenticateAsync("", AuthenticationMethod.Token, ServerType.Polaris, "token".toCharArray(), POLARIS_URL, "")
            .get(10, TimeUnit.SECONDS));
    }

    /** Empties the controller configuration; answers it as it was, for restore. */
    static GetConfigurationResponse clear(StartedCore core) throws Exception {
        GetConfigurationResponse saved = configuration(core);
        restore(core, GetConfigurationResponse.getDefaultInstance());
        return saved;
    }

    static GetConfigurationResponse configuration(StartedCore core) throws Exception {
        return config(core).getConfiguration(GetConfigurationRequest.newBuilder()
            .setContextId(core.get(AnalysisContextService.class).getContextId()).build()).get(10, TimeUnit.SECONDS);
    }

    static void restore(StartedCore core, GetConfigurationResponse saved) throws Exception {
        config(core).updateConfiguration(UpdateConfigurationRequest.newBuilder()
            .setUserConfig(saved.getUserConfig()).setWorkspaceConfig(saved.getWorkspaceConfig()).build()).get(10, TimeUnit.SECONDS);
    }

    private static ConfigurationService config(StartedCore core) {
        return core.get(ControllerClientService.class).getConfigurationService().orElseThrow();
    }
}
