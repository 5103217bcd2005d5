/*
 * Applies the table-name rules of the query layer: names are unquoted first and then checked for,
 * or stripped of, a #CACHE or #TEMP suffix in any case. It also decides where a table's columns
 * come from, and reads and types row values.
 */
package DrasaVio;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Table-name rules of the query layer, and the typing of the values it reads. */
public class QueryHelper {
    /** The name without brackets or quotes and without its #CACHE or #TEMP suffix. */
    public static String normalizeTableName(String tableName) {
        // The suffix is removed only at the end and in any case, so [Orders#Cache] becomes Orders;
        // unquoting happens first so that a bracketed name still matches.
        return NameUtils.unquote(tableName).replaceAll("(?i)#(cache|temp)$", "");
    }

    public static boolean isCacheTable(String tableName) {
        return NameUtils.unquote(tableName).toUpperCase().endsWith("#CACHE");
    }

    public static boolean isTempTable(String tableName) {
        return NameUtils.unquote(tableName).toUpperCase().endsWith("#TEMP");
    }

    public static String toSourceTableName(String tableName) {
        // Unlike normalizeTableName this keeps a #TEMP suffix and removes only the cache marker.
        return NameUtils.unquote(tableName).replaceAll("(?i)#cache$", "");
    }

    public static boolean readsAllColumns(CacheSchema schema) {
        return schema.readsAllColumns();
    }

    /** A table with a script of its own (under Location or built in) takes its columns from that script. */
    public static SchemaSource getSchemaSource(String location, SchemaStore schemas, String table) {
        String file = normalizeTableName(table) + ".rsd";
        // The script is looked for as the normalized name plus .rsd, first as a file under
        // location and then in the built-in store.
        return Utils.fileExists(Utils.combinePath(location, file)) || schemas.contains(file) ? SchemaSource.FROM_SCRIPTINFO : SchemaSource.FROM_COLUMNS;
    }

    /** Every row of the result set, as arrays of its column values. */
    public static List<Object[]> readRows(ResultSet rs, ConnectionContext ctx) throws Exception {
        List<Object[]> rows = new ArrayList<Object[]>();
        int n = rs.getMetaData().getColumnCount();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                // JDBC columns are numbered from 1, so array slot i takes column i + 1.
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The value as the column's DataType reads it (ExpressionUtil.convertValue); a value the type does not fit stays text. */
    public static Object toValue(Object v, String type) {
        try {
            // A null value stays null, and a value the type cannot convert, such as non-numeric
            // text for a numeric type, is returned as its text.
            return v == null ? null : ExpressionUtil.convertValue(v.toString(), null, type);
        } catch (SqlException e) {
            return v.toString();
        }
    }
}
