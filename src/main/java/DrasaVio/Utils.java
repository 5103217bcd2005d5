/*
 * Small static helpers for exception messages, empty checks and file paths.
 */
package DrasaVio;

import java.io.File;

/**
 * General helpers of the query layer.
 */
public class Utils {
    /** The exception's message, or its class name when it has none. */
    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.getClass().getName();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static String combinePath(String folder, String name) {
        // An empty folder leaves the name unchanged, so (null, "a.rsb") gives "a.rsb".
        return isEmpty(folder) ? name : new File(folder, name).getPath();
    }

    public static boolean fileExists(String path) {
        // True only for an existing regular file; directories and empty paths give false.
        return !isEmpty(path) && new File(path).isFile();
    }
}
