/*
 * Reads text as a boolean through StringUtils, defaulting to false.
 */
package DrasaVio;

/**
 * Value conversions; a missing value is false.
 */
public class Convert {
    public static boolean toBoolean(String s) {
        return StringUtils.toBoolean(s, false);
    }
}
