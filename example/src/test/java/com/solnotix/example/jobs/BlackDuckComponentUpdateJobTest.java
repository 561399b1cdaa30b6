/*
 * Checks that moving the scanned Black Duck component to another version rewrites the project's
 * pom.xml, and that reloading that component's details then reports the new version. It starts a
 * core with no extra services, then writes and scans the sample project, which must yield exactly
 * one component. The update service and the details loader each return a future, and the test
 * waits at most ten seconds on each. Last, it checks that an update for an unknown issue id fails.
 */
package com.solnotix.example.jobs;

import com.solnotix.core.issues.services.RemoteDetailsLoader;
import com.solnotix.core.models.issues.RemoteIssue;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.scan.BlackDuckComponentUpdateService;
import com.solnotix.core.services.view.BlackDuckDetailsViewStateService;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Moving a Black Duck component to another version.
 */
class BlackDuckComponentUpdateJobTest {

    @Test
    void theUpdateRewritesTheManifestAndTheComponentsDetails() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            ScannedProject.write(core.project);
            ScannedProject.scan(core, ScanType.BLACK_DUCK);
            List<RemoteIssue> components = ScannedProject.localIssues(core, ScanType.BLACK_DUCK);
            assertEquals(1, components.size());
            RemoteIssue commonsIo = components.get(0);

            BlackDuckComponentUpdateService updates = core.get(BlackDuckComponentUpdateService.class);
            updates.updateComponentAsync(commonsIo.getIssueId(), "2.18.0").get(10, TimeUnit.SECONDS);
            assertTrue(Files.readString(core.project.resolve("pom.xml")).contains("<version>2.18.0</version>"));
            // The next assertion reads the details held by the same issue object, so this load has
            // to finish without error before the version can be checked.
            assertFalse(new RemoteDetailsLoader(core.services).loadDetails(commonsIo).get(10, TimeUnit.SECONDS).isError());
            assertEquals("2.18.0", commonsIo.getDetails().getStringFields().get("version").getValue());

            // The failure reaches the caller only through the future: get rethrows whatever
            // completed it exceptionally, wrapped in an ExecutionException.
            assertThrows(ExecutionException.class, () -> updates.updateComponentAsync("no-such-issue", "1.0").get(10, TimeUnit.SECONDS));
        }
    }
}
