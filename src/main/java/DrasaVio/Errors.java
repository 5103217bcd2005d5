package DrasaVio;

import java.text.MessageFormat;

/**
 * Builds the driver's errors from a category and a localized message pattern ({0}, {1}, ...).
 */
public class Errors {
    public static SqlException create(String category, String text, Object[] args) {
        String message = localize(text);
        if (args != null && args.length > 0) {
            message = MessageFormat.format(message.replace("'", "''"), args);
        }
        return new SqlException(category, message);
    }

    /** The text in the current language, or the text itself when no translation is held. */
    public static String localize(String text) {
        return Localization.getString(text, text);
    }
}
