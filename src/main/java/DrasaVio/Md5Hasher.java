package DrasaVio;

/**
 * MD5 message digest provider.
 */
public class Md5Hasher extends DigestBase {
    /**
     * Constructor.
     *
     * @throws HashException If can not initialize instance.
     */
    public Md5Hasher() throws HashException {
        this(null);
    }

    /**
     * Constructor.
     *
     * @param key key bytes, or null
     * @throws HashException If can not initialize instance.
     */
    public Md5Hasher(byte[] key) throws HashException {
        // DigestBase receives the algorithm name "MD5" and the key exactly as given, including
        // null.
        super("MD5", key);
    }
}
