/*
 * Two tests share one core that is started once for the class. In that core, the preference-page
 * service is replaced by a recorder and the dialog service by the ServerFixtures picker. The
 * configuration returned by the first ServerFixtures.clear is restored before the core closes. The
 * first test follows a SourceDropdownComponentPresenter on a recorded dropdown from no server,
 * through a sign-in, to two applied sources and a switch of the active one. The second test
 * refreshes a RemoteFilterViewPresenter for a source the server lacks and then applies a text
 * filter. Each test signs in or clears for itself, so neither relies on the state the other
 * leaves.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.ConfiguredSource;
import com.solnotix.controller.ServerType;
import com.solnotix.controller.services.config.GetConfigurationResponse;
import com.solnotix.core.issues.models.Filter;
import com.solnotix.core.issues.models.NamedFilter;
import com.solnotix.core.issues.models.RemoteFilterModel;
import com.solnotix.core.issues.models.SourceDropdownComponentModel;
import com.solnotix.core.issues.models.UserInfo;
import com.solnotix.core.issues.presenters.RemoteFilterViewPresenter;
import com.solnotix.core.issues.presenters.SourceDropdownComponentPresenter;
import com.solnotix.core.issues.services.SourceConfigurationLoader;
import com.solnotix.core.issues.views.DropdownOrButtonComponent;
import com.solnotix.core.issues.views.RemoteFilterView;
import com.solnotix.core.scan.IssueFilterService;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.OpenPreferencePageService.PreferencePageEnum;
import com.solnotix.core.services.events.PluginEventService;
import com.solnotix.core.services.events.types.DefaultEventFilter;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEvent;
import com.solnotix.core.services.events.types.remote.RemoteFilterViewEventListener;
import com.solnotix.core.services.events.types.source.SourceStateEventFilter;
import com.solnotix.core.services.events.types.source.SourceStateEventListener;
import com.solnotix.core.utils.Messages;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.solnotix.controller.v1.services.issues.Filter.FilterKind.Text;
import static org.junit.jupiter.api.Assertions.*;

/** The Team View source dropdown and filter panel (the core puts no entitlement gate on the Team View). */
class TeamViewControlsJobTest {

    private static final Recorder<OpenPreferencePageService> preferences = Recorder.of(OpenPreferencePageService.class);
    private static StartedCore core;
    /**
     * Set only by the first clear, before either test changes anything. The later clear in the
     * first test discards its result, so this is the only configuration restored.
     */
    private static GetConfigurationResponse saved;

    @BeforeAll
    static void start() throws Exception {
        core = StartedCore.start(services -> {
            services.replaceService(OpenPreferencePageService.class, preferences.proxy);
            services.replaceService(DialogService.class, ServerFixtures.picker(services));
        });
        // Clearing after start leaves the class with no configured servers. The value it returns
        // is what stop puts back.
        saved = ServerFixtures.clear(core);
    }

    @AfterAll
    static void stop() throws Exception {
        // The configuration is restored before close, while the core and its controller connection
        // are still up.
        ServerFixtures.restore(core, saved);
        core.close();
    }

    @Test
    @SuppressWarnings("unchecked")
    void dropdownIsAButtonToThePreferencesUntilSourcesExistThenListsThoseAppliedAndStoresTheActiveOne() throws Exception {
        // Clearing again keeps this test independent of whatever the other test left signed in.
        ServerFixtures.clear(core);
        // Counts ACTIVE_CHANGED source events. The final wait requires the count to have reached
        // exactly 2.
        AtomicInteger activeChanges = new AtomicInteger();
        core.get(PluginEventService.class).addPluginEventListener(
            (SourceStateEventListener) event -> activeChanges.incrementAndGet(), Set.of(SourceStateEventFilter.ACTIVE_CHANGED));
        Recorder<DropdownOrButtonComponent> dropdown = Recorder.of(DropdownOrButtonComponent.class);
        // The presenter is built inside ScannedProject.onUiThread. Its construction registers the
        // callbacks that are read from the recorder below.
        ScannedProject.onUiThread(() -> new SourceDropdownComponentPresenter(core.services, dropdown.proxy,
            new SourceDropdownComponentModel(), core.get(SourceConfigurationLoader.class)));
        // The one button action serves both states. With no server it opens the authentication
        // page, and once signed in it opens the sources page.
        Runnable button = (Runnable) dropdown.awaitCall("setButtonAction")[0];

        // With no server, the main text is the SourceDropdownAddServer message and the button
        // behaviour is enabled.
        awaitMainText(dropdown, Messages.getMessage("SourceDropdownAddServer"));
        assertEquals(true, dropdown.last("setButtonBehaviorEnabled")[0]);
        button.run();
        assertEquals(PreferencePageEnum.AUTHENTICATION_PAGE, preferences.awaitCall("openPreferencePage")[0]);

        // A sign-in with no sources yet switches the main text to the SourceDropdownEditSources
        // message. The same Runnable then leads to the sources page.
        ServerFixtures.signInToPolaris(core);
        awaitMainText(dropdown, Messages.getMessage("SourceDropdownEditSources"));
        button.run();
        assertEquals(PreferencePageEnum.SOURCES_PAGE, preferences.last("openPreferencePage")[0]);

        ServerFixtures.signIn(core, ServerType.SoftwareRiskManager, ServerFixtures.SRM_URL);
        String project = ServerFixtures.polarisScan(core);
        // The ids of the configured sources are used twice: to compare against the dropdown items
        // and to choose the source to activate.
        List<String> ids = ServerFixtures.applySources(core).stream().map(ConfiguredSource::getId).toList();
        // Both ids must be non-empty and distinct, otherwise the key-set comparison below could
        // pass with fewer real items.
        assertEquals(2, ids.stream().filter(id -> !id.isEmpty()).distinct().count());
        // Polls until the latest updateItems map has exactly the applied ids as its keys. Once
        // items exist, the button behaviour is off and the main text names the scanned project
        // twice, followed by main.
        Recorder.until(() -> !dropdown.calls("updateItems").isEmpty()
            && ((Map<String, String>) dropdown.last("updateItems")[0]).keySet().equals(Set.copyOf(ids)));
        assertEquals(false, dropdown.last("setButtonBehaviorEnabled")[0]);
        assertTrue(((String) dropdown.last("setMainText")[0]).contains(project + " > " + project + " > main"));

        ((Consumer<String>) dropdown.awaitCall("setItemSelectedAction")[0]).accept(ids.get(1));
        // Choosing the second id through the registered callback must store it as the active
        // source and bring the event count to 2. It must also put the second server's host into
        // the main text.
        Recorder.until(() -> activeSourceId().equals(ids.get(1)) && activeChanges.get() == 2
            && ((String) dropdown.last("setMainText")[0]).contains("srm.example.invalid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void filterPanelShowsTheErrorForASourceTheServerDoesNotHoldAndTheUserSignedInAndApplyRaisesTheChange() throws Exception {
        // Signs in here so the test holds whether it runs before or after the other test's clear.
        ServerFixtures.signInToPolaris(core);
        Recorder<RemoteFilterView> recorder = Recorder.of(RemoteFilterView.class);
        // The list the fake view returns from getFilterList. Applying writes the entered text into
        // this same list, which the end of the test reads.
        List<NamedFilter> shown = List.of(new NamedFilter("default", "Default",
            List.of(new Filter("file", "File", Text, new ArrayList<>(), new ArrayList<>()))));
        // Calls are recorded as with a plain recorder, but getFilterList answers with the list
        // above and every other method answers null.
        RemoteFilterView view = Recorder.answering(RemoteFilterView.class, recorder,
            (method, args) -> method.getName().equals("getFilterList") ? shown : null);
        // Built on the UI thread like the dropdown presenter, and kept so refreshFilters and
        // getFilters can be called on it directly.
        RemoteFilterViewPresenter presenter = ScannedProject.onUiThread(() -> new RemoteFilterViewPresenter(core.services, view, new RemoteFilterModel()));

        // Source a is not held by the signed-in server. The refresh still sets the server name,
        // current user and owner callback, and reports the problem through setError.
        core.get(IssueFilterService.class).refreshIssueFilters(ServerFixtures.source("a", "App A"), model -> presenter.refreshFilters(model, "Polaris"));
        assertEquals("Polaris", recorder.awaitCall("setServerName")[0]);
        assertTrue(((String) recorder.awaitCall("setError")[0]).contains("The Polaris server holds no a"));
        assertNotNull(recorder.awaitCall("setCurrentUser")[0]);
        ((BiConsumer<String, Instant>) recorder.awaitCall("setOwnerFilterAction")[0]).accept(System.getProperty("user.name").substring(0, 1), Instant.now());
        // The owner callback receives the first letter of the local user name. Index 2 of the
        // resulting setUserList call must then hold at least one user.
        assertFalse(((List<UserInfo>) recorder.awaitCall("setUserList")[2]).isEmpty());

        // The latch is released only by REMOTE_FILTERS_CHANGED; other RemoteFilterViewEvent types
        // pass through without effect.
        CountDownLatch changed = new CountDownLatch(1);
        core.get(PluginEventService.class).addPluginEventListener((RemoteFilterViewEventListener) event -> {
            if (event.getEventType() == RemoteFilterViewEvent.EventType.REMOTE_FILTERS_CHANGED) {
                changed.countDown();
            }
        }, DefaultEventFilter.NO_FILTER);
        ((BiConsumer<String, String>) recorder.awaitCall("setTextFilterAction")[0]).accept("file", "src/main");
        ((Runnable) recorder.awaitCall("setApplyButtonAction")[0]).run();
        // The text value on the file filter plus the apply button must raise the change event
        // within 10 seconds.
        assertTrue(changed.await(10, TimeUnit.SECONDS));
        // The value lands as the first filter value of the first filter in the list the view
        // supplied, while presenter.getFilters() returns an empty list.
        assertEquals("src/main", shown.get(0).getFilters().get(0).getFilterValues().get(0).getValue());
        assertEquals(List.of(), presenter.getFilters());
    }

    /**
     * Reads the stored active source id from the workspace part of the configuration fetched
     * through ServerFixtures.configuration.
     */
    private static String activeSourceId() throws Exception {
        return ServerFixtures.configuration(core).getWorkspaceConfig().getIssueSourceConfig().getActiveSourceId();
    }

    /**
     * Passes only when the most recent setMainText call carries exactly this text. Earlier calls
     * with other texts do not count.
     */
    private static void awaitMainText(Recorder<?> view, String text) throws Exception {
        Recorder.until(() -> !view.calls("setMainText").isEmpty() && text.equals(view.last("setMainText")[0]));
    }}
