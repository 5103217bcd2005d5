package DrasaVio;

import java.lang.reflect.*;
import java.sql.*;
import java.util.*;
import java.util.regex.Pattern;
import javax.sql.rowset.*;

/**
 * The JDBC objects of a connection, as proxies whose handlers answer the methods they know by name;
 * any other method throws SQLFeatureNotSupportedException. Result sets are CachedRowSets.
 */
public class ConnectionFactory {
    private static final List<String> TYPES = List.of("int", "long", "double", "decimal", "boolean", "datetime", "date", "time");
    private static final int[] SQL_TYPES = { Types.INTEGER, Types.BIGINT, Types.DOUBLE, Types.DECIMAL, Types.BOOLEAN, Types.TIMESTAMP, Types.DATE, Types.TIME };
    /** The answers that depend on no object. The source has no transactions: commit and rollback have nothing to do. */
    private static final Map<String, Object> FIXED = new HashMap<String, Object>();

    static {
        for (String n : "setAutoCommit commit rollback setCatalog setSchema getCatalog getSchema getWarnings clearWarnings".split(" ")) {
            FIXED.put(n, null);
        }
        for (String n : "getNumericFunctions getStringFunctions getSystemFunctions getTimeDateFunctions getExtraNameCharacters".split(" ")) {
            FIXED.put(n, "");
        }
        Object[] a = { "getAutoCommit", true, "getTransactionIsolation", Connection.TRANSACTION_NONE, "getDefaultTransactionIsolation",
            Connection.TRANSACTION_NONE, "supportsTransactions", false, "getDatabaseProductName", "Google Spreadsheets",
            "getDatabaseProductVersion", "3.0", "getDriverName", "Google Spreadsheets JDBC Driver", "getDriverVersion", "0.0",
            "getDriverMajorVersion", 0, "getDriverMinorVersion", 0, "getJDBCMajorVersion", 4, "getJDBCMinorVersion", 2,
            "getIdentifierQuoteString", "\"", "getSQLKeywords", "CACHE,EXEC,LIMIT,OFFSET,RESET,SHOW,TRUNCATE,UPSERT",
            "getSearchStringEscape", "\\", "getCatalogSeparator", ".", "getCatalogTerm", "catalog", "getSchemaTerm", "schema",
            "getProcedureTerm", "procedure" };
        for (int i = 0; i < a.length; i += 2) {
            FIXED.put((String) a[i], a[i + 1]);
        }
    }

    public static Connection create(ConnectionContext context) {
        return proxy(Connection.class, new Conn(context));
    }

    private static <T> T proxy(Class<T> type, Handler h) {
        T p = type.cast(Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { type }, h));
        h.self = p;
        return p;
    }

    private abstract static class Handler implements InvocationHandler {
        Object self;

        public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
            String n = m.getName();
            switch (n) {
                case "toString": return getClass().getSimpleName() + "@" + hashCode();
                case "hashCode": return hashCode();
                case "equals": return proxy == a[0];
                case "isWrapperFor": return ((Class<?>) a[0]).isInstance(proxy);
                case "unwrap":
                    if (!((Class<?>) a[0]).isInstance(proxy)) {
                        throw new SQLException("Not a wrapper for " + a[0]);
                    }
                    return proxy;
            }
            try {
                return FIXED.containsKey(n) ? FIXED.get(n) : call(n, a == null ? new Object[0] : a);
            } catch (Exception e) {
                throw e instanceof SQLException ? e : future.wrap(e);
            }
        }

        abstract Object call(String name, Object[] a) throws Exception;
    }

    private static SQLException unsupported(String name) {
        return new SQLFeatureNotSupportedException(name + " is not supported.");
    }

    private static class Conn extends Handler {
        final ConnectionContext context;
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
                    if (!closed) {
                        context.close();
                    }
                    closed = true;
                    return null;
                case "isClosed": return closed;
                case "isValid": return !closed;
                case "isReadOnly": return context.getBooleanProperty("Readonly", false);
                case "setReadOnly":
                    context.setProperty("Readonly", a[0].toString());
                    return null;
                case "getClientInfo": return a.length == 0 ? new Properties() : null;
                case "nativeSQL": return a[0];
                default: throw unsupported(n);
            }
        }
    }

    /** A Statement, or a PreparedStatement when it has SQL. */
    private static class Stmt extends Handler {
        final Conn conn;
        final String sql;
        final Map<String, Parameter> params = new LinkedHashMap<String, Parameter>();
        final List<List<Parameter>> batch = new ArrayList<List<Parameter>>();
        final Map<String, Integer> limits = new HashMap<String, Integer>(Map.of("MaxRows", 0, "QueryTimeout", 0, "FetchSize", 0));
        ResultSet rs;
        int count = -1;
        boolean closed;

        Stmt(Conn conn, String sql) {
            this.conn = conn;
            this.sql = sql;
        }

        Object call(String n, Object[] a) throws Exception {
            if (n.startsWith("set") && a.length > 1) {
                // setX(index, value[, type]): the parser names positional parameters @p1, @p2, ...
                Object v = n.equals("setNull") ? null : a[1];
                params.put("@p" + a[0], new Parameter("@p" + a[0], v, v instanceof java.util.Date ? "datetime" : "string"));
                return null;
            }
            switch (n) {
                case "execute": case "executeQuery": case "executeUpdate":
                    run(a.length > 0 ? (String) a[0] : sql);
                    return n.equals("execute") ? (Object) (rs != null) : n.equals("executeQuery") ? rs : count;
                case "getResultSet": return rs;
                case "getUpdateCount": return count;
                case "getMoreResults":
                    rs = null;
                    count = -1;
                    return false;
                case "clearParameters":
                    params.clear();
                    return null;
                case "addBatch":
                    if (a.length > 0) {
                        throw unsupported("addBatch(sql)");
                    }
                    batch.add(new ArrayList<Parameter>(params.values()));
                    return null;
                case "clearBatch":
                    batch.clear();
                    return null;
                case "executeBatch": {
                    int[] counts = new int[batch.size()];
                    ResultHandle h = execute(sql, batch);
                    // the engine reports the total of the sets
                    Arrays.fill(counts, h.getRecordsAffected() == counts.length ? 1 : Statement.SUCCESS_NO_INFO);
                    h.close();
                    batch.clear();
                    return counts;
                }
                case "close":
                    closed = true;
                    return null;
                case "isClosed": return closed;
                case "getConnection": return conn.self;
                case "setMaxRows": case "setQueryTimeout": case "setFetchSize":
                    limits.put(n.substring(3), (Integer) a[0]);
                    return null;
                case "getMaxRows": case "getQueryTimeout": case "getFetchSize": return limits.get(n.substring(3));
                default: throw unsupported(n);
            }
        }

        ResultHandle execute(String text, List<List<Parameter>> sets) throws Exception {
            SqlCommand cmd = SqlCommand.parse(text);
            cmd.setBatch(sets);
            ConnectionContext c = conn.context;
            c.queryState = new QueryState(0, cmd, new ArrayList<Parameter>(params.values()), c);
            return new ScriptEngine(c, c.queryState).execute(cmd, c.queryState.parameters);
        }

        /** Runs the text: a result with columns is a result set, else an update count. */
        void run(String text) throws Exception {
            ResultHandle h = execute(text, null);
            List<Record> schema = h.getSchema();
            String[] names = new String[schema.size()];
            int[] types = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = schema.get(i).get("ColumnName");
                types[i] = sqlType(schema.get(i).get("DataType"));
            }
            List<Object[]> rows = new ArrayList<Object[]>();
            for (int max = limits.get("MaxRows"); names.length > 0 && (max == 0 || rows.size() < max) && h.moveNext(); ) {
                Object[] row = new Object[names.length];
                for (int i = 0; i < row.length; i++) {
                    row[i] = h.getValue(i);
                }
                rows.add(row);
            }
            rs = names.length > 0 ? rowSet(names, types, rows) : null;
            count = rs == null ? h.getRecordsAffected() : -1;
            h.close();
        }
    }

    private static int sqlType(String dataType) {
        int i = TYPES.indexOf(StringUtils.orDefault(dataType, "").toLowerCase());
        return i < 0 ? Types.VARCHAR : SQL_TYPES[i];
    }

    private static ResultSet rowSet(String[] names, int[] types, List<Object[]> rows) throws SQLException {
        RowSetMetaDataImpl md = new RowSetMetaDataImpl();
        md.setColumnCount(names.length);
        for (int i = 1; i <= names.length; i++) {
            md.setColumnName(i, names[i - 1]);
            md.setColumnLabel(i, names[i - 1]);
            md.setColumnType(i, types[i - 1]);
            md.setColumnTypeName(i, JDBCType.valueOf(types[i - 1]).getName());
        }
        CachedRowSet rs = RowSetProvider.newFactory().createCachedRowSet();
        rs.setMetaData(md);
        for (Object[] row : rows) {
            // after the last row: the JDK's insertRow puts a row at the cursor
            rs.afterLast();
            rs.moveToInsertRow();
            for (int i = 0; i < row.length; i++) {
                rs.updateObject(i + 1, row[i]);
            }
            rs.insertRow();
            rs.moveToCurrentRow();
        }
        rs.beforeFirst();
        // the JDK's rowset leaves isClosed unsupported, and its next throws past the end
        boolean[] closed = { false };
        return (ResultSet) Proxy.newProxyInstance(ConnectionFactory.class.getClassLoader(), new Class<?>[] { ResultSet.class }, (p, m, a) -> {
            switch (m.getName()) {
                case "isClosed": return closed[0];
                case "next": return rs.size() > 0 && !rs.isAfterLast() && rs.next();
                case "close": closed[0] = true;
            }
            try {
                return m.invoke(rs, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /** A metadata result: its int columns are those holding an Integer in the first row. */
    private static ResultSet result(List<Object[]> rows, String... names) throws SQLException {
        int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            types[i] = !rows.isEmpty() && rows.get(0)[i] instanceof Integer ? Types.INTEGER : Types.VARCHAR;
        }
        return rowSet(names, types, rows);
    }

    /** Whether the text matches a metadata pattern (% any text, _ any character, \ escapes); null matches all. */
    private static boolean like(String pattern, String text) {
        StringBuilder re = new StringBuilder();
        for (int i = 0; pattern != null && i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c == '\\' && i + 1 < pattern.length() ? pattern.charAt(++i) : c)));
        }
        return pattern == null || Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(text).matches();
    }

    private static class Meta extends Handler {
        final Conn conn;

        Meta(Conn conn) {
            this.conn = conn;
        }

        Object call(String n, Object[] a) throws Exception {
            switch (n) {
                case "supportsTransactionIsolationLevel": return (Integer) a[0] == Connection.TRANSACTION_NONE;
                case "getURL": return conn.context.url;
                case "getUserName": return conn.context.getProperty("User");
                case "isReadOnly": return conn.context.getBooleanProperty("Readonly", false);
                case "getConnection": return conn.self;
                case "getTableTypes": return result(List.of(new Object[] { "TABLE" }, new Object[] { "VIEW" }), "TABLE_TYPE");
                case "getTables": return result(tables((String) a[2], (String[]) a[3]), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS");
                case "getColumns": {
                    List<Object[]> rows = new ArrayList<Object[]>();
                    for (Object[] t : tables((String) a[2], null)) {
                        for (ResultSet c = query("SELECT ColumnName, SystemDataType, IsKey, Description FROM sys_tablecolumns WHERE TableName = @t", t[2]); c.next(); ) {
                            int type = sqlType(c.getString("SystemDataType"));
                            int nullable = c.getBoolean("IsKey") ? 0 : 1;
                            if (like((String) a[3], c.getString("ColumnName"))) {
                                rows.add(new Object[] { t[0], t[1], t[2], c.getString("ColumnName"), type, JDBCType.valueOf(type).getName(), null, null,
                                    nullable, c.getString("Description"), c.getRow(), nullable == 0 ? "NO" : "YES" });
                            }
                        }
                    }
                    return result(rows, "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE",
                        "DECIMAL_DIGITS", "NULLABLE", "REMARKS", "ORDINAL_POSITION", "IS_NULLABLE");
                }
                default: throw unsupported(n);
            }
        }

        /** The rows of a query with the parameter @t. */
        ResultSet query(String sql, Object table) throws Exception {
            Stmt s = new Stmt(conn, sql);
            s.params.put("@t", new Parameter("@t", table));
            s.run(sql);
            return s.rs;
        }

        /** The getTables rows of the tables of sys_tables whose name matches the pattern and whose Type is among the types (null: any). */
        List<Object[]> tables(String pattern, String[] types) throws Exception {
            List<Object[]> rows = new ArrayList<Object[]>();
            for (ResultSet t = query("SELECT TableName, Type, CatalogName, SchemaName FROM sys_tables", null); t.next(); ) {
                if (like(pattern, t.getString("TableName")) && (types == null || Arrays.asList(types).contains(t.getString("Type")))) {
                    rows.add(new Object[] { t.getString("CatalogName"), t.getString("SchemaName"), t.getString("TableName"), t.getString("Type"), null });
                }
            }
            return rows;
        }
    }
}
