/*
 * Runs the Sources page and the source picker against one core shared by both tests. Before all,
 * DialogService is replaced by the scripted picker, the configuration is emptied, the project is
 * scanned with Polaris and Polaris is signed in to; after all, the configuration is put back and
 * the core closed. The first test edits the single Polaris row, resets, edits again and applies,
 * then reads the stored source from the controller. The second opens the picker for a Coverity
 * Connect server never signed in to and expects its two columns, a loading error and no selection
 * after cancel.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.issues.models.ConfiguredSourceRow;
import com.solnotix.core.issues.models.SourceConfigurationModel;
import com.solnotix.core.issues.models.SourceSelectionContext;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.issues.models.SourceSelectionDialogModel;
import com.solnotix.core.issues.presenters.SourcePreferencesPresenter;
import com.solnotix.core.issues.presenters.SourceSelectionDialogPresenter;
import com.solnotix.core.issues.views.SourcePreferencesView;
import com.solnotix.core.issues.views.SourceSelectionDialog;
import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The Sources page (edit through the source picker, apply, reset) and the picker, which lists the project
 * and branch of the folder scanned with Polaris.
 */
class SourcesPageJobTest {

    /**
     * Static and shared, so both tests see the same signed-in server and configuration.
     */
    private static StartedCore core;
    private static GetConfigurationResponse saved;
    private static String project;

    @BeforeAll
    static void start() throws Exception {
        // picker is given the service provider so it can read the context root whenever a dialog
        // is shown.
        core = StartedCore.start(services -> services.replaceService(DialogService.class, ServerFixtures.picker(services)));
        saved = ServerFixtures.clear(core);
        // The scan runs before sign-in, so the project has been uploaded by the time the sign-in
        // event makes the views reload their sources.
        project = ServerFixtures.polarisScan(core);
        ServerFixtures.signInToPolaris(core);
    }

    @AfterAll
    static void stop() throws Exception {
        // Restores before closing, because restore needs the running core's configuration service.
        ServerFixtures.restore(core, saved);
        core.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void theRowIsEditedThroughThePickerAndResetOrAppliedWithAnId() throws Exception {
        Recorder<SourcePreferencesView> view = Recorder.of(SourcePreferencesView.class);
        SourcePreferencesPresenter page = ScannedProject.onUiThread(() -> new SourcePreferencesPresenter(core.services, view.proxy, new SourceConfigurationModel()));
        view.awaitCall("doneLoadingSources");
        String[][] rows = (String[][]) view.awaitCall("updateSources")[0];
        // One row for the signed-in Polaris server, showing the no-source message because the
        // configuration was emptied in start.
        assertEquals(1, rows.length);
        assertTrue(rows[0][0].contains(ServerFixtures.POLARIS_URL));
        assertEquals(Messages.getMessage("PreferencesSourcesNoSourceConfigured"), rows[0][1]);
        assertFalse(page.isModified());

        Consumer<Integer> edit = (Consumer<Integer>) view.awaitCall("setupEditAction")[0];
        // Editing runs the scripted picker, and its choice makes the page modified; reset then
        // drops that choice.
        edit.accept(0);
        assertTrue(page.isModified());
        page.reset();
        assertFalse(page.isModified());
        // Edited again so that apply has a selection to store.
        edit.accept(0);
        page.apply();
        assertFalse(page.isModified());
        List<ConfiguredSource> stored = ServerFixtures.configuration(core).getWorkspaceConfig().getIssueSourceConfig().getConfiguredSourcesList();
        assertEquals(1, stored.size());
        // Apply gives the stored source a non-empty id.
        assertFalse(stored.get(0).getId().isEmpty());
        assertEquals(ServerType.Polaris, stored.get(0).getSource().getServerType());
        // The full path joins the chosen levels with " > ": here the project name twice and then
        // the branch main.
        assertEquals(project + " > " + project + " > main", ConfiguredSourceRow.getSourceFullPath(stored.get(0)));
    }

    @Test
    void thePickerOfAServerNotSignedInToShowsItsLevelsAndTheError() throws Exception {
        Recorder<SourceSelectionDialog> recorder = Recorder.of(SourceSelectionDialog.class);
        // Answers CANCEL, so showDialog returns null instead of a reference.
        SourceSelectionDialog dialog = Recorder.answering(SourceSelectionDialog.class, recorder,
            (method, args) -> method.getName().equals("getExitStatus") ? DialogExitStatus.CANCEL : null);
        // A REMOTE context for Coverity Connect, a server this core never signed in to.
        SourceSelectionDialogPresenter picker = ScannedProject.onUiThread(() -> new SourceSelectionDialogPresenter(core.services, dialog,
            new SourceSelectionDialogModel(null), new SourceSelectionContextInfo(SourceSelectionContext.REMOTE, ServerType.CoverityConnect)));
        // The picker still lays out both Coverity levels, and column 0 gets the loading error.
        assertArrayEquals(new String[] {"Project", "Stream"}, (String[]) recorder.awaitCall("updateColumns")[0]);
        assertArrayEquals(new Object[] {0, Messages.getMessage("SourceSelectionErrorLoading")}, recorder.awaitCall("setColumnError"));
        assertNull(picker.showDialog());
    }
}
