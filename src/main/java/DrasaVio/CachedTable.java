/*
 * Copies a result into memory when built, reading it to the end and closing it, and stamps an
 * expiry time. Each open gives a fresh cursor over the kept rows, and the row arrays are shared
 * between cursors.
 */
package DrasaVio;


/** A result that QueryCache keeps for its number of seconds. */
public class CachedTable {
    final String tableName;
    private final Results.Rows rows;
    private final long expires;

    public CachedTable(String tableName, ResultHandle result, int seconds) throws Exception {
        this.tableName = tableName;
        rows = new Results.Rows(result.getSchema());
        while (result.moveNext()) {
            Object[] row = new Object[result.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = result.getValue(i);
            }
            rows.rows.add(row);
        }
        result.close();
        // Multiplying by 1000L keeps large second counts from overflowing int; with 0 seconds
        // isStale is true at once, since it tests >=.
        expires = System.currentTimeMillis() + seconds * 1000L;
    }

    public boolean isStale() {
        return System.currentTimeMillis() >= expires;
    }

    /** A new cursor over the kept rows. */
    public ResultHandle open() {
        Results.Rows copy = new Results.Rows(rows.schema);
        copy.rows.addAll(rows.rows);
        return copy;
    }
}
