package com.solnotix.stub.controller;

import com.solnotix.controller.NotificationMessage;
import com.solnotix.controller.services.analysis.AnalysisContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stands in for the controller's check of a server's certificate before signing in or testing the
 * connection: an https server that answers gets a TLS handshake trusting what Java trusts and the
 * certificate that trustCertificate stored for its host (trusted-certificates/HOST.pem under the
 * working directory). An untrusted certificate fails the call and is sent as a certificate.validation
 * message on the context's stream; a server that doesn't answer, or answers without TLS, is left to
 * the call.
 */
final class ServerCertificates {
  private static final int TIMEOUT_MILLIS = 5000;

  private ServerCertificates() {
  }

  /** Null unless the https server answers with an untrusted certificate; then why, once published. */
  static String untrusted(StubState state, AnalysisContext.Id context, String url) {
    URI uri;
    try {
      uri = URI.create(url.trim());
    } catch (IllegalArgumentException e) {
      return null;
    }
    if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
      return null;
    }
    String host = uri.getHost();
    Path folder = state.file("trusted-certificates");
    List<X509Certificate[]> refused = new ArrayList<>();
    try (Socket socket = new Socket()) {
      socket.connect(new InetSocketAddress(host, uri.getPort() < 0 ? 443 : uri.getPort()), TIMEOUT_MILLIS);
      socket.setSoTimeout(TIMEOUT_MILLIS);
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(null, new TrustManager[] {trust(folder.resolve(ConfigurationService.safeName(host) + ".pem"), refused)}, null);
      try (SSLSocket handshake = (SSLSocket) tls.getSocketFactory().createSocket(socket, host, socket.getPort(), true)) {
        handshake.startHandshake();
        return null;
      } catch (SSLHandshakeException e) {
        if (refused.isEmpty()) {
          return null;
        }
        String problem = "The certificate of " + host + " is not trusted: " + e.getMessage();
        state.getAnalysis().publish(context.getValue(), validation(host, refused.get(0)[0], folder, problem));
        return problem;
      }
    } catch (IOException | GeneralSecurityException e) {
      return null;
    }
  }

  private static NotificationMessage validation(String host, X509Certificate certificate, Path folder, String problem)
      throws GeneralSecurityException {
    return NotificationMessage.newBuilder().setId("certificate.validation")
        .setDescription("The certificate that " + host + " presents is not trusted. Trust it only if you know it is the server's.")
        .putMeta(NotificationMessage.key.certificatePEMFormat.name(), "-----BEGIN CERTIFICATE-----\n"
            + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded())
            + "\n-----END CERTIFICATE-----\n")
        .putMeta(NotificationMessage.key.host.name(), host)
        .putMeta(NotificationMessage.key.trustStoreLocation.name(), folder.toString())
        .putMeta(NotificationMessage.key.error.name(), problem)
        .addAdditionalContent(NotificationMessage.AdditionalContent.newBuilder().setSourceId("problem.details")
            .setTitle("Untrusted certificate")
            .setContent("Subject: " + certificate.getSubjectX500Principal().getName()
                + "\nIssuer: " + certificate.getIssuerX500Principal().getName()
                + "\nValid from " + certificate.getNotBefore() + " to " + certificate.getNotAfter()
                + "\nSHA-256 fingerprint: " + HexFormat.ofDelimiter(":").withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()))))
        .build();
  }

  /** Trusts what Java or the stored certificate trusts; keeps the chain it refuses. */
  private static X509TrustManager trust(Path stored, List<X509Certificate[]> refused) throws GeneralSecurityException, IOException {
    List<X509TrustManager> trusted = new ArrayList<>(List.of(manager(null)));
    if (Files.exists(stored)) {
      KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
      store.load(null, null);
      try (InputStream in = Files.newInputStream(stored)) {
        store.setCertificateEntry("stored", CertificateFactory.getInstance("X.509").generateCertificate(in));
      }
      trusted.add(manager(store));
    }
    return new X509TrustManager() {
      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        CertificateException failure = null;
        for (X509TrustManager manager : trusted) {
          try {
            manager.checkServerTrusted(chain, authType);
            return;
          } catch (CertificateException e) {
            failure = e;
          }
        }
        refused.add(chain);
        throw failure;
      }

      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("Only servers are checked");
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
  }

  private static X509TrustManager manager(KeyStore store) throws GeneralSecurityException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    return (X509TrustManager) factory.getTrustManagers()[0];
  }
}
