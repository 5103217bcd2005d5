/*
 * Keeps one process-wide limit in a static field. setLimit trims the shared cache at once, and
 * trim(room) evicts under the cache's own lock until room more entries fit.
 */
package DrasaVio;

/**
 * The most column lists kept in ConnectionContext.metadataCache, as set by RESET LIMIT n; no limit
 * until one is set.
 */
public class CacheLimits {
    private static int limit = Integer.MAX_VALUE;

    public static void setLimit(int n) {
        limit = n;
        trim(0);
    }

    /** Drops column lists from ConnectionContext.metadataCache until room more fit in the limit. */
    static void trim(int room) {
        synchronized (ConnectionContext.metadataCache) {
            while (!ConnectionContext.metadataCache.isEmpty() && ConnectionContext.metadataCache.size() + room > limit) {
                // Evicts whichever key keys() yields first, which need not be the oldest. For
                // example, with limit 3 and size 3, trim(1) removes one entry and leaves 2.
                ConnectionContext.metadataCache.remove(ConnectionContext.metadataCache.keys().nextElement());
            }
        }
    }

    public static int getLimit() {
        return limit;
    }
}
