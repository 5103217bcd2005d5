/*
 * Checks Md5Hasher against fixed known-answer digests. With a null key it gives a plain MD5, and
 * the result does not depend on how the input is split across update calls. With a key it gives an
 * HMAC digest.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class Md5HasherTest {
    static String md5(byte[] key, String... parts) throws Exception {
        Md5Hasher h = new Md5Hasher(key);
        for (String p : parts) {
            h.update(p.getBytes());
        }
        return HexFormat.of().formatHex(h.digest());
    }

    @Test
    void rfc1321() throws Exception {
        // With no update calls, this is the digest of empty input.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(null));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5(null, "abc"));
        // The same bytes are split across two update calls.
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", md5(null, "message ", "digest"));
    }

    @Test
    void hmacRfc2104() throws Exception {
        assertEquals("750c783e6ab0b503eaa86e310a5db738", md5("Jefe".getBytes(), "what do ya want for nothing?"));
    }
}
