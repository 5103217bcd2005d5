/*
 * Reports the licence type, the third field of a key that Licensing.verify accepts, or None when
 * the key is rejected.
 */
package DrasaVio;

/** What a licence key grants. */
public class LicenseInfo {
    /** The type a key names when the licence server signed it for this machine, else "None". */
    public static String LIC_TYPE_OF_LICENSE(String key) {
        String[] fields = Licensing.verify(key);
        return fields == null ? "None" : fields[2];
    }
}
