/*
 * Runs a state reset on a started core and checks what it leaves behind. The stub taken before the
 * reset must fail, the provider must hand out a new client instance, and startup must count as
 * unfinished again. It then checks that upgrading an issue state already at version 1 leaves it at
 * 1. The core is not closed by try-with-resources. Instead the finally block opens its own channel
 * to the controller's address and asks it to kill the server.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.services.control.ControlServiceGrpc;
import com.solnotix.controller.services.control.EchoRequest;
import com.solnotix.controller.services.control.KillServerRequest;
import com.solnotix.core.controller.ControlService;
import com.solnotix.core.controller.ControllerClientService;
import com.solnotix.core.models.issues.PersistentState;
import com.solnotix.core.services.StateResetService;
import com.solnotix.core.services.StateUpdateService;
import com.solnotix.core.services.startup.StartupService;
import com.solnotix.example.StartedCore;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import vendor.io.grpc.ManagedChannel;
import vendor.io.grpc.ManagedChannelBuilder;
import vendor.io.grpc.StatusRuntimeException;

import static org.junit.jupiter.api.Assertions.*;

/** The state reset disconnects the client and drops the services; the issue-state upgrade keeps the stored state. */
class StateResetJobTest {

    @Test
    void resetDisconnectsTheClientAndDropsTheServicesAndTheUpgradeKeepsTheState() throws Exception {
        StartedCore core = StartedCore.start(services -> { });
        String address = core.get(ControllerClientService.class).getControllerAddress().orElseThrow().replace("grpc://", "");
        try {
            ControllerClientService client = core.get(ControllerClientService.class);
            ControlService control = client.getControlService().orElseThrow();
            StateResetService reset = core.get(StateResetService.class);
            // Pending operations are joined before the reset. Each wait is bounded at 10 seconds,
            // so a hang fails the test with a TimeoutException instead of blocking it.
            reset.joinPendingOperationsAsync().get(10, TimeUnit.SECONDS);
            reset.resetAsync().get(10, TimeUnit.SECONDS);

            // The stub obtained before the reset now throws StatusRuntimeException, showing that
            // its connection is gone.
            assertThrows(StatusRuntimeException.class, () -> control.echo(EchoRequest.newBuilder().setMessage("ping").build()));
            assertNotSame(client, core.get(ControllerClientService.class));
            assertFalse(core.get(StartupService.class).isStartupFinished());

            // A fresh state set to version 1 must pass through upgradeIssueStateIfNecessary with
            // its version unchanged.
            PersistentState state = new PersistentState();
            state.version = 1;
            core.get(StateUpdateService.class).upgradeIssueStateIfNecessary(state);
            assertEquals(1, state.version);
        } finally {
            // Plaintext matches how the test reaches the controller. The channel is shut down
            // right after the kill call so that no connection is left open.
            ManagedChannel channel = ManagedChannelBuilder.forTarget(address).usePlaintext().build();
            ControlServiceGrpc.newBlockingStub(channel).killServer(KillServerRequest.getDefaultInstance());
            channel.shutdownNow();
        }
    }
}
