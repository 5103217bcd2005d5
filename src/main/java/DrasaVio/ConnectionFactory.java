/*
 * Builds a JDBC Connection and its Statements, PreparedStatements and DatabaseMetaData as dynamic
 * proxies over a ConnectionContext. Only the methods named in FIXED or in a handler's switch do
 * anything. Every handler answers Object and wrapper methods first, then FIXED by method name,
 * then its own call, and an UNSUPPORTED answer becomes SQLFeatureNotSupportedException. A
 * statement parses its SQL and runs it through a new ScriptEngine on the context's shared query
 * state. It then copies the rows into a CachedRowSet behind a ResultSet proxy. Metadata calls run
 * as statements against sys_tables and sys_tablecolumns and filter names with LIKE-style patterns.
 */
package DrasaVio;

import java.lang.reflect.*;
import java.sql.*;
import java.util.*;
import javax.sql.rowset.*;

/** A connection's JDBC objects: proxies whose handlers answer the methods they know by name. */
public class ConnectionFactory {
    /**
     * DataType names and their java.sql.Types codes; sqlType reads this map forwards and dataType
     * backwards, which works because no two names share a code.
     */
    private static final Map<String, Integer> TYPES = Map.of("int", Types.INTEGER, "long", Types.BIGINT, "double", Types.DOUBLE, "decimal", Types.DECIMAL,
        "boolean", Types.BOOLEAN, "datetime", Types.TIMESTAMP, "date", Types.DATE, "time", Types.TIME);
    /** Fixed answers. The source has no transactions: commit and rollback do nothing. */
    private static final Map<String, Object> FIXED = new HashMap<String, Object>();
    /**
     * A marker distinct from every real answer, since null is itself a valid answer for many
     * methods.
     */
    private static final Object UNSUPPORTED = new Object();

    static {
        // These answer null, so the setters and transaction calls do nothing and the getters
        // report nothing.
        for (String n : "setAutoCommit commit rollback setCatalog setSchema getCatalog getSchema getWarnings clearWarnings".split(" ")) {
            FIXED.put(n, null);
        }
        for (String n : "getNumericFunctions getStringFunctions getSystemFunctions getTimeDateFunctions getExtraNameCharacters".split(" ")) {
            FIXED.put(n, "");
        }
        // Flat name, value pairs read two at a time by the loop below, so the array must keep an
        // even length.
        Object[] a = { "getAutoCommit", true, "getTransactionIsolation", Connection.TRANSACTION_NONE, "getDefaultTransactionIsolation",
            Connection.TRANSACTION_NONE, "getDatabaseProductName", "Google Spreadsheets",
            "getDatabaseProductVersion", "3.0", "getDriverName", "Google Spreadsheets JDBC Driver", "getDriverVersion", "0.0",
            "getIdentifierQuoteString", "\"", "getSQLKeywords", "CACHE,EXEC,LIMIT,OFFSET,RESET,SHOW,TRUNCATE,UPSERT",
            "storesLowerCaseIdentifiers", false, "storesUpperCaseIdentifiers", false };
        for (int i = 0; i < a.length; i += 2) {
            FIXED.put((String) a[i], a[i + 1]);
        }
    }

    /**
     * The context is opened before any proxy exists, so a failing open throws here and no
     * Connection is returned.
     */
    public static Connection create(ConnectionContext context) {
        context.open();
        return proxy(Connection.class, new Conn(context));
    }

    /**
     * Stores the proxy in the handler's self before returning it, which lets statements and
     * metadata hand back their connection proxy through getConnection.
     */
    private static <T> T proxy(Class<T> type, Handler h) {
        return type.cast(h.self = Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, h));
    }

    /** Answers Object's methods, unwrap and FIXED; call the others, or UNSUPPORTED. */
    private abstract static class Handler implements InvocationHandler {
        Object self;

        /**
         * Calls are resolved by method name only, so overloads share one branch and the argument
         * count tells them apart inside call.
         */
        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            switch (n) {
                case "toString": return toString();
                case "hashCode": return hashCode();
                case "equals": return proxy == a[0];
                // isWrapperFor and unwrap recognise only the proxy's own interface; unwrap to
                // anything else throws SQLException.
                case "isWrapperFor": return ((Class<?>) a[0]).isInstance(proxy);
                case "unwrap":
                    if (!((Class<?>) a[0]).isInstance(proxy)) {
                        throw new SQLException("Not a wrapper for " + a[0]);
                    }
                    return proxy;
            }
            try {
                // containsKey rather than get, because several FIXED answers are null; a
                // no-argument method arrives with a null array, replaced so call can test
                // a.length.
                Object r = FIXED.containsKey(n) ? FIXED.get(n) : call(n, a == null ? new Object[0] : a);
                if (r == UNSUPPORTED) {
                    throw new SQLFeatureNotSupportedException(n);
                }
                return r;
            } catch (Exception e) {
                // SQLExceptions, including the unsupported-feature one thrown just above, pass
                // through unchanged; any other exception goes through future.wrap.
                throw e instanceof SQLException ? e : future.wrap(e);
            }
        }

        abstract Object call(String name, Object[] a) throws Exception;
    }

    private static class Conn extends Handler {
        final ConnectionContext context;
        /**
         * Set by close; statements keep their own flag and are not closed with the connection.
         */
        boolean closed;

        Conn(ConnectionContext context) {
            this.context = context;
        }

        Object call(String n, Object[] a) throws Exception {
            switch (n) {
                case "createStatement": return proxy(Statement.class, new Stmt(this, null));
                case "prepareStatement": return proxy(PreparedStatement.class, new Stmt(this, (String) a[0]));
                case "getMetaData": return proxy(DatabaseMetaData.class, new Meta(this));
                case "close":
                    // The context is closed before the flag is set, so if closing throws, isClosed
                    // still reports false.
                    context.close();
                    closed = true;
                    return null;
                case "isClosed": return closed;
                // The timeout argument is ignored: a connection is valid exactly until close.
                case "isValid": return !closed;
                // Read-only state lives in the context's Readonly property, default false, and the
                // metadata object's isReadOnly reads the same property.
                case "isReadOnly": return context.getBooleanProperty("Readonly", false);
                case "setReadOnly":
                    context.setProperty("Readonly", a[0].toString());
                    return null;
                // getClientInfo() gives an empty Properties, while getClientInfo(name) gives null
                // for every name.
                case "getClientInfo": return a.length == 0 ? new Properties() : null;
                case "nativeSQL": return a[0];
                default: return UNSUPPORTED;
            }
        }
    }

    /** A Statement; a PreparedStatement when it has SQL. */
    private static class Stmt extends Handler {
        final Conn conn;
        final String sql;
        final List<String> parameterNames;
        /**
         * Current values keyed by parameter name; setting a name again replaces its value but
         * keeps its first position.
         */
        final Map<String, Parameter> params = new LinkedHashMap<String, Parameter>();
        /**
         * One snapshot of the parameter values per addBatch call, run together by executeBatch and
         * then emptied.
         */
        final List<List<Parameter>> batch = new ArrayList<List<Parameter>>();
        /**
         * Copied into a HashMap because Map.of is immutable; keys are method names without set or
         * get, and 0 means no limit.
         */
        final Map<String, Integer> limits = new HashMap<String, Integer>(Map.of("MaxRows", 0, "QueryTimeout", 0, "FetchSize", 0));
        ResultSet rs;
        /**
         * -1 means the last run gave a result set or nothing has run yet.
         */
        int count = -1;
        boolean closed;

        Stmt(Conn conn, String sql) {
            this.conn = conn;
            this.sql = sql;
            parameterNames = SqlCommand.parse(sql).getParameterNames();
        }

        Object call(String n, Object[] a) throws Exception {
            // Any setter with a position and a value is a parameter setter, so one-argument
            // setters such as setMaxRows fall through to the switch.
            if (n.startsWith("set") && a.length > 1) {
                // setX(i, value[, type]) sets the i-th name (the parser names ? markers @p1, @p2, ...)
                String name = parameterNames.get((Integer) a[0] - 1);
                // setNull(i, sqlType) stores null; its type argument is not used.
                Object v = n.equals("setNull") ? null : a[1];
                // java.util.Date and its subclasses are tagged datetime; every other value,
                // numbers included, is tagged string.
                params.put(name, new Parameter(name, v, v instanceof java.util.Date ? "datetime" : "string"));
                return null;
            }
            switch (n) {
                case "execute": case "executeQuery": case "executeUpdate":
                    // execute(sql) runs the given text; with no argument the statement's own sql
                    // runs, as for a PreparedStatement.
                    run(a.length > 0 ? (String) a[0] : sql, null);
                    // One run serves all three forms: execute says whether a result set came back,
                    // executeQuery returns it, executeUpdate returns the count.
                    return n.equals("execute") ? rs != null : n.equals("executeQuery") ? rs : count;
                case "getResultSet": return rs;
                case "getUpdateCount": return count;
                case "getMoreResults":
                    // Each run yields a single result, so moving on clears it and reports no more
                    // results.
                    rs = null;
                    count = -1;
                    return false;
                case "clearParameters":
                    params.clear();
                    return null;
                case "addBatch":
                    // addBatch(String) is not supported; only parameter sets are batched.
                    if (a.length > 0) {
                        return UNSUPPORTED;
                    }
                    // Copies the values, so later setX or clearParameters calls do not change a
                    // queued set.
                    batch.add(new ArrayList<Parameter>(params.values()));
                    return null;
                case "clearBatch":
                    batch.clear();
                    return null;
                case "executeBatch": {
                    run(sql, batch);
                    int[] counts = new int[batch.size()];
                    // the engine reports the total of the sets
                    Arrays.fill(counts, count == counts.length ? 1 : Statement.SUCCESS_NO_INFO);
                    // Emptied only after a successful run; if run throws, the sets stay queued.
                    batch.clear();
                    return counts;
                }
                case "close":
                    closed = true;
                    return null;
                case "isClosed": return closed;
                case "getConnection": return conn.self;
                case "setMaxRows": case "setQueryTimeout": case "setFetchSize":
                    // substring(3) drops set or get, so both directions share one key, for example
                    // MaxRows.
                    limits.put(n.substring(3), (Integer) a[0]);
                    return null;
                case "getMaxRows": case "getQueryTimeout": case "getFetchSize": return limits.get(n.substring(3));
                default: return UNSUPPORTED;
            }
        }

        /** Runs the text (a batch with sets): a result with columns gives rs, else count. */
        void run(String text, List<List<Parameter>> sets) throws Exception {
            // Parsed again here because execute(sql) may pass text other than sql.
            SqlCommand cmd = SqlCommand.parse(text);
            cmd.setBatch(sets);
            // A new engine per run, sharing the context's queryState; the current parameter values
            // go along even in a batch run.
            ResultHandle h = new ScriptEngine(conn.context, conn.context.queryState).execute(cmd, new ArrayList<Parameter>(params.values()));
            List<Record> schema = h.getSchema();
            String[] names = new String[schema.size()];
            int[] types = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = schema.get(i).get("ColumnName");
                types[i] = sqlType(schema.get(i).get("DataType"));
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            // Rows are read only when the result has columns, and stop at MaxRows when above zero:
            // with MaxRows 2 and 5 rows, only 2 are copied.
            for (int max = limits.get("MaxRows"); names.length > 0 && (max == 0 || rows.size() < max) && h.moveNext(); ) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = h.getValue(i);
                }
                rows.add(row);
            }
            // A SELECT gets a result set even with no columns, so executeQuery returns an empty
            // set rather than null; other commands without columns give a count.
            rs = names.length > 0 || cmd.getSelect() != null ? rowSet(rows, types, names) : null;
            count = rs == null ? h.getRecordsAffected() : -1;
            // Closed after the rows are copied; the returned result set no longer depends on the
            // handle.
            h.close();
        }
    }

    private static class Meta extends Handler {
        final Conn conn;

        Meta(Conn conn) {
            this.conn = conn;
        }

        Object call(String n, Object[] a) throws Exception {
            switch (n) {
                // Only TRANSACTION_NONE is supported, matching the fixed isolation answers.
                case "supportsTransactionIsolationLevel": return (Integer) a[0] == Connection.TRANSACTION_NONE;
                case "getURL": return conn.context.url;
                case "isReadOnly": return conn.context.getBooleanProperty("Readonly", false);
                case "getConnection": return conn.self;
                // JDBC passes catalog, schema pattern, table name pattern and types; only the last
                // two are used.
                case "getTables": return rowSet(tables((String) a[2], (String[]) a[3]), null, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
                case "getColumns": {
                    List<Object[]> rows = new ArrayList<Object[]>();
                    for (Object[] t : tables((String) a[2], null)) {
                        // One query per matching table, so column rows come out grouped by table
                        // in sys_tables order.
                        for (ResultSet c = query("SELECT ColumnName, SystemDataType, IsKey, Description FROM sys_tablecolumns WHERE TableName = @t", t[2]); c.next(); ) {
                            // A key column is reported as not nullable, every other column as
                            // nullable.
                            int type = sqlType(c.getString(2)), nullable = c.getBoolean(3) ? DatabaseMetaData.columnNoNulls : DatabaseMetaData.columnNullable;
                            // a[3] is the column name pattern; null matches every column.
                            if (like((String) a[3], c.getString(1))) {
                                // ORDINAL_POSITION is the column's row number in the
                                // sys_tablecolumns result, from 1; COLUMN_SIZE and DECIMAL_DIGITS
                                // stay null.
                                rows.add(new Object[] { t[0], t[1], t[2], c.getString(1), type, JDBCType.valueOf(type).getName(), null, null,
                                    nullable, c.getString(4), c.getRow(), nullable == DatabaseMetaData.columnNoNulls ? "NO" : "YES" });
                            }
                        }
                    }
                    // Without types, DATA_TYPE, NULLABLE and ORDINAL_POSITION read as INTEGER when
                    // there is a row, because their first values are Integers; other columns are
                    // VARCHAR.
                    return rowSet(rows, null, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                        "DECIMAL_DIGITS", "NULLABLE", "REMARKS", "ORDINAL_POSITION", "IS_NULLABLE");
                }
                default: return UNSUPPORTED;
            }
        }

        ResultSet query(String sql, Object table) throws Exception {
            Stmt s = new Stmt(conn, sql);
            s.params.put("@t", new Parameter("@t", table));
            s.run(sql, null);
            return s.rs;
        }

        /** getTables rows: the tables whose name matches, of the types (null: any). */
        List<Object[]> tables(String pattern, String[] types) throws Exception {
            List<Object[]> rows = new ArrayList<Object[]>();
            // Every sys_tables row is read and filtered here, so the pattern and types never reach
            // the engine.
            for (ResultSet t = query("SELECT CatalogName, SchemaName, TableName, Type FROM sys_tables", null); t.next(); ) {
                // Types compare exactly and case-sensitively, unlike the case-insensitive name
                // pattern.
                if (like(pattern, t.getString(3)) && (types == null || Arrays.asList(types).contains(t.getString(4)))) {
                    rows.add(new Object[] { t.getString(1), t.getString(2), t.getString(3), t.getString(4), null });
                }
            }
            return rows;
        }
    }

    /**
     * Case-insensitive lookup; names not in TYPES, for example string, map to VARCHAR.
     */
    private static int sqlType(String dataType) {
        return TYPES.getOrDefault(StringUtils.orDefault(dataType, "").toLowerCase(), Types.VARCHAR);
    }

    /**
     * The DataType of a column: its declared type where JDBC names it (SQLite reports the type of
     * the value in the row), else its JDBC type; TYPES backwards (NUMERIC, BIT, FLOAT and REAL read
     * as their kin), else string.
     */
    static String dataType(String declared, int jdbcType) {
        // Keeps the leading word: DECIMAL(10,2) gives DECIMAL and varchar(20) gives VARCHAR.
        String name = declared.toUpperCase().replaceAll("\\W.*", "");
        // A declared name JDBCType knows wins over the reported type; a name such as TEXT falls
        // back to jdbcType.
        int sqlType = Arrays.stream(JDBCType.values()).anyMatch(j -> j.getName().equals(name)) ? JDBCType.valueOf(name).getVendorTypeNumber() : jdbcType;
        int t = sqlType == Types.NUMERIC ? Types.DECIMAL : sqlType == Types.BIT ? Types.BOOLEAN : sqlType == Types.FLOAT || sqlType == Types.REAL ? Types.DOUBLE : sqlType;
        // VARCHAR, or any code missing from TYPES, yields string; NUMERIC(8,2) ends as decimal.
        return TYPES.entrySet().stream().filter(e -> e.getValue() == t).map(Map.Entry::getKey).findFirst().orElse("string");
    }

    /** Without types, columns holding an Integer in the first row are INTEGER, others VARCHAR. */
    private static ResultSet rowSet(List<Object[]> rows, int[] types, String... names) throws SQLException {
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        // With no names the count stays unset and the loop below does nothing, giving a result
        // with no columns.
        if (names.length > 0) {
            md.setColumnCount(names.length);
        }
        for (int i = 1; i <= names.length; i++) {
            md.setColumnName(i, names[i - 1]);
            md.setColumnLabel(i, names[i - 1]);
            // A first row holding 5 as an Integer gives INTEGER; a Long, a String or null gives
            // VARCHAR, as does an empty row list.
            int t = types != null ? types[i - 1] : !rows.isEmpty() && rows.get(0)[i - 1] instanceof Integer ? Types.INTEGER : Types.VARCHAR;
            md.setColumnType(i, t);
            md.setColumnTypeName(i, JDBCType.valueOf(t).getName());
        }
        // Every row is held in memory, so the result stays readable after the engine's handle is
        // closed.
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(md);
        for (Object[] row : rows) {
            // the JDK's insertRow puts the row at the cursor
            rs.afterLast();
            rs.moveToInsertRow();
            for (int i = 0; i < row.length; i++) {
                rs.updateObject(i + 1, row[i]);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        // The caller's first next then reads row one.
        rs.beforeFirst();
        // the JDK's rowset has no isClosed, and its next throws past the end
        boolean[] closed = { false };
        return (ResultSet) Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "isClosed": return closed[0];
                // An empty rowset, or one past its last row, answers false without calling next;
                // for 2 rows the calls give true, true, false, false.
                case "next": return rs.size() > 0 && !rs.isAfterLast() && rs.next();
                // No return here: after setting the flag, close falls through and also closes the
                // rowset.
                case "close": closed[0] = true;
            }
            try {
                return m.invoke(rs, a);
            } catch (InvocationTargetException e) {
                // Rethrows the rowset's own exception instead of the reflective wrapper.
                throw e.getCause();
            }
        });
    }

    /** Metadata patterns: % any text, _ any character; null matches all. */
    private static boolean like(String pattern, String text) {
        // Pattern text is quoted between \Q and \E, each % or _ breaking out for .* or .; (?is)
        // ignores case and lets . match line breaks. ord_r% becomes \Qord\E.\Qr\E.*\Q\E and
        // matches Orders.
        return pattern == null || text.matches("(?is)\\Q" + pattern.replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q") + "\\E");
    }

}
