/*
 * Answers a fixed set of named yes-or-no flags, matching names lower-cased; a name not in the set
 * gives the caller's default, which supports takes as false.
 */
package DrasaVio;

import java.util.Map;

/**
 * What this driver's source can do, as the query layer asks it: joins and bulk updategrams are
 * taken; the source does not process queries itself (WHERE is sent as the list feed's query, and
 * joins, GROUP BY, aggregates, ORDER BY and the WHERE again run locally in SQLite); temp tables
 * go to the SQLite temp database and must exist before they are used.
 */
public class Capabilities {
    public static final Capabilities current = new Capabilities(Map.of("isjoinsupport", true, "isbulkmodesupport", true,
        "canprocessquery", false, "memorytempdb", false, "flexibleschema", false));
    /** Aggregates the source evaluates itself: none. */
    public static String[] pushdownFunctions;
    private final Map<String, Boolean> flags;

    private Capabilities(Map<String, Boolean> flags) {
        this.flags = flags;
    }

    public boolean supports(String name) {
        return getFlag(name, false);
    }

    public boolean getFlag(String name, boolean defaultValue) {
        // Map keys must be lower case: "IsJoinSupport" becomes "isjoinsupport" and finds true,
        // while an unknown "Foo" yields the default.
        return flags.getOrDefault(name.toLowerCase(), defaultValue);
    }
}
