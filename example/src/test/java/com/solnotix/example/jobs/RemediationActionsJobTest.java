/*
 * Starts the core with recording fakes for the preferences, browser and editor services and with
 * DocsProvider as the only remediation provider. It feeds a download-failed controller message to
 * a DefaultPopoverPresenter and clicks each remediation id through the callback its view receives.
 * Each built-in id must reach its own target: a preference page, the text editor, the browser, the
 * export-logs label, an installation alert or the products tab. An id the presenter does not know
 * reaches the provider, which records it in handled. A RemediationComponentPresenter given the
 * other tool's message must open that tool's preference page. The fields are shared by the
 * start-up lambda and the test body.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.LicensedToolsConfig;
import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage.AdditionalContent;
import com.solnotix.controller.NotificationMessage.AdditionalContent.RemediationAction;
import com.solnotix.core.models.messages.NotificationMessage;
import com.solnotix.core.models.view.DefaultPopoverView;
import com.solnotix.core.models.view.RemediationView;
import com.solnotix.core.scan.view.DefaultPopoverPresenter;
import com.solnotix.core.scan.view.RemediationComponentPresenter;
import com.solnotix.core.models.view.DefaultPopoverModel;
import com.solnotix.core.services.EditorService;
import com.solnotix.core.services.OpenPreferencePageService;
import com.solnotix.core.services.OpenPreferencePageService.PreferencePageEnum;
import com.solnotix.core.services.ServiceProvider;
import com.solnotix.core.services.WebBrowserService;
import com.solnotix.core.services.providers.AbstractRemediationProvider;
import com.solnotix.core.services.providers.RemediationProvider;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Remediation actions of a controller message in the popover and the remediation component, and providers.
 */
class RemediationActionsJobTest {

    /**
     * These fakes are installed into the services; their notifications tab and status view are
     * read to check the update and skip-download actions.
     */
    private final CallerUi statusView = new CallerUi();
    private final Recorder<OpenPreferencePageService> preferences = Recorder.of(OpenPreferencePageService.class);
    private final Recorder<WebBrowserService> browser = Recorder.of(WebBrowserService.class);
    private final Recorder<EditorService> editor = Recorder.of(EditorService.class);
    /**
     * Holds the ids DocsProvider handled; it is copy-on-write so the test thread can poll it while
     * another thread adds.
     */
    private final List<String> handled = new CopyOnWriteArrayList<>();

    @Test
    @SuppressWarnings("unchecked")
    void eachRemediationIdDoesItsActionAndOthersReachTheProviders() throws Exception {
        try (StartedCore core = StartedCore.start(services -> {
            statusView.install(services);
            services.replaceService(OpenPreferencePageService.class, preferences.proxy);
            services.replaceService(WebBrowserService.class, browser.proxy);
            services.replaceService(EditorService.class, ScannedProject.editor(editor));
            // replaceProviders leaves DocsProvider as the only remediation provider, so its
            // section is the only one added beside the message's own.
            services.replaceProviders(RemediationProvider.class, ImmutableList.of(new DocsProvider(services)));
        })) {
            statusView.bind(core.services);
            Recorder<DefaultPopoverView> popover = Recorder.of(DefaultPopoverView.class);
            new DefaultPopoverPresenter(core.services, popover.proxy, () -> { }).parseNotification(downloadFailed("sigma"));
            // The two sections are the message's own remediation content and the one DocsProvider
            // appends, which comes second.
            assertEquals(2, popover.calls("addSection").size());
            assertEquals("Read the docs", popover.calls("addSection").get(1)[0]);
            Consumer<String> click = (Consumer<String>) popover.awaitCall("setOnRemediationButtonClicked")[0];

            // The message is for sigma, so the local-binary action opens the static rapid-scan
            // page; the blackduck message below opens the SCA page instead.
            click.accept("remediation.use.local.binary");
            assertEquals(PreferencePageEnum.RAPID_SCAN_STATIC_PAGE, preferences.awaitCall("openPreferencePage")[0]);
            click.accept("remediation.open.user.conf");
            // The editor opens the configuration path stored in the message meta.
            assertEquals("/home/user/coverity.yaml", editor.awaitCall("openTextEditor")[0]);
            // Only some of these ids appear among the message's three actions; the click callback
            // is given other ids directly, and each still does its action.
            click.accept("remediation.contact.support");
            browser.awaitCall("browse");
            click.accept("remediation.collect.diagnostics");
            assertEquals(true, popover.awaitCall("setLastResponseExportLogsLabelContent")[0]);
            click.accept("remediation.do.update");
            // The update action is checked through the notifications tab, which must come to list
            // a beginning-installation alert.
            Recorder.until(() -> statusView.notificationsTab.calls("updateAlerts").stream().anyMatch(a ->
                ((List<NotificationMessage>) a[0]).stream().anyMatch(m -> m.isBeginningInstallationMessage())));
            click.accept("remediation.skip.download");
            statusView.status.awaitCall("showProductsTabView");
            // docs.open is known only to DocsProvider, so its appearance in handled shows that the
            // presenter passed the id on to the providers.
            click.accept("docs.open");
            Recorder.until(() -> handled.contains("docs.open"));

            Recorder<RemediationView> component = Recorder.of(RemediationView.class);
            new RemediationComponentPresenter(core.services, component.proxy, new DefaultPopoverModel()).parseNotification(downloadFailed("blackduck"));
            // Here the two sections are waited for instead of being asserted at once.
            Recorder.until(() -> component.calls("addSection").size() == 2);
            ((Consumer<String>) component.awaitCall("setOnRemediationButtonClicked")[0]).accept("remediation.use.local.binary");
            // The check is polled by value because openPreferencePage was already called once,
            // with the static page.
            Recorder.until(() -> preferences.calls("openPreferencePage").stream().anyMatch(a -> a[0] == PreferencePageEnum.RAPID_SCAN_SCA_PAGE));
        }
    }

    /**
     * Builds a setup error message for the sigma tool type when tool is "sigma", and for the
     * blackduck type for any other name. The message carries the tool name and a configuration
     * path in its meta and one content section with three remediation actions.
     */
    private static NotificationMessage downloadFailed(String tool) {
        return new NotificationMessage(com.solnotix.controller.NotificationMessage.newBuilder().setId("tool.setup")
            .setSeverity(Message.Severity.Error).setDescription("The engine could not be downloaded")
            .setToolType(tool.equals("sigma") ? LicensedToolsConfig.Type.Sigma : LicensedToolsConfig.Type.Blackduck)
            .putMeta(com.solnotix.controller.NotificationMessage.key.tool.name(), tool)
            .putMeta(com.solnotix.controller.NotificationMessage.key.coverityConfLoc.name(), "/home/user/coverity.yaml")
            .addAdditionalContent(AdditionalContent.newBuilder().setSourceId("remediation").setTitle("Download failed")
                .setContent("Retry, use a local engine, or collect diagnostics.")
                .addRemediationActions(RemediationAction.newBuilder().setId("remediation.retry.download").setContent("Retry"))
                .addRemediationActions(RemediationAction.newBuilder().setId("remediation.use.local.binary").setContent("Use a local engine"))
                .addRemediationActions(RemediationAction.newBuilder().setId("remediation.collect.diagnostics").setContent("Collect diagnostics")))
            .build());
    }

    /** The caller's remediation provider: it adds a section of its own and handles its own id. */
    private final class DocsProvider extends AbstractRemediationProvider {
        DocsProvider(ServiceProvider serviceProvider) {
            super(serviceProvider);
        }

        /**
         * Records every id the presenters hand to this provider; the test checks only docs.open.
         */
        @Override
        public void handleRemediationAction(String id) {
            handled.add(id);
        }

        /**
         * Appends one section to the given list for any message, which makes it the second section
         * counted for both presenters.
         */
        @Override
        public void appendAdditionalContentList(NotificationMessage message, List<AdditionalContent> content) {
            content.add(AdditionalContent.newBuilder().setSourceId("remediation").setTitle("Read the docs")
                .addRemediationActions(RemediationAction.newBuilder().setId("docs.open").setContent("Open the docs")).build());
        }
    }
}
