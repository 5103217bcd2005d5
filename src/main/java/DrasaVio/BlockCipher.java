/*
 * Puts an ECB or CBC mode around a one-block transform that subclasses supply. run copies each
 * block into the shared block buffer, calls process on it, and gathers the results into a new
 * array of length bytes.
 */
package DrasaVio;

import java.util.Arrays;

/**
 * Runs buffers through a block transform (the subclass's process() on block) one block at a time:
 * variants 1 and 3 in ECB, 2 and 4 in CBC chained from iv; 1 and 2 decrypt, 3 and 4 encrypt. A
 * call ciphers the first length bytes of its buffer, a whole number of blocks. keySize is the
 * subclass's key size in bytes.
 */
abstract class BlockCipher {
    protected int variant;
    protected byte[] block;
    protected boolean initialized;
    protected boolean ready;
    protected byte[] iv;
    private final int length;

    BlockCipher(byte[] iv, int blockSize, int keySize, int length, int variant) {
        this.iv = iv;
        this.length = length;
        this.variant = variant;
        block = new byte[blockSize];
    }

    /** Transforms block in place. */
    protected abstract void process() throws Exception;

    byte[] run(byte[] data) throws Exception {
        int n = block.length;
        boolean cbc = variant == 2 || variant == 4, encrypt = variant > 2;
        byte[] out = new byte[length], chain = iv;
        // length must be a multiple of the block size, and data must hold at least length bytes;
        // otherwise arraycopy throws on the last block.
        for (int i = 0; i < length; i += n) {
            System.arraycopy(data, i, block, 0, n);
            // When encrypting in CBC, the plain block is XORed with the previous cipher block (iv
            // for the first) before the transform.
            for (int j = 0; cbc && encrypt && j < n; j++) {
                block[j] ^= chain[j];
            }
            process();
            // When decrypting, the XOR comes after the transform, which undoes the pre-XOR of
            // encryption.
            for (int j = 0; cbc && !encrypt && j < n; j++) {
                block[j] ^= chain[j];
            }
            System.arraycopy(block, 0, out, i, n);
            // CBC chains on the cipher text: the output when encrypting, the input when decrypting.
            chain = Arrays.copyOfRange(encrypt ? out : data, i, i + n);
        }
        return out;
    }
}
