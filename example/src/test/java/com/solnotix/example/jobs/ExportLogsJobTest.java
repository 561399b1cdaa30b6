/*
 * Builds an ExportLogsPresenter over a recorded ExportLogsView and runs the click handler the
 * presenter registered on the view. It then checks the response the view receives: status Success,
 * and an archive path whose zip holds every plug-in log file under plugin/.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.CollectLogsResponse;
import com.solnotix.core.models.view.ExportLogsView;
import com.solnotix.core.scan.view.ExportLogsPresenter;
import com.solnotix.core.utils.LoggerUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Export Logs has the controller pack the plug-in's log files and shows the archive's path.
 */
class ExportLogsJobTest {

    @Test
    void exportLogsPacksThePluginLogsAndShowsTheArchive() throws Exception {
        try (StartedCore core = StartedCore.start(services -> { })) {
            Recorder<ExportLogsView> view = Recorder.of(ExportLogsView.class);
            // Constructing the presenter registers its click handler on the view; the handler is
            // taken from the recorded call and run as a user click.
            new ExportLogsPresenter(core.services, view.proxy, null);
            ((Runnable) view.awaitCall("setExportLogsClicked")[0]).run();

            // Argument 0 of the response is the archive path and argument 1 the status.
            Object[] response = view.awaitCall("handleExportLogsResponse");
            assertEquals(CollectLogsResponse.Status.Success, response[1]);
            List<String> logs = LoggerUtils.getAllPluginLogFiles();
            assertFalse(logs.isEmpty());
            try (ZipFile archive = new ZipFile((String) response[0])) {
                for (String log : logs) {
                    // Only the file name is compared, because entries sit under plugin/ without
                    // the log directory's own path.
                    Path name = Paths.get(log).getFileName();
                    assertNotNull(archive.getEntry("plugin/" + name), name.toString());
                }
            }
        }
    }
}
