/*
 * Derives a formatter's name from its info XML: the run of word characters and dots that follows
 * the first '|' in it.
 */
package DrasaVio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A formatter that knows its name from the title of its info XML.
 */
public abstract class AbstractFormatter implements Formatter {
    private static final Pattern NAME = Pattern.compile("\\|\\s*([\\w.]+)");

    public String getName() {
        Matcher m = NAME.matcher(getInfoXml());
        m.find();
        return m.group(1);
    }
}
