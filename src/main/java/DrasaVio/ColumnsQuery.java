package DrasaVio;

/**
 * The query for a table's columns, answered by QueryProvider.runQuery.
 */
public class ColumnsQuery {
}
