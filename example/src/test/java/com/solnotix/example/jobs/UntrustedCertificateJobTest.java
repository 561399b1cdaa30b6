/*
 * Starts an HTTPS server on the loopback address with a fresh self-signed certificate, starts the
 * core with its DialogService swapped for a recording proxy, and signs in three times against that
 * server. The proxy answers each untrusted-certificate message by driving a real
 * WarnUntrustedCertificateDialogPresenter over a recorded dialog view, so the test can read what
 * the dialog was told and fire its reject and accept handlers. Between sign-ins the test checks
 * the trusted-certificate file beside the user configuration: absent after a reject, holding the
 * server's certificate after an accept.
 */
package com.solnotix.example.jobs;

import com.solnotix.controller.AuthenticationMethod;
import com.solnotix.controller.ServerType;
import com.solnotix.core.models.view.WarnUntrustedCertificateDialog;
import com.solnotix.core.scan.view.WarnUntrustedCertificateDialogPresenter;
import com.solnotix.core.services.AuthenticationService;
import com.solnotix.core.services.DialogService;
import com.solnotix.example.Recorder;
import com.solnotix.example.StartedCore;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Signing in to an https server whose certificate nothing trusts fails and opens the untrusted-certificate
 * dialog; the user's choice goes to the controller, and once the certificate is trusted the next sign-in passes.
 */
class UntrustedCertificateJobTest {

    @Test
    void signInToAServerWithAnUntrustedCertificateAsksAndPassesOnceItIsTrusted() throws Exception {
        // The same loopback host name goes into the certificate's CN, the URL and the trusted file
        // name, so the certificate names the host being contacted.
        String host = InetAddress.getLoopbackAddress().getHostName();
        KeyStore keys = selfSignedKeyStore(host);
        // Port 0 lets the system pick a free port, which is read back from getAddress when the URL
        // is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // This password must match the store and key passwords given to keytool in
        // selfSignedKeyStore.
        keyManagers.init(keys, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate and asks none from
        // the client.
        tls.init(keyManagers.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
        String url = "https://" + host + ":" + server.getAddress().getPort();

        SavedFile userConfig = new SavedFile("user-config.json");
        // Deleted first so that a certificate trusted in an earlier run cannot make the first
        // sign-in pass.
        Path trusted = userConfig.path.resolveSibling("trusted-certificates").resolve(host + ".pem");
        Files.deleteIfExists(trusted);
        Recorder<DialogService> dialogs = Recorder.of(DialogService.class);
        // Copy-on-write because the dialog handler adds from the core's thread while the test
        // thread polls and reads.
        List<Recorder<WarnUntrustedCertificateDialog>> shown = new CopyOnWriteArrayList<>();
        // The proxy records every DialogService call in dialogs and returns null for all of them;
        // only the untrusted-certificate message dialog also builds and shows a presenter.
        try (StartedCore core = StartedCore.start(services -> services.replaceService(DialogService.class,
            Recorder.answering(DialogService.class, dialogs, (method, args) -> {
                if (method.getName().equals("showUntrustedCertificateMessageDialog")) {
                    Recorder<WarnUntrustedCertificateDialog> dialog = Recorder.of(WarnUntrustedCertificateDialog.class);
                    WarnUntrustedCertificateDialogPresenter presenter = new WarnUntrustedCertificateDialogPresenter(services, dialog.proxy);
                    // The first argument is the notification message the core raised, and the
                    // presenter fills the recorded view from it.
                    presenter.updateUI((com.solnotix.core.models.messages.NotificationMessage) args[0]);
                    presenter.showDialog();
                    shown.add(dialog);
                }
                return null;
            })))) {
            AuthenticationService authentication = core.get(AuthenticationService.class);
            assertTrue(signIn(authentication, url).contains("is not trusted"));
            // The dialog is shown after the sign-in answer, so the test waits for it.
            Recorder.until(() -> shown.size() == 1);
            assertEquals("Untrusted certificate", shown.get(0).awaitCall("updateDialogTitle")[0]);
            // The location section names the folder the certificate would be saved in.
            assertEquals(trusted.getParent().toString(), shown.get(0).awaitCall("updateLocationSection")[0]);
            ((Runnable) shown.get(0).awaitCall("setOnRejectButtonClicked")[0]).run();
            ((Runnable) dialogs.calls("showUntrustedCertificateMessageDialog").get(0)[1]).run();
            // After the dialog's reject handler and then the second argument the core passed to
            // the dialog service have run, nothing has been saved.
            assertFalse(Files.exists(trusted));

            // A rejected certificate is not remembered, so the next sign-in fails again and the
            // dialog is shown a second time.
            assertNotEquals("", signIn(authentication, url));
            Recorder.until(() -> shown.size() == 2);
            ((Runnable) shown.get(1).awaitCall("setOnAcceptButtonClicked")[0]).run();
            try (InputStream pem = Files.newInputStream(trusted)) {
                // The saved PEM must decode to exactly the certificate the server presents.
                assertEquals(keys.getCertificate("server"), CertificateFactory.getInstance("X.509").generateCertificate(pem));
            }
            assertEquals("", signIn(authentication, url));
            assertTrue(dialogs.calls("showUntrustedCertificateErrorDialog").isEmpty());
        } finally {
            // Runs even on failure, so the port is freed and no trust is left behind for other
            // runs.
            server.stop(0);
            Files.deleteIfExists(trusted);
            userConfig.close();
        }
    }

    private static String signIn(AuthenticationService authentication, String url) throws Exception {
        // The future's value is the error text, or empty on success, as the assertions above read
        // it.
        return authentication.authenticateAsync("alice", AuthenticationMethod.Token, ServerType.BlackDuckHub, "token".toCharArray(), url, "").get();
    }

    /**
     * A new key pair with a self-signed certificate for the host, made by the JDK's keytool.
     */
    private static KeyStore selfSignedKeyStore(String host) throws Exception {
        Path file = Files.createTempDirectory("server").resolve("server.p12");
        // Uses keytool from the running JDK. The key is valid for one day, and keytool's output
        // goes to the test's own output.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + host, "-validity", "1", "-storetype", "PKCS12",
            "-keystore", file.toString(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            keys.load(in, "secret".toCharArray());
        }
        return keys;
    }
}
