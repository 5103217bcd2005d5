/*
 * Holds an SSL socket factory together with the strict flag and the host verifier it was
 * configured with. matches lets callers check whether the stored factory fits the settings they
 * need.
 */
package DrasaVio;

import javax.net.ssl.SSLSocketFactory;

class SslSocketConfig {
    private SSLSocketFactory socketFactory = null;
    private SslVerifier hostVerifier = null;
    private boolean strictMode = false;

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }

    public boolean matches(boolean strictMode, SslVerifier hostVerifier) {
        // True only when a factory has been set, the strict flags are equal, and the verifier is
        // the same object reference. An equal but separate verifier does not match.
        return socketFactory != null && this.strictMode == strictMode
            && this.hostVerifier == hostVerifier;
    }

    public void configure(SSLSocketFactory socketFactory, boolean strictMode, SslVerifier hostVerifier)
        throws CloneNotSupportedException {
        this.socketFactory = socketFactory;
        this.strictMode = strictMode;
        this.hostVerifier = hostVerifier;
    }
}
