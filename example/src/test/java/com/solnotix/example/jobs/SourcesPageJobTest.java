package com.solnotix.example.jobs;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ReferenceInfo;
import com.solnotix.controller.RemoteReference;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationResponse;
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

/** Job 15: the Sources page (edit through the picker, apply, reset) and the source picker. */
class SourcesPageJobTest {

    private static final Recorder<DialogService> dialogs = Recorder.of(DialogService.class);
    private static volatile RemoteReference picked;
    private static StartedCore core;
    private static GetConfigurationResponse saved;

    @BeforeAll
    static void start() throws Exception {
        core = StartedCore.start(services -> services.replaceService(DialogService.class, Recorder.answering(DialogService.class,
            dialogs, (method, args) -> method.getName().equals("showSourceSelectionDialog") ? picked : null)));
        saved = ServerFixtures.clear(core);
        ServerFixtures.signInToPolaris(core);
    }

    @AfterAll
    static void stop() throws Exception {
        ServerFixtures.restore(core, saved);
        core.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void editedRowIsAppliedToTheControllerOrReset() throws Exception {
        Recorder<SourcePreferencesView> view = Recorder.of(SourcePreferencesView.class);
        SourcePreferencesPresenter page = ScannedProject.onUiThread(() -> new SourcePreferencesPresenter(core.services, view.proxy, new SourceConfigurationModel()));
        view.awaitCall("doneLoadingSources");
        String[][] rows = (String[][]) view.awaitCall("updateSources")[0];
        assertEquals(1, rows.length);
        assertTrue(rows[0][0].contains(ServerFixtures.POLARIS_URL));
        assertEquals(Messages.getMessage("PreferencesSourcesNoSourceConfigured"), rows[0][1]);
        assertFalse(page.isModified());

        Consumer<Integer> edit = (Consumer<Integer>) view.awaitCall("setupEditAction")[0];
        picked = reference("main", reference("app", null));
        edit.accept(0);
        SourceSelectionContextInfo asked = (SourceSelectionContextInfo) dialogs.awaitCall("showSourceSelectionDialog")[2];
        assertEquals(ServerType.Polaris, asked.getServerType());
        assertTrue(page.isModified());

        page.apply();
        assertFalse(page.isModified());
        List<ConfiguredSource> stored = ServerFixtures.configuration(core).getWorkspaceConfig().getIssueSourceConfig().getConfiguredSourcesList();
        assertEquals(1, stored.size());
        assertEquals(ServerType.Polaris, stored.get(0).getSource().getServerType());
        assertEquals(picked, stored.get(0).getSource().getReference());

        picked = reference("release", reference("app", null));
        edit.accept(0);
        assertTrue(page.isModified());
        page.reset();
        assertFalse(page.isModified());
    }

    @Test
    void pickerShowsTheServerLevelsAndWhatTheServerAnswers() throws Exception {
        Recorder<SourceSelectionDialog> recorder = Recorder.of(SourceSelectionDialog.class);
        SourceSelectionDialog dialog = Recorder.answering(SourceSelectionDialog.class, recorder,
            (method, args) -> method.getName().equals("getExitStatus") ? DialogExitStatus.CANCEL : null);
        SourceSelectionDialogPresenter picker = ScannedProject.onUiThread(() -> new SourceSelectionDialogPresenter(core.services, dialog,
            new SourceSelectionDialogModel(null), new SourceSelectionContextInfo(SourceSelectionContext.REMOTE, ServerType.Polaris)));
        assertArrayEquals(new String[] {"Application", "Project", "Branch"}, (String[]) recorder.awaitCall("updateColumns")[0]);
        assertArrayEquals(new Object[] {0, Messages.getMessage("SourceSelectionErrorLoading")}, recorder.awaitCall("setColumnError"));
        assertNull(picker.showDialog());
    }

    private static RemoteReference reference(String name, RemoteReference parent) {
        RemoteReference.Builder reference = RemoteReference.newBuilder().setInfo(ReferenceInfo.newBuilder().setId(name).setName(name).setDisplayName(name));
        return parent == null ? reference.build() : reference.setParent(parent).build();
    }
}
