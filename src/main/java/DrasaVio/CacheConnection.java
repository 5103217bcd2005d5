/*
 * Wraps the JDBC connection of the cache database. The connection opens lazily, named query
 * parameters are rewritten for JDBC, and fetched rows are written into a cached table. A writer
 * calls prepareTable first, which fixes the table, its real columns and its key columns. It then
 * calls the row methods (after beginBulkInsert when the table's rows are to be replaced), and
 * finally complete. Write statements stay prepared by SQL text until complete; query statements
 * stay open until release.
 */
package DrasaVio;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The cache database: one JDBC connection (SQLite, MariaDB/MySQL, PostgreSQL, ...) opened on first
 * use, the statements QueryExecutor runs there, and the row writes that fill a cached table. The
 * writes from prepareTable to complete are one transaction, except on a transaction connection
 * (isTransaction), where CACHE COMMIT/ROLLBACK TRANSACTION decides.
 */
public class CacheConnection {
    /** Where CacheMetadata keeps the column records of cached tables. */
    private static final String METADATA = "sys_cachemetadata";
    /**
     * Read by getOptions; prepareTable takes its own context argument instead.
     */
    public ConnectionContext context;
    /**
     * When set, prepareTable leaves the connection's autocommit as it is, and complete neither
     * commits nor rolls back.
     */
    public boolean isTransaction;
    /** Bulk inserts are sent as JDBC batches at complete; without it, one by one. */
    public boolean batchMode = true;
    private final String driverClass;
    private final String url;
    /**
     * The identifier quote: a backtick for MySQL or MariaDB URLs, otherwise a double quote. It
     * also picks the SQL writer in translate.
     */
    private final String quote;
    private Connection conn;
    /**
     * The statements behind result sets that executeQuery handed out. Closing one would close its
     * result set, so they wait for release.
     */
    private final List<Statement> openStatements = new ArrayList<Statement>();
    /**
     * Statements prepared by run, keyed by SQL text, so repeated row statements share one
     * statement and its batch; complete closes them.
     */
    private final Map<String, PreparedStatement> prepared = new HashMap<String, PreparedStatement>();
    // the table the row methods write, as prepareTable left it
    private String table;
    /**
     * The table's real column names, spelled as the database reports them; the write SQL always
     * uses these.
     */
    private List<String> columns;
    private List<String> keys;
    private boolean allowUpdates;
    // the keys written so far, when rows the run did not write are to be deleted
    private Set<String> seen;
    /**
     * Set by beginBulkInsert and cleared by complete; together with batchMode it turns inserts
     * into batch entries.
     */
    private boolean bulk;
    private int lastRowCount;

    public CacheConnection(String driverClass, String url) {
        this.driverClass = driverClass;
        this.url = url;
        // For example, jdbc:mariadb:... gives a backtick, while jdbc:postgresql:... or
        // jdbc:sqlite:... gives a double quote.
        quote = url.matches("jdbc:(mysql|mariadb):.*") ? "`" : "\"";
    }

    public void open() throws Exception {
        if (conn == null) {
            Class.forName(driverClass);
            Properties props = new Properties();
            if (url.startsWith("jdbc:sqlite:")) {
                // dates as text: readable, and comparable with the text of a WHERE
                props.setProperty("date_class", "TEXT");
            }
            conn = DriverManager.getConnection(url, props);
        }
    }

    private Connection connection() throws Exception {
        open();
        return conn;
    }

    public void close() throws Exception {
        if (conn != null) {
            // Query statements are closed first, and conn is cleared so that a later call opens a
            // new connection.
            release();
            conn.close();
            conn = null;
        }
    }

    /** Closes the statements (and so the result sets) of the queries run so far. */
    public void release() throws Exception {
        for (Statement s : openStatements) {
            s.close();
        }
        openStatements.clear();
    }

    /** The statement as SQL of this database. */
    public String translate(SqlCommand command) throws Exception {
        return (quote.equals("`") ? SqlWriters.BACKTICK : SqlWriters.sqlite).write(command, true);
    }

    public ResultSet executeQuery(String sql, int mode, List<Parameter> params) throws Exception {
        PreparedStatement st = prepare(sql, params);
        openStatements.add(st);
        return st.executeQuery();
    }

    public ResultSet executeReader(String sql, int mode, List<Parameter> params) throws Exception {
        return executeQuery(sql, mode, params);
    }

    public int executeUpdate(String sql, List<Parameter> params) throws Exception {
        // Update statements close at once. Unlike run, this sets no savepoint, and autocommit is
        // whatever prepareTable or complete left it as.
        try (PreparedStatement st = prepare(sql, params)) {
            return st.executeUpdate();
        }
    }

    /**
     * Turns the @name parameters (and positional ?, named @p1, @p2...) outside quotes and brackets
     * into ? and binds them by name; a "datetime" parameter binds a Timestamp.
     */
    private PreparedStatement prepare(String sql, List<Parameter> params) throws Exception {
        StringBuilder sb = new StringBuilder();
        List<String> names = new ArrayList<String>();
        int n = 0;
        // Characters are copied one at a time. A quoted run (' " ` or [ to ]) is copied whole, so
        // @ and ? inside literals and quoted names stay text. An unclosed quote runs to the end.
        for (int i = 0, end; i < sql.length(); i = end + 1) {
            char ch = sql.charAt(i);
            end = i;
            if ("'\"[`".indexOf(ch) >= 0) {
                end = sql.indexOf(ch == '[' ? ']' : ch, i + 1);
                end = end < 0 ? sql.length() - 1 : end;
                sb.append(sql, i, end + 1);
                continue;
            }
            // An @ followed by letters, digits or _ is a name, and end moves to its last
            // character. A lone @ leaves end equal to i and is copied as text.
            while (ch == '@' && end + 1 < sql.length() && (Character.isLetterOrDigit(sql.charAt(end + 1)) || sql.charAt(end + 1) == '_')) {
                end++;
            }
            if (ch == '?' || end > i) {
                // For example, "a = ? AND b = @x OR c = ?" becomes "a = ? AND b = ? OR c = ?" with
                // the names [@p1, @x, @p2].
                names.add(ch == '?' ? "@p" + ++n : sql.substring(i, end + 1));
                ch = '?';
            }
            sb.append(ch);
        }
        PreparedStatement st = connection().prepareStatement(sb.toString());
        for (int i = 0; i < names.size(); i++) {
            // Names are looked up with their @. A name used twice binds the same value twice, and
            // a missing one fails before execution. With no placeholders, params is never read, so
            // dropTable can pass null.
            Parameter p = ExpressionUtil.findParameter(params, names.get(i));
            if (p == null) {
                throw Errors.create("ExecutionException", "No value was given for the parameter {0}.", new Object[] { names.get(i) });
            }
            // A datetime parameter given as text is parsed by DateParser and bound as its SQL
            // value; other values go to setObject as they are.
            st.setObject(i + 1, "datetime".equals(p.dataType) && p.value instanceof String ? DateParser.parse((String) p.value).toSqlValue() : p.value);
        }
        return st;
    }

    public boolean tableExists(String name) throws Exception {
        // name is a JDBC table-name pattern, so _ and % in it match any character, and the
        // catalog's case rules apply.
        try (ResultSet r = connection().getMetaData().getTables(null, null, name, null)) {
            return r.next();
        }
    }

    public void dropTable(String name) throws Exception {
        executeUpdate("DROP TABLE IF EXISTS " + q(name), null);
    }

    public void renameTable(String from, String to) throws Exception {
        executeUpdate("ALTER TABLE " + q(from) + " RENAME TO " + q(to), null);
        // Metadata rows are keyed by the lowercased table name, so the rename carries them over to
        // the new name.
        if (tableExists(METADATA)) {
            executeUpdate("UPDATE " + q(METADATA) + " SET TableName = @to WHERE TableName = @from", Arrays.asList(new Parameter("to", to.toLowerCase()), new Parameter("from", from.toLowerCase())));
        }
    }

    /**
     * Creates the table when missing (PRIMARY KEY on the key columns), adds the schema's columns it
     * lacks, and sets it up for the row methods. With allowDeletes, complete(true) deletes the
     * rows this run did not write (keys compared as text). With ctx and its CacheMetadata
     * property, the column records are stored for readMetadata.
     */
    public void prepareTable(String table, CacheSchema schema, boolean allowUpdates, boolean allowDeletes, ConnectionContext ctx) throws Exception {
        if (!isTransaction) {
            // Begins the transaction that complete ends.
            connection().setAutoCommit(false);
        }
        this.table = table;
        this.allowUpdates = allowUpdates;
        // A non-null seen is the allowDeletes switch for write and complete.
        seen = allowDeletes ? new HashSet<String>() : null;
        List<String> keyNames = schema.getKeyColumns();
        List<String> defs = new ArrayList<String>();
        for (Record col : schema.getColumns()) {
            defs.add(q(col.get("ColumnName")) + " " + type(col, keyNames.contains(col.get("ColumnName"))));
        }
        if (!keyNames.isEmpty()) {
            // Only a newly created table gets this key; IF NOT EXISTS leaves an existing table's
            // key and columns as they are.
            defs.add("PRIMARY KEY (" + join(keyNames, ", ") + ")");
        }
        run("CREATE TABLE IF NOT EXISTS " + q(table) + " (" + String.join(", ", defs) + ")", new ArrayList<Object>(), false);
        columns = new ArrayList<String>();
        // A query that returns no rows still reports its result columns, which gives the existing
        // table's real column names.
        try (Statement st = connection().createStatement(); ResultSet r = st.executeQuery("SELECT * FROM " + q(table) + " WHERE 1 = 0")) {
            ResultSetMetaData md = r.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                columns.add(md.getColumnName(i));
            }
        }
        for (Record col : schema.getColumns()) {
            // Schema columns the table lacks are added, never as key columns; columns the schema
            // no longer has stay in the table.
            if (column(col.get("ColumnName")) == null) {
                run("ALTER TABLE " + q(table) + " ADD COLUMN " + q(col.get("ColumnName")) + " " + type(col, false), new ArrayList<Object>(), false);
                columns.add(col.get("ColumnName"));
            }
        }
        keys = new ArrayList<String>();
        for (String k : keyNames) {
            keys.add(column(k));
        }
        // One row is stored per attribute of each column record, after the table's old rows are
        // deleted. With columns a (3 attributes) and b (2), Seq runs from 0 to 4 and ColumnIndex
        // is 0,0,0,1,1.
        if (ctx != null && ctx.getBooleanProperty("CacheMetadata", false)) {
            String t = table.toLowerCase();
            run("CREATE TABLE IF NOT EXISTS " + q(METADATA) + " (TableName VARCHAR(255), Seq INTEGER, ColumnIndex INTEGER, Attribute VARCHAR(255), AttributeValue TEXT)", new ArrayList<Object>(), false);
            run("DELETE FROM " + q(METADATA) + " WHERE TableName = ?", Arrays.asList(t), false);
            int seq = 0;
            for (int i = 0; i < schema.getColumns().size(); i++) {
                Record col = schema.getColumns().get(i);
                for (String name : col.keys()) {
                    run("INSERT INTO " + q(METADATA) + " VALUES (?, ?, ?, ?, ?)", Arrays.asList(t, seq++, i, name, col.get(name)), false);
                }
            }
        }
    }

    /** The column records CacheMetadata stored for the table, or an empty list. */
    public List<Record> readMetadata(String table) throws Exception {
        List<Record> list = new ArrayList<Record>();
        if (tableExists(METADATA)) {
            try (PreparedStatement st = prepare("SELECT ColumnIndex, Attribute, AttributeValue FROM " + q(METADATA) + " WHERE TableName = @t ORDER BY Seq", Arrays.asList(new Parameter("t", table.toLowerCase()))); ResultSet r = st.executeQuery()) {
                while (r.next()) {
                    // Rows come in Seq order, so a ColumnIndex equal to the list size opens the
                    // next record, and later rows with that index fill it.
                    if (r.getInt(1) == list.size()) {
                        list.add(new Record());
                    }
                    list.get(r.getInt(1)).set(r.getString(2), r.getString(3));
                }
            }
        }
        return list;
    }

    /** The tables of the database but the metadata table: Offline, sys_tables lists them. */
    public List<String> tableNames() throws SqlException {
        List<String> names = new ArrayList<String>();
        try (ResultSet r = connection().getMetaData().getTables(null, null, "%", new String[] { "TABLE" })) {
            while (r.next()) {
                // Column 3 of getTables is TABLE_NAME; the metadata table is left out, ignoring
                // case.
                if (!r.getString(3).equalsIgnoreCase(METADATA)) {
                    names.add(r.getString(3));
                }
            }
        } catch (Exception e) {
            throw future.wrap(e);
        }
        return names;
    }

    /** Offline, the columns of a cached table: the records CacheMetadata kept, else the table's own. */
    public List<Record> columnsOf(String table) throws Exception {
        List<Record> list = readMetadata(table);
        if (list.isEmpty()) {
            // With no stored records, the table's own catalog is read: primary key columns give
            // IsKey, and ConnectionFactory.dataType maps each type into both DataType and
            // SystemDataType.
            List<String> keys = new ArrayList<String>();
            try (ResultSet r = connection().getMetaData().getPrimaryKeys(null, null, table)) {
                while (r.next()) {
                    keys.add(r.getString("COLUMN_NAME"));
                }
            }
            try (ResultSet r = connection().getMetaData().getColumns(null, null, table, "%")) {
                while (r.next()) {
                    String t = ConnectionFactory.dataType(r.getString("TYPE_NAME"), r.getInt("DATA_TYPE"));
                    Record col = new Record();
                    col.set("ColumnName", r.getString("COLUMN_NAME"));
                    col.set("DataType", t);
                    col.set("SystemDataType", t);
                    col.set("IsKey", String.valueOf(keys.contains(r.getString("COLUMN_NAME"))));
                    list.add(col);
                }
            }
        }
        return list;
    }

    public void insertRow(DataRow row) throws Exception {
        write(row, 0);
    }

    /** Updates the row with the same key, or inserts it when none matched (or the table has no key). */
    public void upsertRow(DataRow row) throws Exception {
        write(row, 1);
    }

    /** Like upsertRow, but without allowUpdates a row whose key is cached already is left as it is (and stores 0 rows). */
    public void addRow(DataRow row) throws Exception {
        write(row, allowUpdates ? 1 : 2);
    }

    /** The rows stored by the last row method. */
    public int getLastRowCount() {
        return lastRowCount;
    }

    // how: 0 insert, 1 upsert, 2 insert unless the key is cached
    private void write(DataRow row, int how) throws Exception {
        List<String> names = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        for (int i = 0; i < row.getColumnCount(); i++) {
            // Row columns the table lacks are dropped, and the rest take the table's spelling,
            // since column matches ignoring case.
            String name = column(row.getColumnName(i));
            if (name != null) {
                names.add(name);
                values.add(row.getValue(i));
            }
        }
        // without key columns, a row matches the cached row of the same values: it is cached once
        List<String> match = keys.isEmpty() ? names : keys;
        List<Object> key = new ArrayList<Object>();
        for (String k : match) {
            // Every key column must be among the mapped row columns; otherwise indexOf gives -1
            // and get throws.
            key.add(values.get(names.indexOf(k)));
        }
        if (seen != null) {
            // The key is remembered as List.toString text, for example [7, a]. complete forms the
            // database's values the same way, so a value read back in another form, such as 7.0,
            // would count as unseen.
            seen.add(key.toString());
        }
        if (how > 0) {
            // Example with key id and row (id, name) = (1, x), quotes left out: how 1 runs UPDATE
            // t SET id = ?, name = ? WHERE id = ? with [1, x, 1]. how 2 runs UPDATE t SET id = ?
            // WHERE id = ? with [1, 1], which changes nothing but shows whether the key exists.
            List<Object> args = new ArrayList<Object>(how == 1 ? values : key);
            args.addAll(key);
            lastRowCount = run("UPDATE " + q(table) + " SET " + join(how == 1 ? names : match, " = ?, ") + " = ? WHERE " + join(match, " = ? AND ") + " = ?", args, false);
            if (lastRowCount > 0) {
                // For how 2, an existing key means nothing was stored, so the count is 0.
                lastRowCount = how == 1 ? lastRowCount : 0;
                return;
            }
        }
        // Reached by inserts and by updates that matched no row. In a bulk run with batchMode, the
        // row only joins the batch and counts as 1.
        lastRowCount = run("INSERT INTO " + q(table) + " (" + join(names, ", ") + ") VALUES (" + "?, ".repeat(names.size() - 1) + "?)", values, bulk && batchMode);
    }

    /** The rows that follow replace the table's rows (deleted now); inserts are batched until complete. */
    public void beginBulkInsert() throws Exception {
        // The delete belongs to the same transaction as the inserts that follow, so a failed run
        // under prepareTable's transaction restores the old rows.
        run("DELETE FROM " + q(table), new ArrayList<Object>(), false);
        bulk = true;
    }

    /** Sends the batched rows and applies allowDeletes; commits on success, else rolls back. */
    public void complete(boolean success) throws Exception {
        boolean ok = false;
        try {
            if (success) {
                for (PreparedStatement p : prepared.values()) {
                    // Queued inserts are sent first; a failure here skips ok = true, so finally
                    // rolls back.
                    p.executeBatch();
                }
                // Without key columns nothing is deleted, even with allowDeletes.
                if (seen != null && !keys.isEmpty()) {
                    List<List<Object>> gone = new ArrayList<List<Object>>();
                    // Unseen keys are collected while reading, and deleted only after the result
                    // set is closed.
                    try (Statement st = conn.createStatement(); ResultSet r = st.executeQuery("SELECT " + join(keys, ", ") + " FROM " + q(table))) {
                        while (r.next()) {
                            List<Object> key = new ArrayList<Object>();
                            for (int i = 1; i <= keys.size(); i++) {
                                key.add(r.getObject(i));
                            }
                            if (!seen.contains(key.toString())) {
                                gone.add(key);
                            }
                        }
                    }
                    for (List<Object> key : gone) {
                        run("DELETE FROM " + q(table) + " WHERE " + join(keys, " = ? AND ") + " = ?", key, false);
                    }
                }
                ok = true;
            }
        } finally {
            // Runs on every outcome, so the next prepareTable starts with no prepared statements,
            // no bulk and no seen keys.
            for (PreparedStatement p : prepared.values()) {
                p.close();
            }
            prepared.clear();
            bulk = false;
            seen = null;
            // If autocommit is still on, prepareTable began no transaction, so there is nothing to
            // commit or roll back.
            if (!isTransaction && conn != null && !conn.getAutoCommit()) {
                if (ok) {
                    conn.commit();
                } else {
                    conn.rollback();
                }
                conn.setAutoCommit(true);
            }
        }
    }

    public CacheOptions getOptions() {
        return new CacheOptions(context);
    }

    public SqlDialect getDialect() throws Exception {
        return new SqlDialect(connection());
    }

    // runs a statement of this class, kept prepared until complete; batched when asked
    private int run(String sql, List<?> values, boolean batch) throws Exception {
        // Prepared once per SQL text; values bind by position in the order given.
        PreparedStatement p = prepared.get(sql);
        if (p == null) {
            prepared.put(sql, p = connection().prepareStatement(sql));
        }
        for (int i = 0; i < values.size(); i++) {
            p.setObject(i + 1, values.get(i));
        }
        if (batch) {
            p.addBatch();
            // A batched row is counted as 1 before it is sent.
            return 1;
        }
        // a savepoint each, so that a failed row leaves the transaction usable (PostgreSQL aborts it)
        Savepoint sp = conn.getAutoCommit() ? null : conn.setSavepoint();
        try {
            int n = p.executeUpdate();
            if (sp != null) {
                conn.releaseSavepoint(sp);
            }
            return n;
        } catch (SQLException e) {
            if (sp != null) {
                // Only this statement is undone. The error still reaches the caller, and earlier
                // writes of the transaction stay pending.
                conn.rollback(sp);
            }
            throw e;
        }
    }

    private String q(String name) {
        // Example with the double quote: my"col becomes "my""col".
        return quote + name.replace(quote, quote + quote) + quote;
    }

    private String join(List<String> names, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            // Example: join([a, b], " = ?, ") gives "a" = ?, "b", and callers append the final " =
            // ?".
            sb.append(sb.length() > 0 ? separator : "").append(q(name));
        }
        return sb.toString();
    }

    private String column(String name) {
        for (String c : columns) {
            // The first table column equal to name ignoring case, or null when the table has none.
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    private String type(Record col, boolean key) {
        // A missing DataType counts as string, and the type name is lowercased, so INT and int
        // match. Unknown types fall through to text: VARCHAR(255) for a key, TEXT otherwise.
        // datetime becomes DATETIME on backtick databases and TIMESTAMP elsewhere.
        switch (StringUtils.orDefault(col.get("DataType"), "string").toLowerCase()) {
            case "int": case "integer": return "INTEGER";
            case "long": return "BIGINT";
            case "double": return "DOUBLE PRECISION";
            case "decimal": return "DECIMAL(38,10)";
            case "boolean": return "BOOLEAN";
            case "datetime": return quote.equals("`") ? "DATETIME" : "TIMESTAMP";
            case "date": return "DATE";
            case "time": return "TIME";
            default: return key ? "VARCHAR(255)" : "TEXT";
        }
    }
}
