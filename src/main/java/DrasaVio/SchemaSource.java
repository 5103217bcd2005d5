/*
 * Chooses which of two places supplies a table's column list.
 */
package DrasaVio;

/** Where a table's columns come from: the worksheet's columns, or the attrs of its own script's rsb:info. */
public enum SchemaSource {
    FROM_COLUMNS, FROM_SCRIPTINFO
}
