/*
 * Verifies licence keys against an embedded public key and binds each key to this machine through
 * a node id. verify splits a key at its dot, checks the ECDSA signature over the decoded first
 * part, and compares that part's second field with LIC_GETNODEID. checkRuntimeKey and
 * checkMachineKey wrap verify and report the outcome in a one-element status array, reading the
 * key file when no key is given.
 */
package DrasaVio;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.HexFormat;

/**
 * Licence keys. A key is "base64url(product;node id;type).base64url(signature)", signed by the
 * licence server (SHA256withECDSA); only its public key is held here, so no key can be made
 * locally. The installed key is kept in a file under the user's home.
 */
public class Licensing {
    /**
     * Standard Base64 of an X.509-encoded EC public key, decoded by verify on every call.
     */
    static final String SERVER_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5nrQLQnXVZwFaUVDyeep2cEnT8VEVhkMKXxceB7xuoBomuS5kAYoYSrTkmI0rasQOH4+LL3bYHmGhj3mFXE3sQ==";

    /** This machine's id: the MD5 of its host name and hardware addresses. */
    public static String LIC_GETNODEID() throws Exception {
        Md5Hasher md5 = new Md5Hasher();
        md5.update(InetAddress.getLocalHost().getHostName().getBytes(UTF_8));
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Interfaces without a hardware address are skipped. Any change to the host name or to
            // the listed hardware addresses gives a different id.
            if (n.getHardwareAddress() != null) {
                md5.update(n.getHardwareAddress());
            }
        }
        // The digest is written as upper-case hex, the form a key's second field is compared with.
        return HexFormat.of().withUpperCase().formatHex(md5.digest());
    }

    public static Path keyFile() {
        return Path.of(System.getProperty("user.home"), ".googlesheets-jdbc.lic");
    }

    /** The installed key, or null. */
    public static String GetMachineKey() throws Exception {
        // Surrounding whitespace, such as a trailing newline in the file, is trimmed from the key.
        return Files.exists(keyFile()) ? Files.readString(keyFile()).trim() : null;
    }

    /** The installed key when it verifies for the product (status[0] = 1), else null. */
    public static String checkMachineKey(int product, Class<?> cls, int[] status) throws Exception {
        String key = GetMachineKey();
        checkRuntimeKey(product, cls, key, status);
        // status must have at least one element; checkRuntimeKey writes it and this method reads
        // it.
        return status[0] > 0 ? key : null;
    }

    /** status[0] = 1 when the key (the installed one when null) verifies for the product, else 0. */
    public static void checkRuntimeKey(int product, Class<?> cls, String key, int[] status) throws Exception {
        String[] fields = verify(key == null ? GetMachineKey() : key);
        // The first field must equal the product number as decimal text, so product 7 needs key
        // data that starts with "7;".
        status[0] = fields != null && fields[0].equals("" + product) ? 1 : 0;
    }

    /** The fields of a key signed by the licence server for this machine, or null. */
    static String[] verify(String key) {
        try {
            // Any failure, including a null key, a missing dot, bad Base64, too few fields or a
            // rejected signature, ends in null through the catch below.
            String[] parts = key.split("\\.");
            byte[] data = Base64.getUrlDecoder().decode(parts[0]);
            Signature s = Signature.getInstance("SHA256withECDSA");
            // The key's parts use the URL-safe Base64 alphabet, while SERVER_KEY uses the standard
            // one.
            s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(SERVER_KEY))));
            s.update(data);
            String[] fields = new String(data, UTF_8).split(";");
            // Both the signature and the node id must match, so a key signed for one machine is
            // rejected on any other.
            return s.verify(Base64.getUrlDecoder().decode(parts[1])) && fields[1].equals(LIC_GETNODEID()) ? fields : null;
        } catch (Exception e) {
            return null; // absent, malformed or not signed by the server
        }
    }
}
