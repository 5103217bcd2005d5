/*
 * Implemented by the back ends that answer SQL commands with a result handle and list a table's
 * columns as records.
 */
package DrasaVio;

import java.util.List;

/**
 * Something that answers queries: SQL statements, and the column list of a table
 * (params: query:table, connectionobject).
 */
public interface QueryProvider {
    ResultHandle execute(SqlCommand command, List<Parameter> parameters) throws Exception;

    Record[] runQuery(ColumnsQuery query, Record params) throws SqlException;
}
