/*
 * Provides static helpers for null-tolerant checks, loose boolean and integer parsing, separator
 * splitting, joining, and XML entity escaping. None of them keep state. A parse failure either
 * becomes a FormatException SqlException (parseInt) or falls back to a default the caller supplies
 * (toInt, toBoolean).
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * String helpers shared by the driver.
 */
public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Performs the same test as isNullOrEmpty, so whitespace-only text is not empty.
     */
    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    /** "true", "yes", "on" and "1" are true, "false", "no", "off" and "0" false, any other text the default. */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        // The text is trimmed and lowercased first, so " Yes " counts as true.
        switch (s.trim().toLowerCase()) {
            case "true": case "yes": case "on": case "1":
                return true;
            case "false": case "no": case "off": case "0":
                return false;
            default:
                return defaultValue;
        }
    }

    public static String orDefault(String s, String defaultValue) {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    /** Splits on any of the separator characters; parts are trimmed and empty ones dropped. */
    public static String[] split(String s, String separators) {
        List<String> parts = new ArrayList<String>();
        if (s != null) {
            int start = 0;
            // The loop runs one past the end so that i == length closes the last part. For
            // example, "a, ,b" split on "," gives a and b, because the blank middle part trims to
            // empty and is dropped.
            for (int i = 0; i <= s.length(); i++) {
                if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                    String part = s.substring(start, i).trim();
                    if (part.length() > 0) {
                        parts.add(part);
                    }
                    start = i + 1;
                }
            }
        }
        return parts.toArray(new String[0]);
    }

    public static int parseInt(String s) throws SqlException {
        try {
            // Surrounding spaces are allowed. Null text throws inside the try, so it also becomes
            // the format error.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            throw Errors.create("FormatException", "Invalid number: {0}", new Object[] { s });
        }
    }

    public static int toInt(String s, int defaultValue) {
        try {
            // Null, blank or non-numeric text, and numbers outside the int range, all give
            // defaultValue.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static String fromInt(int i) {
        return String.valueOf(i);
    }

    public static String escapeXml(String s) {
        if (s == null) {
            return "";
        }
        // Replaces all five predefined-entity characters, so the result can sit inside either a
        // single- or a double-quoted attribute.
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String unescapeXml(String s) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            // Searches for the next ';' from each position. An '&' with no later ';', or with an
            // unknown name, is copied as a literal character and scanning moves on by one.
            int semi = s.indexOf(';', i);
            if (s.charAt(i) == '&' && semi > i) {
                String name = s.substring(i + 1, semi);
                String value = null;
                switch (name) {
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "amp": value = "&"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    default:
                        if (name.matches("#[0-9]+")) {
                            // Handles a decimal reference, for example &#65; gives A; the hex form
                            // &#x41; below gives the same. Character.toChars throws for a code
                            // point outside the Unicode range.
                            value = new String(Character.toChars(Integer.parseInt(name.substring(1))));
                        } else if (name.matches("#[xX][0-9a-fA-F]+")) {
                            value = new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
                        }
                }
                if (value != null) {
                    sb.append(value);
                    i = semi + 1;
                    continue;
                }
            }
            sb.append(s.charAt(i++));
        }
        return sb.toString();
    }

    /** Joins the values; a null value is written as empty, or left out unless keepEmpty is set. */
    public static String join(String separator, String[] values, boolean keepEmpty) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String v : values) {
            // Empty strings are treated like null. For example, join(",", {"a", null, "b"}, false)
            // gives "a,b", and with keepEmpty true it gives "a,,b".
            if (isNullOrEmpty(v) && !keepEmpty) {
                continue;
            }
            if (!first) {
                sb.append(separator);
            }
            sb.append(v == null ? "" : v);
            first = false;
        }
        return sb.toString();
    }
}
