/*
 * Checks BlockKeyCipher against fixed vectors under one key and IV. Each test encrypts the
 * plaintext with one variant number and decrypts the expected output with its partner: variants 3
 * and 1 for ECB, 4 and 2 for CBC.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class BlockKeyCipherTest {
    static final HexFormat H = HexFormat.of();
    static final byte[] KEY = H.parseHex("0123456789abcdef"), IV = H.parseHex("1234567890abcdef");
    static final String PLAIN = "4e6f77206973207468652074696d6520"; // FIPS 81

    /**
     * The cipher is built for the input's exact byte length, and both directions return the same
     * 16 bytes, so nothing is padded.
     */
    static String run(int variant, String hex) throws Exception {
        byte[] b = H.parseHex(hex);
        return H.formatHex(new BlockKeyCipher(KEY, IV, b.length, variant).run(b));
    }

    @Test
    void ecbBothWays() throws Exception {
        assertEquals("3fa40e8a984d48156a271787ab8883f9", run(3, PLAIN));
        assertEquals(PLAIN, run(1, "3fa40e8a984d48156a271787ab8883f9"));
    }

    @Test
    void cbcChainsTwoBlocks() throws Exception {
        assertEquals("e5c7cdde872bf27c43e934008c389c0f", run(4, PLAIN));
        assertEquals(PLAIN, run(2, "e5c7cdde872bf27c43e934008c389c0f"));
    }
}
