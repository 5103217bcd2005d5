/*
 * Compares SQL names ignoring case and enclosing brackets, double quotes or backticks; a null name
 * never matches.
 */
package DrasaVio;

/**
 * Compares SQL names the way the parser reads them: ignoring case and enclosing brackets or quotes.
 */
public class NameUtils {
    public static boolean sameName(String a, String b) {
        return a != null && b != null && unquote(a).equalsIgnoreCase(unquote(b));
    }

    public static String unquote(String name) {
        // Only a matching pair is removed, so [a] becomes a while [a" stays as it is.
        if (name.length() >= 2 && (name.startsWith("[") && name.endsWith("]") || name.startsWith("\"") && name.endsWith("\"") || name.startsWith("`") && name.endsWith("`"))) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
