/*
 * Keys table names lower-cased, so get and put with Orders and ORDERS reach one entry; get answers
 * null for a table never put.
 */
package DrasaVio;

import java.util.Hashtable;
import java.util.List;

/**
 * The column lists of one connection's tables (table names ignore case); RESET replaces it.
 */
public class SchemaCache {
    private final Hashtable<String, List<Record>> tables = new Hashtable<String, List<Record>>();

    public List<Record> get(String table) {
        return tables.get(table.toLowerCase());
    }

    public void put(String table, List<Record> columns) {
        tables.put(table.toLowerCase(), columns);
    }
}
