/*
 * Decides which server certificates and host names a TLS connection accepts. It serves as both the
 * trust manager and the host name verifier of the SSLContext that socketFactory builds. The
 * constructor reads the SSLCert value once. `*` turns every check off. An empty value leaves only
 * the JVM default trust store. Any other value is loaded into an in-memory key store that backs a
 * second trust manager, which is consulted only when the default store rejects a chain.
 */
package DrasaVio;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.*;
import javax.net.ssl.*;

/**
 * The SSLCert rule: server certificates are trusted by the standard trust store or, in addition,
 * by the certificates SSLCert gives (PEM text, or a PEM/DER file); `*` accepts any certificate
 * and any host name.
 */
class SslVerifier implements HostnameVerifier, X509TrustManager {
    private final boolean any;
    private final X509TrustManager standard;
    private X509TrustManager given;

    SslVerifier(String cert) throws Exception {
        any = "*".equals(cert);
        standard = trust(null);
        if (!any && !cert.isEmpty()) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            // Text that holds a PEM header is taken as the certificates themselves, and ISO-8859-1
            // maps each char to one byte. Any other value is read as a file path, and
            // CertificateFactory reads both PEM and DER content.
            byte[] b = cert.contains("-----BEGIN") ? cert.getBytes(StandardCharsets.ISO_8859_1) : Files.readAllBytes(Path.of(cert));
            for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(b))) {
                // Aliases c0, c1... come from the current size, so each certificate in a bundle
                // gets its own entry instead of overwriting the previous one.
                ks.setCertificateEntry("c" + ks.size(), c);
            }
            given = trust(ks);
        }
    }

    private static X509TrustManager trust(KeyStore ks) throws Exception {
        TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store makes the factory use the JVM default trust store, while a given store
        // makes it trust exactly that store's certificates.
        f.init(ks);
        return (X509TrustManager) f.getTrustManagers()[0];
    }

    SSLSocketFactory socketFactory() throws Exception {
        SSLContext c = SSLContext.getInstance("TLS");
        // This object is the only trust manager, so every server chain goes through
        // checkServerTrusted below. Null key managers mean no client certificate is offered.
        c.init(null, new TrustManager[] { this }, null);
        return c.getSocketFactory();
    }

    /** Called only when the certificate does not name the host (the JDK checks that first). */
    public boolean verify(String host, SSLSession session) {
        return any;
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (any) {
            return;
        }
        try {
            standard.checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // With no SSLCert certificates, the default store's rejection stands. Otherwise the
            // given store decides, and its exception, not the first one, is the one that reaches
            // the caller.
            if (given == null) {
                throw e;
            }
            given.checkServerTrusted(chain, authType);
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standard.checkClientTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return standard.getAcceptedIssuers();
    }
}
