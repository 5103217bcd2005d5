/*
 * Runs a SqlCommand's statement through ScriptEngine for one connection, and tells from the
 * connection's settings whether a cache exists, is written as rows are read, or is being filled by
 * a CACHE statement. setQuery must come before execute or isSyncMode, because both read the held
 * command. An INSERT, UPDATE or DELETE fed by a source SELECT goes through executeFromSelect. That
 * method reads the source rows, rebuilds the statement with @v placeholders and a batch of row
 * values, and calls execute again. Both paths write the context's queryState, lastRecords or
 * liveCache.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * The source side of a QueryExecutor: runs its current statement against Google through the script
 * engine, and tells whether results are being written to the cache.
 */
public class CacheState {
    private final ConnectionContext context;
    /**
     * Replaced while executeFromSelect's inner run lasts and restored afterwards.
     */
    private SqlCommand query;

    public CacheState(ConnectionContext context) {
        this.context = context;
    }

    public void setQuery(SqlCommand query) {
        this.query = query;
    }

    /** 4 while a cache database is configured for the connection, else 0. */
    public int getState() {
        return context.cacheConnection != null ? 4 : 0;
    }

    /** AutoCache: results are written to the cache as they are read. */
    public boolean isWriteMode() {
        return context.isAutoCache();
    }

    /** A CACHE statement is filling the cache from the source. */
    public boolean isSyncMode() {
        return query != null && query.getCacheStatement() != null;
    }

    /**
     * Runs the statement (with the context's query state). Mode 2 reads no rows, only the columns.
     * INSERT, UPDATE or DELETE with a SELECT first reads the SELECT's rows (a temp table among
     * them) and then runs once per row: UPDATE and DELETE find the row by the table's key columns.
     */
    public ResultHandle execute(int mode, List<Parameter> parameters, int[] affected) throws Exception {
        TableStatement s = query.statement;
        // Only a statement that has a source SELECT, and is itself neither CACHE nor SELECT, takes
        // the row-by-row path.
        if (s.source != null && query.getCacheStatement() == null && query.getSelect() == null) {
            return executeFromSelect(mode, parameters, affected);
        }
        // Mode 2 asks only for columns, so the statement does not run and no records come back.
        Record[] records = mode == 2 ? new Record[0] : new ScriptEngine(context, context.queryState).runStatement(affected);
        if (query.getSelect() == null && query.getUserCommand() == null) {
            // Kept so that setLastResult can copy these rows into LastResultInfo; the table's
            // liveCache entry is invalidated because its rows changed.
            context.lastRecords = records;
            if (context.liveCache != null) {
                context.liveCache.invalidate(s.tableName);
            }
            return Results.affected(affected[0]);
        }
        List<Record> columns = query.getUserCommand() != null ? new CacheSchema(query, context).getColumns() : context.getColumns(s.tableName);
        // a pseudo column reads as the value its WHERE gave
        Record where = new LanguageService(context.queryState).getPart("_where");
        for (Record c : columns) {
            if ("true".equals(c.get("other:pseudo"))) {
                for (Record r : records) {
                    r.set(c.get("ColumnName"), where.get(c.get("ColumnName")));
                }
            }
        }
        return Results.fromRecords(records, query.getSelect(), columns);
    }

    private ResultHandle executeFromSelect(int mode, List<Parameter> parameters, int[] affected) throws Exception {
        TableStatement s = query.statement;
        SqlCommand saved = query;
        ResultHandle rows = new ScriptEngine(context, context.queryState).execute(SqlCommand.fromStatement(s.source), parameters);
        // Listed target columns come first, and result columns past their count keep the result's
        // names, so INSERT INTO t (A) SELECT X, Y gives [A, Y].
        List<String> names = new ArrayList<String>(s.getColumnNames());
        for (int i = names.size(); i < rows.getColumnCount(); i++) {
            names.add(rows.getColumnName(i));
        }
        List<String> keys = new ArrayList<String>();
        // Only key columns of the table that also appear among the names can locate a row.
        for (Record c : context.getColumns(s.tableName)) {
            if ("true".equalsIgnoreCase(c.get("IsKey")) && names.stream().anyMatch(c.get("ColumnName")::equalsIgnoreCase)) {
                keys.add(c.get("ColumnName"));
            }
        }
        List<String> set = new ArrayList<String>(), where = new ArrayList<String>(), values = new ArrayList<String>();
        for (int i = 0; i < names.size(); i++) {
            String pair = "[" + names.get(i) + "] = @v" + i;
            (keys.isEmpty() || keys.stream().anyMatch(names.get(i)::equalsIgnoreCase) ? where : set).add(pair);
            values.add("@v" + i);
        }
        String sql = query.getInsert() != null ? "INSERT INTO [" + s.tableName + "] ([" + String.join("], [", names) + "]) VALUES (" + String.join(", ", values) + ")"
            : (query.getDelete() != null ? "DELETE FROM [" + s.tableName + "]" : "UPDATE [" + s.tableName + "] SET " + String.join(", ", set)) + " WHERE " + String.join(" AND ", where);
        List<List<Parameter>> batch = new ArrayList<List<Parameter>>();
        // One parameter list per source row, with @vi bound to column i; the whole result is read
        // before it is closed.
        while (rows.moveNext()) {
            List<Parameter> ps = new ArrayList<Parameter>();
            for (int i = 0; i < names.size(); i++) {
                ps.add(new Parameter("@v" + i, rows.getValue(i)));
            }
            batch.add(ps);
        }
        rows.close();
        affected[0] = 0;
        // An empty source affects nothing and runs nothing.
        if (batch.isEmpty()) {
            return Results.affected(0);
        }
        query = SqlCommand.parse(sql);
        query.setBatch(batch);
        // The new queryState carries the first row's values and stays in place after the call.
        context.queryState = new QueryState(mode, query, batch.get(0), context);
        try {
            return execute(mode, parameters, affected);
        } finally {
            // Restored even on failure, so this object keeps its own statement.
            query = saved;
        }
    }
}
