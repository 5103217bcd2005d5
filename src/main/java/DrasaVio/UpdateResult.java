/*
 * A ResultHandle with no rows and no columns that reports only an affected-row count.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/** The result of a statement that returns no rows: only the count of rows it affected. */
public class UpdateResult implements ResultHandle {
    private final int affected;

    /** A statement that did nothing. */
    public UpdateResult() {
        this(0);
    }

    public UpdateResult(int affected) {
        this.affected = affected;
    }

    public boolean moveNext() {
        // Always false, so a reader sees an empty result at once.
        return false;
    }

    public List<Record> getSchema() {
        // Returns a new empty list on each call.
        return new ArrayList<Record>();
    }

    public int getRecordsAffected() {
        return affected;
    }

    public void close() {
    }

    public int getColumnCount() {
        return 0;
    }

    public String getColumnName(int i) {
        return null;
    }

    public Object getValue(int i) {
        return null;
    }
}
