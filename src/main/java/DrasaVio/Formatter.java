package DrasaVio;

/**
 * A script formatter: `[item.attr | name(args)]` runs evaluate on the attribute's value.
 */
public interface Formatter {
    String evaluate(String input, String[] args) throws SqlException;

    /** An rsb:info element whose title shows the call, e.g. `[rss:attr | tolower()]`. */
    String getInfoXml();
}
