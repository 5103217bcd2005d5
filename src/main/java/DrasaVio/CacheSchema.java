/*
 * The constructor does all the work from the parsed statement and the connection's column records.
 * getColumns and getKeyColumns only read the result, the keys being the records whose IsKey is
 * true.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * The table a query reads (brackets, quotes and the #CACHE/#TEMP suffix stripped) and the column
 * records of its result: every column of the table for SELECT *, else the selected ones (named by
 * their alias, typed as the table's column or string); an EXEC's are the procedure's outputs.
 */
public class CacheSchema {
    private final List<Record> columns = new ArrayList<Record>();
    private boolean readsAll = true;

    public CacheSchema(SqlCommand query, ConnectionContext ctx) throws Exception {
        TableStatement st = query.statement;
        String tableName = QueryHelper.normalizeTableName(st.tableName);
        if (st instanceof ExecStatement) {
            // An EXEC takes its columns from the info of the script tableName.rsb, and readsAll
            // stays true.
            for (Record r : ScriptEngine.readInfo(ctx.getSchemaStore().getScript(tableName + ".rsb"))) {
                if ("output".equals(r.get("kind"))) {
                    columns.add(r);
                }
            }
            return;
        }
        List<Record> all = ctx.getColumns(tableName);
        // An empty select list counts as *, and so does a * anywhere in the list, as in SELECT *,
        // a.
        boolean star = st.columns.isEmpty();
        for (ColumnExpression c : st.columns) {
            star |= "*".equals(c.name);
        }
        if (star) {
            columns.addAll(all);
            return;
        }
        List<String> read = new ArrayList<String>();
        for (ColumnExpression c : st.columns) {
            Record col = null;
            for (Record r : all) {
                // Only a plain column reference takes a table column's record. If several records
                // match the name ignoring case, the last one wins.
                if (c.kind == ColumnKind.Column && r.get("ColumnName").equalsIgnoreCase(c.name)) {
                    col = r.copy();
                    read.add(c.name.toLowerCase());
                }
            }
            if (col == null) {
                // A computed item or an unknown name gets only a string DataType, so it is never a
                // key.
                col = new Record();
                col.set("DataType", "string");
            }
            // The result column is named by its alias, even when it matched a table column.
            col.set("ColumnName", c.alias);
            columns.add(col);
        }
        for (Record r : all) {
            // True only when every table column was selected by name. For a table (a, b), SELECT
            // a, a AS x leaves it false.
            readsAll &= read.contains(r.get("ColumnName").toLowerCase());
        }
    }

    public List<Record> getColumns() {
        return columns;
    }

    public List<String> getKeyColumns() {
        List<String> keys = new ArrayList<String>();
        for (Record c : columns) {
            if ("true".equalsIgnoreCase(c.get("IsKey"))) {
                keys.add(c.get("ColumnName"));
            }
        }
        return keys;
    }

    /** The query reads every column of the table. */
    public boolean readsAllColumns() {
        return readsAll;
    }
}
