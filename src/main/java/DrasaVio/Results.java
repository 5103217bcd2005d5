/*
 * Builds the ResultHandle kinds the query layer returns. fromRows and fromRecords both get their
 * output columns from columns(), which copies table column records and tags each one with
 * select:kind, select:source and select:value. Their row loops read those tags to pick each cell
 * and convert it by DataType with QueryHelper.toValue, filling the in-memory Rows class.
 */
package DrasaVio;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The results the query layer returns: counts, database reads, rows in memory, and results that run callbacks as they are read. */
public class Results {
    public static ResultHandle empty() {
        // -1 is the no-count marker that getRecordsAffected uses throughout.
        return new UpdateResult(-1);
    }

    public static ResultHandle affected(int count) {
        return new UpdateResult(count);
    }

    public static ResultHandle fromResultSet(CacheConnection cache, ResultSet rs) throws Exception {
        return new DataReader(cache, rs);
    }

    /**
     * Rows read from the local database for the SELECT: its columns are typed from the schemas of
     * the tables it read (keyed by lower-case table name), in the order SQLite returns them.
     */
    public static ResultHandle fromRows(List<Object[]> data, Hashtable<String, List<Record>> schemas, SqlCommand query, ConnectionContext ctx, boolean reliable) {
        SelectStatement s = query.getSelect();
        // The map must hold the FROM table and every joined table under their normalized
        // lower-case names; a missing one yields null, and the ArrayList copy then throws.
        List<Record> all = new ArrayList<Record>(schemas.get(QueryHelper.normalizeTableName(s.tableName).toLowerCase()));
        for (JoinClause j : s.joins) {
            all.addAll(schemas.get(QueryHelper.normalizeTableName(j.tableName).toLowerCase()));
        }
        List<Record> columns = columns(s, all);
        // With unreliable types every output column becomes string, so toValue below is asked for
        // string on every cell.
        if (!reliable) {
            for (Record c : columns) {
                c.set("DataType", "string");
            }
        }
        Rows rows = new Rows(columns);
        // Database rows are read by position, so r[i] must line up with columns.get(i) in the
        // order columns() built them.
        for (Object[] r : data) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = QueryHelper.toValue(r[i], columns.get(i).get("DataType"));
            }
            rows.rows.add(row);
        }
        return rows;
    }

    /** The records a script returned, as the SELECT's columns of the table's columns (all of them without a SELECT). */
    public static ResultHandle fromRecords(Record[] records, SelectStatement s, List<Record> tableColumns) throws SqlException {
        List<Record> columns = s == null ? new ArrayList<Record>(tableColumns) : columns(s, tableColumns);
        // A SELECT with GROUP BY, HAVING or a join is refused; the message names JOIN first, then
        // GROUP BY, then HAVING, so a query with both GROUP BY and HAVING reports GROUP BY.
        if (s != null && (!s.groupBy.isEmpty() || s.having != null || !s.joins.isEmpty())) {
            throw Errors.create("ExecutionException", "{0} needs SupportEnhancedSQL=true.", new Object[] { s.joins.isEmpty() ? s.groupBy.isEmpty() ? "HAVING" : "GROUP BY" : "JOIN" });
        }
        Rows rows = new Rows(columns);
        for (Record r : records) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                Record c = columns.get(i);
                if ("Formula".equals(c.get("select:kind"))) {
                    throw Errors.create("ExecutionException", "The function {0} needs SupportEnhancedSQL=true.", new Object[] { c.get("ColumnName") });
                }
                // The cell comes from the select:kind tag. With no tag (a * column) the record is
                // read by ColumnName. With Constant the literal text is used. With any other kind
                // the record is read under select:source, the name as written in the SELECT.
                row[i] = QueryHelper.toValue(c.get("select:kind") == null ? r.get(c.get("ColumnName")) : "Constant".equals(c.get("select:kind")) ? c.get("select:value") : r.get(c.get("select:source")), c.get("DataType"));
            }
            rows.rows.add(row);
        }
        return rows;
    }

    /**
     * The result columns of a SELECT over the given columns: * gives all of them; a column keeps
     * its table column's record under its alias (kind Column, source the column's name); a
     * constant and a function give text, COUNT a long and the other aggregates a double.
     */
    static List<Record> columns(SelectStatement s, List<Record> all) {
        List<Record> columns = new ArrayList<Record>();
        for (ColumnExpression c : s.columns) {
            // A name ending in * (bare * or t.*) expands to every given column, including those of
            // other tables.
            if (c.name.endsWith("*")) {
                for (Record r : all) {
                    columns.add(r.copy());
                }
                continue;
            }
            Record col = new Record();
            // The default type is set by name: COUNT gives long, and SUM, AVG and TOTAL give
            // double. The test is case-sensitive on c.name, and any other name gives string.
            col.set("DataType", c.name.equals("COUNT") ? "long" : c.name.matches("SUM|AVG|TOTAL") ? "double" : "string");
            for (Record r : all) {
                // Only a Column-kind expression takes a table column's record, matched ignoring
                // case, with the last match winning; e.g. SELECT name keeps column Name's
                // DataType.
                if (c.kind == ColumnKind.Column && r.get("ColumnName").equalsIgnoreCase(NameUtils.unquote(c.name))) {
                    col = r.copy();
                }
            }
            col.set("select:kind", c.kind.toString());
            col.set("select:source", c.name);
            col.set("select:value", c.value == null ? null : c.value.text);
            // The copied record's ColumnName is overwritten, so the output is named by the
            // unquoted alias.
            col.set("ColumnName", NameUtils.unquote(c.alias));
            columns.add(col);
        }
        if (columns.isEmpty()) {
            for (Record r : all) {
                columns.add(r.copy());
            }
        }
        return columns;
    }

    /** Wraps a result so that each row read runs onRow, and the end (true) or a failure (false) runs onEnd once. */
    public static ResultHandle withCallbacks(ResultHandle handle, Callback onRow, Callback onEnd, ConnectionContext ctx) {
        return new ResultHandle() {
            // Ensures onEnd fires once even if the end, a failure and close all occur.
            private boolean ended;

            private void end(boolean ok) throws Exception {
                if (!ended) {
                    ended = true;
                    onEnd.invoke(ok);
                }
            }

            public boolean moveNext() throws Exception {
                try {
                    boolean more = handle.moveNext();
                    if (more) {
                        // onRow receives the wrapper itself, whose getValue reads the wrapped
                        // result's current row.
                        onRow.invoke(this);
                    } else {
                        end(true);
                    }
                    return more;
                } catch (Exception e) {
                    ctx.log("Cache failed: " + Utils.getMessage(e), 0);
                    end(false);
                    throw e;
                }
            }

            public List<Record> getSchema() {
                return handle.getSchema();
            }

            public int getRecordsAffected() {
                return handle.getRecordsAffected();
            }

            /** Closed before its end, the result counts as failed. */
            public void close() throws Exception {
                // After a normal end, ended is already true, so this does nothing and only the
                // wrapped handle closes.
                end(false);
                handle.close();
            }

            public int getColumnCount() {
                return handle.getColumnCount();
            }

            public String getColumnName(int i) {
                return handle.getColumnName(i);
            }

            public Object getValue(int i) {
                return handle.getValue(i);
            }
        };
    }

    /** Rows held in memory. */
    static class Rows implements ResultHandle {
        final List<Record> schema;
        final List<Object[]> rows = new ArrayList<Object[]>();
        /**
         * Starts before the first row, so getValue before any moveNext asks the list for index -1
         * and throws.
         */
        private int pos = -1;

        Rows(List<Record> schema) {
            this.schema = schema;
        }

        public boolean moveNext() {
            return ++pos < rows.size();
        }

        public List<Record> getSchema() {
            return schema;
        }

        public int getRecordsAffected() {
            return -1;
        }

        public void close() {
        }

        public int getColumnCount() {
            return schema.size();
        }

        public String getColumnName(int i) {
            return schema.get(i).get("ColumnName");
        }

        public Object getValue(int i) {
            return rows.get(pos)[i];
        }
    }
}
