/*
 * Loads one language's message table from the classpath and answers lookups, falling back to a
 * default the caller gives.
 */
package DrasaVio;

import java.io.InputStream;
import java.util.Properties;

/**
 * Holds the messages of the selected language, read from messages_<language>.properties beside
 * this class.
 */
public class Localization {
    private static Properties messages = new Properties();

    public static void setLanguage(String language) {
        Properties p = new Properties();
        // A missing resource or an unreadable file leaves p empty, so getString then returns each
        // caller's default.
        try (InputStream in = Localization.class.getResourceAsStream("messages_" + language + ".properties")) {
            if (in != null) {
                p.load(in);
            }
        } catch (Exception e) {
            // no messages for this language: texts stay as written
        }
        // The whole table is replaced in one assignment, dropping the messages of any earlier
        // language.
        messages = p;
    }

    public static String getString(String key, String defaultValue) {
        return messages.getProperty(key, defaultValue);
    }
}
