package DrasaVio;

/**
 * The most column lists kept in ConnectionContext.metadataCache, as set by RESET LIMIT n; no limit
 * until one is set.
 */
public class CacheLimits {
    private static int limit = Integer.MAX_VALUE;

    public static void setLimit(int n) {
        limit = n;
    }

    public static int getLimit() {
        return limit;
    }
}
