/*
 * Helpers the server job tests share to drive a started core as a user would: sign in and wait for
 * the authentication event, write and scan the project with Polaris, play the source picker by
 * choosing rows, apply the Sources page, and read, empty and write back the controller
 * configuration. The configuration helpers all go through the controller client's
 * ConfigurationService and wait at most ten seconds per call. A test calls clear before changing
 * anything and later passes its answer to restore. The picker reads the analysis context root each
 * time a dialog is shown, so the row it looks for is always the current project folder's name.
 */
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
import com.solnotix.core.issues.models.SourceConfigurationModel;
import com.solnotix.core.issues.models.SourceSelectionContextInfo;
import com.solnotix.core.issues.models.SourceSelectionDialogModel;
import com.solnotix.core.issues.presenters.SourcePreferencesPresenter;
import com.solnotix.core.issues.presenters.SourceSelectionDialogPresenter;
import com.solnotix.core.issues.views.SourcePreferencesView;
import com.solnotix.core.issues.views.SourceSelectionDialog;
import com.solnotix.core.models.scan.ScanType;
import com.solnotix.core.models.view.DialogExitStatus;
import com.solnotix.core.services.AnalysisContextService;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.authentication.AuthenticationStateEventListener;
import com.solnotix.core.utils.ConversionUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shared by the server job tests: sign-in, the Polaris scan that the stand-in's server holds, the Sources page and
 * its source picker as the IDE's dialog shows it, and the controller configuration read, saved and put back.
 */
final class ServerFixtures {

    /**
     * Used as the sign-in URL and as each row's server URL, so rows built here match the server
     * signInToPolaris signs in to.
     */
    static final String POLARIS_URL = "https://polaris.example.invalid";
    static final String SRM_URL = "https://srm.example.invalid";

    private ServerFixtures() {
    }

    /** A Polaris source of the server signed in to, as the Sources page lists it. */
    static ConfiguredSourceRow row(String id, String name) {
        // Pairs the built source with the Polaris server type, the host without scheme and the
        // full URL.
        return new ConfiguredSourceRow(source(id, name), ServerType.Polaris, "polaris.example.invalid", POLARIS_URL);
    }

    /**
     * The one id serves as both the configured source's id and the referenced item's id, and the
     * name fills both name and display name.
     */
    static ConfiguredSource source(String id, String name) {
        return ConfiguredSource.newBuilder().setId(id).setSource(IssueSource.newBuilder().setServerType(ServerType.Polaris)
            .setReference(RemoteReference.newBuilder().setInfo(ReferenceInfo.newBuilder().setId(id).setName(name).setDisplayName(name)))).build();
    }

    static void signInToPolaris(StartedCore core) throws Exception {
        signIn(core, ServerType.Polaris, POLARIS_URL);
    }

    /**
     * Signs in and answers once the program has told its listeners (the views reload their sources on it), as a
     * user goes on only after the views have redrawn.
     */
    static void signIn(StartedCore core, ServerType server, String url) throws Exception {
        // A count of one is enough: the first authentication event for this server type releases
        // the wait.
        CountDownLatch told = new CountDownLatch(1);
        AuthenticationStateEventListener listener = event -> told.countDown();
        // The listener is added before authenticating, so an event fired before authenticateAsync
        // returns is not missed; the filter limits it to the given server type.
        core.get(PluginEventService.class).addPluginEventListener(listener, ConversionUtils.serverTypeToEventFilter(server));
        try {
            // An empty string from the future is taken as success; the token is a fixed literal
            // and the other string arguments are empty.
            assertEquals("", core.get(AuthenticationService.class)
                .authenticateAsync("", AuthenticationMethod.Token, server, "token".toCharArray(), url, "")
                .get(10, TimeUnit.SECONDS));
            assertTrue(told.await(10, TimeUnit.SECONDS));
        } finally {
            // Removing in finally keeps a failed sign-in from leaving the listener registered on a
            // core that later tests share.
            core.get(PluginEventService.class).removePluginEventListener(listener);
        }
    }

    /** Writes the project and scans it with Polaris, which uploads it; answers its project name on the server. */
    static String polarisScan(StartedCore core) throws Exception {
        // The files must exist before the scan; the name returned is the project directory's last
        // path element, so a project at /tmp/x/demo yields demo.
        ScannedProject.write(core.project);
        ScannedProject.scan(core, ScanType.POLARIS);
        return core.project.getFileName().toString();
    }

    /**
     * The IDE's dialogs, of which the Sources page opens the source picker: played by choosing in each column the
     * row named as the project folder (paging on until it is listed), else the first, and then OK.
     */
    static DialogService picker(ServiceProvider services) {
        // Every other DialogService method answers null; only showSourceSelectionDialog runs a
        // picker, with the selection context taken from its third argument.
        return Recorder.answering(DialogService.class, Recorder.of(DialogService.class), (method, args) ->
            method.getName().equals("showSourceSelectionDialog") ? pick(services, (SourceSelectionContextInfo) args[2]) : null);
    }

    @SuppressWarnings("unchecked")
    private static RemoteReference pick(ServiceProvider services, SourceSelectionContextInfo context) {
        // The row sought in every column is the name of the analysis context root folder.
        String project = Path.of(services.getService(AnalysisContextService.class).getContextRoot()).getFileName().toString();
        Recorder<SourceSelectionDialog> recorder = Recorder.of(SourceSelectionDialog.class);
        // listed[c] counts the rows already paged past in column c, so the selection index sent is
        // absolute across pages; the four slots cover columns 0 to 3.
        int[] listed = new int[4];
        SourceSelectionDialog dialog = Recorder.answering(SourceSelectionDialog.class, recorder, (method, args) -> {
            if (method.getName().equals("updateColumnData")) {
                int column = (int) args[0];
                List<String> names = Arrays.asList((String[]) args[1]);
                // A true third argument starts the column afresh and resets its offset to zero;
                // otherwise the rows of earlier pages stay counted.
                listed[column] = (boolean) args[2] ? 0 : listed[column];
                // While the project is missing and the fourth argument is true, this page is
                // counted and the next one asked for through the callback given to
                // setOnNextPageNeeded. Otherwise the project's row is selected, or the first row
                // of this page when it is absent, and an empty page selects nothing. For example,
                // 50 names without the project and then a page listing it at index 3 selects row
                // 53.
                if (!names.contains(project) && (boolean) args[3]) {
                    listed[column] += names.size();
                    ((Consumer<Integer>) recorder.calls("setOnNextPageNeeded").get(0)[0]).accept(column);
                } else if (!names.isEmpty()) {
                    ((BiConsumer<Integer, Integer>) recorder.calls("setOnTableSelectionChanged").get(0)[0])
                        .accept(column, listed[column] + Math.max(0, names.indexOf(project)));
                }
            } else if (method.getName().equals("showDialog")) {
                // showDialog waits until some call has enabled the OK button, so the selection is
                // complete before the presenter reads the exit status.
                await(() -> recorder.calls("setOkayButtonEnabled").stream().anyMatch(call -> (boolean) call[0]));
            }
            // getExitStatus answers OK, so the presenter's showDialog returns the chosen
            // reference.
            return method.getName().equals("getExitStatus") ? DialogExitStatus.OK : null;
        });
        try {
            // Only the construction runs on the UI thread; showDialog then runs on the calling
            // thread, inside the DialogService answer.
            return ScannedProject.onUiThread(() -> new SourceSelectionDialogPresenter(services, dialog, new SourceSelectionDialogModel(null),
                context)).showDialog();
        } catch (Exception e) {
            // Wrapped unchecked because pick runs inside the DialogService answer lambda, which
            // cannot throw checked exceptions.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Wraps the checked exceptions of Recorder.until so it can be called from the answer lambda in
     * pick.
     */
    private static void await(Callable<Boolean> condition) {
        try {
            Recorder.until(condition);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the Sources page, picks a source for each of its rows and applies; answers the sources stored. */
    @SuppressWarnings("unchecked")
    static List<ConfiguredSource> applySources(StartedCore core) throws Exception {
        Recorder<SourcePreferencesView> view = Recorder.of(SourcePreferencesView.class);
        SourcePreferencesPresenter page = ScannedProject.onUiThread(() -> new SourcePreferencesPresenter(core.services, view.proxy, new SourceConfigurationModel()));
        // Rows are read only after loading has finished, so the count below covers every source
        // the server listed.
        view.awaitCall("doneLoadingSources");
        Consumer<Integer> edit = (Consumer<Integer>) view.awaitCall("setupEditAction")[0];
        // Each edit opens the source picker through DialogService, so the core must have been
        // started with picker as its DialogService.
        for (int row = 0; row < ((String[][]) view.last("updateSources")[0]).length; row++) {
            edit.accept(row);
        }
        // apply stores the edits; the result is read back from the controller rather than from the
        // page.
        page.apply();
        return configuration(core).getWorkspaceConfig().getIssueSourceConfig().getConfiguredSourcesList();
    }

    /** Empties the controller configuration; answers it as it was, for restore. */
    static GetConfigurationResponse clear(StartedCore core) throws Exception {
        // Read before emptying so that the caller can later restore exactly this state.
        GetConfigurationResponse saved = configuration(core);
        // Writing the default instance sends empty user and workspace configs, which empties both.
        restore(core, GetConfigurationResponse.getDefaultInstance());
        return saved;
    }

    static GetConfigurationResponse configuration(StartedCore core) throws Exception {
        // The configuration is asked for under the current analysis context's id.
        return config(core).getConfiguration(GetConfigurationRequest.newBuilder()
            .setContextId(core.get(AnalysisContextService.class).getContextId()).build()).get(10, TimeUnit.SECONDS);
    }

    static void restore(StartedCore core, GetConfigurationResponse saved) throws Exception {
        // Only the user and workspace configs are written back; any other part of the saved
        // response is not sent.
        config(core).updateConfiguration(UpdateConfigurationRequest.newBuilder()
            .setUserConfig(saved.getUserConfig()).setWorkspaceConfig(saved.getWorkspaceConfig()).build()).get(10, TimeUnit.SECONDS);
    }

    private static ConfigurationService config(StartedCore core) {
        // Throws NoSuchElementException when the controller client offers no configuration
        // service.
        return core.get(ControllerClientService.class).getConfigurationService().orElseThrow();
    }
}
