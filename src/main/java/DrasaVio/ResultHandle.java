/*
 * Declares the cursor contract every statement result follows: readers call moveNext until it
 * answers false, read cells through the DataRow methods, then close.
 */
package DrasaVio;

import java.util.List;

/**
 * The result of a statement: a cursor whose current row it is itself (moveNext before the first
 * row), the schema of its columns (ColumnName, DataType, ...) and the count of rows a modify
 * statement affected (-1 when none was reported).
 */
public interface ResultHandle extends DataRow {
    boolean moveNext() throws Exception;

    List<Record> getSchema();

    int getRecordsAffected();

    void close() throws Exception;
}
