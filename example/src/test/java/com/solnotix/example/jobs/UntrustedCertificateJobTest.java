package com.solnotix.example.jobs;

import com.solnotix.controller.Message;
import com.solnotix.controller.NotificationMessage;
import com.solnotix.core.models.view.WarnUntrustedCertificateDialog;
import com.solnotix.core.scan.view.WarnUntrustedCertificateDialogPresenter;
import com.solnotix.core.services.DialogService;
import com.solnotix.core.services.concurrent.Threading;
import com.solnotix.core.utils.EnvironmentUtils;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Job 38: a controller message about an untrusted certificate opens one dialog per certificate, and the
 * user's choice is sent to the controller, which trusts an accepted certificate.
 */
class UntrustedCertificateJobTest {
    private static final String PEM = "-----BEGIN CERTIFICATE-----\nMIIBstandin\n-----END CERTIFICATE-----\n";

    @Test
    void untrustedCertificateIsTrustedOnAcceptanceOnlyOnceAskedFor() throws Exception {
        Recorder<DialogService> dialogs = Recorder.of(DialogService.class);
        List<Recorder<WarnUntrustedCertificateDialog>> shown = new CopyOnWriteArrayList<>();
        ControllerMessageFeed[] feed = new ControllerMessageFeed[1];
        try (StartedCore core = StartedCore.start(services -> {
            feed[0] = ControllerMessageFeed.install(services);
            services.replaceService(DialogService.class, Recorder.answering(DialogService.class, dialogs, (method, args) -> {
                if (method.getName().equals("showUntrustedCertificateMessageDialog")) {
                    Recorder<WarnUntrustedCertificateDialog> dialog = Recorder.of(WarnUntrustedCertificateDialog.class);
                    WarnUntrustedCertificateDialogPresenter presenter = new WarnUntrustedCertificateDialogPresenter(services, dialog.proxy);
                    presenter.updateUI((com.solnotix.core.models.messages.NotificationMessage) args[0]);
                    presenter.showDialog();
                    shown.add(dialog);
                }
                return null;
            }));
        })) {
            Path trusted = Paths.get(EnvironmentUtils.getWorkingDirectory(), "trusted-certificates", "bd.example.pem");
            Files.deleteIfExists(trusted);
            feed[0].receive(certificate("bd.example"));
            feed[0].receive(certificate("bd.example"));
            Recorder.until(() -> shown.size() == 1);
            Threading.switchToMainThreadAsync().get();
            assertEquals(1, dialogs.calls("showUntrustedCertificateMessageDialog").size());
            assertEquals("Untrusted certificate", shown.get(0).awaitCall("updateDialogTitle")[0]);
            assertEquals("/etc/truststore", shown.get(0).awaitCall("updateLocationSection")[0]);

            ((Runnable) shown.get(0).awaitCall("setOnAcceptButtonClicked")[0]).run();
            assertEquals(PEM, Files.readString(trusted));
            ((Runnable) dialogs.calls("showUntrustedCertificateMessageDialog").get(0)[1]).run();

            Files.delete(trusted);
            feed[0].receive(certificate(""));
            Recorder.until(() -> shown.size() == 2);
            ((Runnable) shown.get(1).awaitCall("setOnRejectButtonClicked")[0]).run();
            assertTrue(dialogs.calls("showUntrustedCertificateErrorDialog").isEmpty());
            ((Runnable) shown.get(1).awaitCall("setOnAcceptButtonClicked")[0]).run();
            dialogs.awaitCall("showUntrustedCertificateErrorDialog");
            assertFalse(Files.exists(trusted));
        }
    }

    private static NotificationMessage certificate(String host) {
        return NotificationMessage.newBuilder().setId("certificate.validation").setSeverity(Message.Severity.Error)
            .setDescription("The server's certificate is not trusted.")
            .addAdditionalContent(NotificationMessage.AdditionalContent.newBuilder().setSourceId("problem.details").setTitle("Untrusted certificate"))
            .putAllMeta(Map.of(NotificationMessage.key.certificatePEMFormat.name(), PEM, NotificationMessage.key.host.name(), host,
                NotificationMessage.key.trustStoreLocation.name(), "/etc/truststore"))
            .build();
    }
}
