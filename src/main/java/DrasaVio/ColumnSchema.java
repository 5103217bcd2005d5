/*
 * Namespace for the Format that getSchemaColumns takes.
 */
package DrasaVio;

/** The forms a table's column list is given in. */
public class ColumnSchema {
    public enum Format {
        /** One record per column: ColumnName, DataType, IsKey, IsReadOnly, Description. */
        ADO_NET_SCHEMA
    }
}
