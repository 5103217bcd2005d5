/*
 * Gives block ciphers single-block DES steps. expandKey packs the key into two ints, and each
 * block call turns them back into key bytes for a new JCE cipher that rewrites the block in place.
 */
package DrasaVio;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Single-block DES through javax.crypto; the expanded key is the 8 key bytes as two ints.
 */
class BlockCipherCore {
    static int[] expandKey(byte[] key) {
        ByteBuffer b = ByteBuffer.wrap(key);
        // Only the first 8 key bytes are read, and fewer than 8 throws.
        return new int[] { b.getInt(), b.getInt() };
    }

    static void encryptBlock(byte[] block, int[] roundKeys) throws GeneralSecurityException {
        run(Cipher.ENCRYPT_MODE, block, roundKeys);
    }

    static void decryptBlock(byte[] block, int[] roundKeys) throws GeneralSecurityException {
        run(Cipher.DECRYPT_MODE, block, roundKeys);
    }

    private static void run(int mode, byte[] block, int[] k) throws GeneralSecurityException {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        // ByteBuffer is big-endian both ways, so these are exactly the key bytes expandKey read.
        c.init(mode, new SecretKeySpec(ByteBuffer.allocate(8).putInt(k[0]).putInt(k[1]).array(), "DES"));
        // NoPadding needs a block length that is a multiple of 8.
        c.doFinal(block, 0, block.length, block, 0);
    }
}
