package DrasaVio;

import java.util.Arrays;
import java.util.List;

/**
 * What this driver's source can do, as the query layer asks it: joins and bulk updategrams are
 * taken (joins, GROUP BY and aggregates run locally in SQLite), temp tables go to the SQLite temp
 * database, and a temp table must exist before it is used.
 */
public class Capabilities {
    public static final Capabilities current = new Capabilities(Arrays.asList("isjoinsupport", "isbulkmodesupport"));
    /** Aggregates the source evaluates itself: none. */
    public static String[] pushdownFunctions;
    private final List<String> supported;

    private Capabilities(List<String> supported) {
        this.supported = supported;
    }

    public boolean supports(String name) {
        return supported.contains(name.toLowerCase());
    }

    /** A flag is on when listed, else it keeps the caller's default (CanProcessQuery: the source filters, sorts and pages). */
    public boolean getFlag(String name, boolean defaultValue) {
        return supports(name) || defaultValue;
    }
}
