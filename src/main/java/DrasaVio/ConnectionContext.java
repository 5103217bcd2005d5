package DrasaVio;

import java.util.Hashtable;

/**
 * SKELETON (contract; the engine and JDBC streams add their members): the state of one
 * connection: its properties (names case-insensitive) and its log.
 */
public class ConnectionContext {
    public String url;
    private final String name;
    private final Hashtable<String, String> properties = new Hashtable<String, String>();

    public ConnectionContext(String name) {
        this.name = name;
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value == null ? "" : value);
    }

    /** The property's value, or null when it was never set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    public void log(String text, int level) {
    }

    public int getVerbosity() {
        return StringUtils.toInt(getProperty("Verbosity"), 1);
    }

    public String getLocation() {
        return getProperty("Location");
    }
}
