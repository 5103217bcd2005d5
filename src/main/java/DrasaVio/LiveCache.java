/*
 * Caches SELECT results per connection, keyed by the SQL text plus each parameter's name and
 * value. execute decides whether a query can be cached, fills the entry through the executor on a
 * miss and opens the cached rows; invalidate drops entries by table name.
 */
package DrasaVio;

import java.util.Hashtable;

/**
 * QueryCache: a SELECT repeated within the set seconds, with the same parameters, is answered from
 * the rows its first run read. A change to a table through this connection drops its results.
 */
public class LiveCache {
    private final int seconds;
    private final Hashtable<String, CachedTable> tables = new Hashtable<String, CachedTable>();

    public LiveCache(int seconds) {
        this.seconds = seconds;
    }

    public CachedTable getTable(String key) {
        return tables.get(key);
    }

    /** The rows of the executor's SELECT; null when it needs local processing (GROUP BY, functions). */
    public ResultHandle execute(QueryExecutor executor) throws Exception {
        SelectStatement s = executor.currentQuery.getSelect();
        // Any function among the selected columns needs local processing, so the query is not
        // cached.
        for (ColumnExpression c : s.columns) {
            if (c instanceof FunctionCall) {
                return null;
            }
        }
        if (!s.groupBy.isEmpty()) {
            return null;
        }
        // The key is the SQL followed by one name=value line per parameter, such as "\n@id=5", so
        // the same SQL run with other values gets its own entry.
        StringBuilder sb = new StringBuilder(executor.currentQuery.getSql());
        for (Parameter p : executor.getParameters()) {
            sb.append('\n').append(p.name).append('=').append(p.value);
        }
        String key = sb.toString();
        // The executor decides whether an entry is still usable; otherwise the query runs through
        // routeQuery and its rows replace any entry under the key.
        if (!executor.isTableCached(key)) {
            tables.put(key, new CachedTable(s.tableName, executor.routeQuery(0, executor.getParameters(), new int[1]), seconds));
        }
        return tables.get(key).open();
    }

    public void invalidate(String tableName) {
        // Matching ignores case, and every cached result read from that table is removed.
        tables.values().removeIf(t -> t.tableName.equalsIgnoreCase(tableName));
    }
}
