/*
 * Splits a connection string into a Hashtable of trimmed names and values, one segment per pass.
 * It fails with ArgumentException on a non-blank segment without '=' or on an unclosed quote. A
 * later duplicate name replaces the earlier value.
 */
package DrasaVio;

import java.util.Hashtable;

/**
 * Reads `name=value;` pairs. A value in single or double quotes may hold ';' and '=' (a doubled
 * quote inside stands for one quote).
 */
public class ConnectionStringParser {
    public static Hashtable<String, String> parse(String text) throws SqlException {
        Hashtable<String, String> result = new Hashtable<String, String>();
        int i = 0, n = text.length();
        while (i < n) {
            int end = text.indexOf(';', i), eq = text.indexOf('=', i);
            if (end < 0) {
                end = n;
            }
            // An '=' beyond the next ';' belongs to a later segment; a blank segment, as in
            // x=1;;y=2, is skipped.
            if (eq < 0 || eq > end) {
                if (text.substring(i, end).trim().length() > 0) {
                    throw Errors.create("ArgumentException", "Invalid connection string: {0}", new Object[] { text.substring(i, end) });
                }
                i = end + 1;
                continue;
            }
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && text.charAt(i) == ' ') {
                i++;
            }
            // At the end of the text ';' stands in, so an empty value takes the unquoted path.
            char q = i < n ? text.charAt(i) : ';';
            if (q == '"' || q == '\'') {
                StringBuilder sb = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) {
                        throw Errors.create("ArgumentException", "Unterminated quote in the value of {0}", new Object[] { name });
                    }
                    // A quote followed by the same quote is kept once, so 'it''s' reads it's; any
                    // other closing quote ends the value.
                    if (text.charAt(i) == q && (++i >= n || text.charAt(i) != q)) {
                        break;
                    }
                    sb.append(text.charAt(i));
                }
                // Text after the closing quote up to the next ';' is dropped: a='x' z;b=1 gives
                // a=x.
                end = text.indexOf(';', i);
                end = end < 0 ? n : end;
                result.put(name, sb.toString());
            } else {
                // Unquoted values may hold '=': k=a=b maps k to a=b.
                result.put(name, text.substring(i, end).trim());
            }
            i = end + 1;
        }
        return result;
    }
}
