package DrasaVio;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A message digest of the named algorithm, or its HMAC ("Hmac" + algorithm) when a key is given.
 */
public class DigestBase {
    private MessageDigest md;
    private Mac mac;

    public DigestBase(String algorithm, byte[] key) throws HashException {
        try {
            if (key == null) {
                md = MessageDigest.getInstance(algorithm);
            } else {
                mac = Mac.getInstance("Hmac" + algorithm);
                mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            }
        } catch (GeneralSecurityException e) {
            throw new HashException(e.getMessage());
        }
    }

    public void update(byte[] data) {
        if (mac == null) {
            md.update(data);
        } else {
            mac.update(data);
        }
    }

    /** The digest of everything updated so far; the hasher starts over. */
    public byte[] digest() {
        return mac == null ? md.digest() : mac.doFinal();
    }
}
