/*
 * Holds one connection's settings and the databases its statements use, and answers the query
 * layer's schema questions. Properties are stored under lower-case names and checked by validate.
 * open creates the in-memory system database, the cache connections and the live cache from the
 * properties, and close shuts the databases. getColumns finds a table's columns through a chain of
 * caches before it runs scripts, and its lists feed both CacheState and the asys_ tables that
 * loadSystemTables builds. executeSystemTable and setLastResult copy script or source rows into
 * SQLite tables through fill, then query or keep them there.
 */
package DrasaVio;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The state of one connection: its properties (names case-insensitive), its log, its scripts and
 * the column lists of its tables.
 */
public class ConnectionContext {
    /** Column lists shared by every connection, keyed by url + "|" + lower-case table name. */
    public static Hashtable<String, List<Record>> metadataCache = new Hashtable<String, List<Record>>();
    /**
     * Column type of the asys_ tables, so SQLite compares their text without regard to case.
     */
    private static final String NOCASE = "TEXT COLLATE NOCASE";
    /**
     * Pairs of comma-separated property names and the pattern their trimmed value must match
     * whole, ignoring case; "\d*" also lets an empty value through, and the leading "|" lets
     * ProxyAuthScheme be empty.
     */
    private static final String[] RULES = {
        "Timeout,RowScanDepth,Verbosity,MaxLogFileSize,QueryCache,ProxyPort,FirewallPort", "\\d*",
        "InitiateOAuth", "OFF|REFRESH|GETANDREFRESH", "FirewallType", "NONE|TUNNEL|SOCKS4|SOCKS5",
        "TypeDetectionScheme", "RowScan|None", "ProxyAuthScheme", "|BASIC|NONE" };
    /**
     * Part of every metadataCache key, so connections to different urls keep separate column
     * lists.
     */
    public String url;
    public SchemaCache schemaCache = new SchemaCache();
    /** The source's dialect. */
    public SqlDialect dialect = new SqlDialect(null);
    /** The statement running now, its text and its parameters. */
    public QueryState queryState;
    public StatementInfo statementInfo;
    public ParameterInfo parameterInfo;
    /** The cache database (AutoCache, Offline, CACHE statements), when one is configured. */
    public CacheConnection cacheConnection;
    /** The cache that raw #CACHE queries read: the last one TRUNCATE used. */
    public CacheConnection activeCacheConnection;
    /** A database that, when set, takes every statement whole. */
    public CacheConnection overrideConnection;
    /** The SQLite database of #TEMP tables, opened on first use. */
    public CacheConnection tempDatabase;
    /** The in-memory SQLite database of the asys_ tables and dual. */
    public CacheConnection systemConnection;
    /** Temp tables when the source keeps them itself (Capabilities MemoryTempDB): not this driver. */
    public QueryProvider memoryTempDb;
    public LiveCache liveCache;
    /** The rows the last INSERT, UPDATE or DELETE returned from the source (LastResultInfo). */
    public Record[] lastRecords;
    private int recordsAffected = -1;
    private List<Record> resultSchema;
    /**
     * Random per context, and handed to scripts as connectionobject.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Keys are lower-cased, so "Verbosity" and "verbosity" name one property; null is stored as ""
     * because Hashtable refuses null values.
     */
    private final Hashtable<String, String> properties = new Hashtable<String, String>();
    private SchemaStore schemaStore;

    public ConnectionContext(String name) {
    }

    public void setProperty(String name, String value) {
        properties.put(name.toLowerCase(), value == null ? "" : value);
    }

    /** The property's value, or null when it was never set. */
    public String getProperty(String name) {
        return properties.get(name.toLowerCase());
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    /** Expands Other (`name=value;...`) into properties, then refuses values of the wrong form. */
    public void validate() throws SqlException {
        // Pairs inside Other overwrite properties of the same name before the checks below, so
        // they are checked too.
        for (Map.Entry<String, String> e : ConnectionStringParser.parse(StringUtils.orDefault(getProperty("Other"), "")).entrySet()) {
            setProperty(e.getKey(), e.getValue());
        }
        for (int i = 0; i < RULES.length; i += 2) {
            for (String n : RULES[i].split(",")) {
                String v = getProperty(n);
                // Example: Verbosity "abc" fails "\d*" and throws, while InitiateOAuth "refresh"
                // passes because the match ignores case.
                if (v != null && !v.trim().matches("(?i)" + RULES[i + 1])) {
                    throw Errors.create("ArgumentException", "Invalid value for {0}: {1}", new Object[] { n, v });
                }
            }
        }
    }

    /** Appends the line to Logfile when level <= Verbosity; past MaxLogFileSize bytes the file moves to Logfile.1. */
    public synchronized void log(String text, int level) {
        String logfile = getProperty("Logfile");
        // Verbosity defaults to 1, so level-2 lines are skipped unless it is raised; without a
        // Logfile nothing is written.
        if (level > getVerbosity() || StringUtils.isNullOrEmpty(logfile)) {
            return;
        }
        File f = new File(logfile);
        try {
            Files.writeString(f.toPath(), LocalDateTime.now() + " " + text + System.lineSeparator(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            long max = StringUtils.toInt(getProperty("MaxLogFileSize"), 0);
            // The size is checked after the write. For example, with MaxLogFileSize 1000, a file
            // reaching 1050 bytes replaces any Logfile.1 and the next line starts a new file; 0 or
            // unset never rotates.
            if (max > 0 && f.length() > max) {
                Files.move(f.toPath(), new File(logfile + ".1").toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // a log that cannot be written does not stop the statement
        }
    }

    public int getVerbosity() {
        return StringUtils.toInt(getProperty("Verbosity"), 1);
    }

    public String getLocation() {
        return getProperty("Location");
    }

    /**
     * Synchronized so that concurrent callers share the one store created on first use.
     */
    public synchronized SchemaStore getSchemaStore() throws SqlException {
        if (schemaStore == null) {
            schemaStore = new SchemaStore(getLocation());
        }
        return schemaStore;
    }

    /** A new script input holding every property and `connectionobject`. */
    public Record newInput() {
        Record input = new Record();
        // The property names go in lower case, and a property named connectionobject is
        // overwritten by the id.
        properties.forEach(input::set);
        input.set("connectionobject", id);
        return input;
    }

    /** The column records of a table (see the column record format), cached. */
    public List<Record> getColumns(String table) throws SqlException {
        // The shared key ignores the table's case: url u and table Sheet1 give "u|sheet1".
        String key = url + "|" + table.toLowerCase();
        // Lookup order: this connection's schemaCache, then the shared metadataCache, then the
        // cache database's saved metadata when CacheMetadata is on, then the scripts.
        List<Record> columns = schemaCache.get(table);
        if (columns == null) {
            columns = metadataCache.get(key);
        }
        if (columns == null && getBooleanProperty("CacheMetadata", false) && cacheConnection != null) {
            try {
                columns = cacheConnection.readMetadata(table);
            } catch (Exception e) {
                throw future.wrap(e);
            }
            // An empty list from the cache database counts as missing, so the scripts are still
            // asked.
            columns = columns.isEmpty() ? null : columns;
        }
        if (columns == null) {
            // A table with its own script takes that script's attrs; any other table goes to
            // sys_tablecolumns with TableName as input.
            if (getSchemaStore().contains(table + ".rsd")) {
                columns = getScriptColumns(table);
            } else {
                Record input = newInput();
                input.set("TableName", table);
                columns = new ArrayList<Record>(Arrays.asList(new ScriptEngine(this, queryState).runScript("sys_tablecolumns.rsd", "GET", input)));
                // PseudoColumns (`table=column, ...`, * for any table): inputs such as ShowFormula shown as columns
                for (String pair : StringUtils.split(StringUtils.orDefault(getProperty("PseudoColumns"), ""), ",")) {
                    // Split at the first "=" only, and entries without one are ignored. Example:
                    // "Sheet1=ShowFormula" adds a read-only string ShowFormula to Sheet1, and
                    // "*=ShowFormula" adds it to every table.
                    String[] tc = pair.split("=", 2);
                    if (tc.length == 2 && (tc[0].trim().equals("*") || tc[0].trim().equalsIgnoreCase(table))) {
                        Record r = new Record();
                        r.set("ColumnName", tc[1].trim());
                        r.set("DataType", "string");
                        r.set("IsReadOnly", "true");
                        // This flag is what CacheState.execute looks for when it fills the column
                        // from the WHERE.
                        r.set("other:pseudo", "true");
                        columns.add(r);
                    }
                }
            }
            CacheLimits.trim(1);
            // Only freshly loaded lists enter the shared cache, keyed by url and lower-case name.
            metadataCache.put(key, columns);
        }
        // Put back every time, so the next call for this table stops at the first lookup.
        schemaCache.put(table, columns);
        return columns;
    }

    /** The columns of a table's own script: the attrs of its rsb:info. */
    public List<Record> getScriptColumns(String table) throws SqlException {
        List<Record> columns = ScriptEngine.readInfo(getSchemaStore().getScript(table + ".rsd"));
        // Only attr records are columns; inputs and other kinds are dropped.
        columns.removeIf(r -> !"attr".equals(r.get("kind")));
        return columns;
    }

    /** Opens what the connection's statements use: the system database, the cache (when configured) and QueryCache. */
    public void open() {
        // Each open makes a new in-memory system database, which is empty until loadSystemTables
        // fills it.
        systemConnection = newDatabase("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        // A cache database is opened only when AutoCache, Offline, CacheLocation or
        // CacheConnection asks for one.
        if (isAutoCache() || isDirectMode() || !StringUtils.isNullOrEmpty(getProperty("CacheLocation")) || !StringUtils.isNullOrEmpty(getProperty("CacheConnection"))) {
            cacheConnection = newDatabase(getCacheDriver(), getCacheConnectionString());
        }
        // activeCacheConnection is never null after open: it shares cacheConnection, or else opens
        // the same connection string on its own.
        activeCacheConnection = cacheConnection != null ? cacheConnection : newDatabase(getCacheDriver(), getCacheConnectionString());
        int seconds = StringUtils.toInt(getProperty("QueryCache"), 0);
        // A QueryCache of 0 or unset leaves liveCache null, which CacheState checks before
        // invalidating.
        liveCache = seconds > 0 ? new LiveCache(seconds) : null;
    }

    public void close() throws Exception {
        for (CacheConnection c : new CacheConnection[] { cacheConnection, activeCacheConnection, tempDatabase, systemConnection }) {
            if (c != null) {
                c.close();
            }
        }
    }

    private CacheConnection newDatabase(String driver, String url) {
        CacheConnection c = new CacheConnection(driver, url);
        c.context = this;
        return c;
    }

    /**
     * Each call gives a fresh database that is not kept in a field, so close does not close it.
     */
    public CacheConnection openTransactionConnection() {
        return newDatabase(getCacheDriver(), getCacheConnectionString());
    }

    public CacheConnection openTempDatabase() {
        String path = getTempDbPath();
        // Replaces any earlier tempDatabase; with no TempDbPath, the temp tables live in memory.
        tempDatabase = newDatabase("org.sqlite.JDBC", "jdbc:sqlite:" + (StringUtils.isNullOrEmpty(path) ? ":memory:" : path));
        return tempDatabase;
    }

    public String getCacheDriver() {
        return StringUtils.orDefault(getProperty("CacheDriver"), "org.sqlite.JDBC");
    }

    /** CacheConnection, else SQLite at CacheLocation (default: googlesheets.db in the user's home folder). */
    public String getCacheConnectionString() {
        String location = StringUtils.orDefault(getProperty("CacheLocation"), Utils.combinePath(System.getProperty("user.home"), "googlesheets.db"));
        // CacheConnection wins whole; otherwise SQLite at CacheLocation is used, so with neither
        // set the url is "jdbc:sqlite:" plus googlesheets.db in the home folder.
        return StringUtils.orDefault(getProperty("CacheConnection"), "jdbc:sqlite:" + location);
    }

    public String getTempDbPath() {
        return getProperty("TempDbPath");
    }

    public boolean isDirectMode() {
        return getBooleanProperty("Offline", false);
    }

    /** Passthrough: every statement is handed on as it is, and read as returning rows. */
    public boolean isPassthrough() {
        return getBooleanProperty("Passthrough", false);
    }

    public boolean isAutoCache() {
        return getBooleanProperty("AutoCache", false);
    }

    public boolean isLocalProcessingEnabled() {
        return getBooleanProperty("SupportEnhancedSQL", true);
    }

    public boolean isMultipleSyncsEnabled() {
        return getBooleanProperty("EnableMultipleSyncs", false);
    }

    /** SQL for a cache other than SQLite is translated to its dialect; SQLite reads the statements as they are. */
    public boolean isTranslateEnabled() {
        // Compares the driver name exactly, so the default SQLite driver is the only one not
        // translated.
        return !getCacheDriver().equals("org.sqlite.JDBC");
    }

    public ExpressionContext getParseOptions() {
        return SqlWriters.FORMAT.newContext();
    }

    /** The statement to run: a copy, so that the run may rewrite its table names. */
    public SqlCommand prepare(SqlCommand command) {
        // Reparsed from its text so that rewrites of the copy leave the caller's command as it
        // was; the batch is carried over.
        SqlCommand copy = SqlCommand.parse(command.getSql());
        copy.setBatch(command.getBatch());
        return copy;
    }

    public void recordCacheQuery(SqlCommand command) {
        log("Cache query: [" + command.getSql() + "].", 2);
    }

    /** The script's rsb:info records; the first holds info:methods. */
    public List<Record> readSchemaHeaders(String fileName, boolean infoOnly) throws SqlException {
        return ScriptEngine.readInfo(getSchemaStore().getScript(fileName));
    }

    public List<Record> getSchemaColumns(String table, ColumnSchema.Format format) throws Exception {
        return getColumns(table);
    }

    /** A raw query's table: the column records CacheMetadata kept in the cache, when there are any. */
    public void loadTableSchema(String tableName) throws Exception {
        List<Record> columns = activeCacheConnection.readMetadata(tableName);
        // An empty list stores nothing, and the #CACHE suffix keeps this entry apart from the
        // source table's own columns.
        if (!columns.isEmpty()) {
            schemaCache.put(tableName + "#CACHE", columns);
        }
    }

    public void beginCacheTable(String tableName, CacheSchema schema, boolean clearData) {
        log("Cache: writing " + schema.getColumns().size() + " columns to [" + tableName + "]" + (clearData ? ", replacing its rows." : "."), 2);
    }

    public void endCacheTable(String tableName, boolean success) {
        // Failures log at level 0, which passes any Verbosity of 0 or more.
        log("Cache: [" + tableName + "] " + (success ? "written." : "failed."), success ? 2 : 0);
    }

    public void setRecordsAffected(int count) {
        recordsAffected = count;
    }

    public int getRecordsAffected() {
        return recordsAffected;
    }

    public void setResultSchema(int index, List<Record> schema) {
        resultSchema = schema;
    }

    /**
     * After an INSERT, UPDATE or DELETE, the rows the source returned for it (the new row's Id
     * among them) replace the temp table LastResultInfo.
     */
    public void setLastResult(ResultHandle handle) throws Exception {
        Record[] rows = lastRecords;
        // Cleared first, so each set of rows is used once, even when the handle is not an
        // UpdateResult.
        lastRecords = null;
        if (!(handle instanceof UpdateResult) || rows == null || rows.length == 0) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (Record r : rows) {
            for (String k : r.keys()) {
                // Column names are collected in first-seen order across all rows, leaving out
                // names that contain ':'.
                if (!names.contains(k) && !k.contains(":")) {
                    names.add(k);
                }
            }
        }
        if (names.isEmpty()) {
            return;
        }
        List<String[]> values = new ArrayList<String[]>();
        for (Record r : rows) {
            values.add(names.stream().map(r::get).toArray(String[]::new));
        }
        // The temp database is opened on first need, and the table's columns are all TEXT.
        fill(tempDatabase != null ? tempDatabase : openTempDatabase(), "LastResultInfo", "TEXT", names, values);
    }

    /**
     * A SELECT of a sys_ table runs its script (its WHERE gives the script's inputs); its columns are
     * the script's attrs, or for sys_data those of its Table. The statement then runs on the rows in
     * the system database, without its conditions on the script's inputs. dual is one row there.
     */
    public ResultHandle executeSystemTable(SqlCommand command, List<Parameter> parameters) throws Exception {
        SelectStatement s = command.getSelect();
        if (s.tableName.equalsIgnoreCase("dual")) {
            // dual is created once per system database, and the statement runs there as written.
            systemConnection.executeUpdate("CREATE TABLE IF NOT EXISTS dual AS SELECT 'X' AS DUMMY", null);
            return Results.fromResultSet(systemConnection, systemConnection.executeQuery(SqlWriters.BACKTICK.write(command, false), 0, parameters));
        }
        // the script reads all rows (a list feed would apply LIMIT and OFFSET twice)
        SqlCommand all = SqlCommand.parse(command.toSql());
        // Limits are cleared only for the script run; q below is parsed from the original text and
        // keeps them for SQLite.
        all.getSelect().limit = all.getSelect().offset = -1;
        // Replaces the connection's queryState, which later script runs then read.
        queryState = new QueryState(0, all, parameters, this);
        List<Record> columns = getScriptColumns(s.tableName);
        // The WHERE's Table value gives sys_data its columns when the script declares none.
        String table = new LanguageService(queryState).getPart("_where").get("Table");
        if (columns.isEmpty() && table != null) {
            columns = getColumns(table);
        }
        Record[] records = new ScriptEngine(this, queryState).runStatement(new int[1]);
        // With no columns known, the script's records are returned as they are.
        if (columns.isEmpty()) {
            return Results.fromRecords(records, s, columns);
        }
        List<String> names = new ArrayList<String>(), inputs = new ArrayList<String>();
        columns.forEach(c -> names.add(c.get("ColumnName")));
        // Names of the script's inputs, whose conditions are dropped from the WHERE below.
        readSchemaHeaders(s.tableName + ".rsd", false).stream().filter(r -> "input".equals(r.get("kind"))).forEach(r -> inputs.add(r.get("name")));
        List<Object[]> rows = new ArrayList<Object[]>();
        for (Record r : records) {
            // typed values compare as numbers and booleans; a decimal goes as a double (SQLite keeps a BigDecimal as text)
            rows.add(columns.stream().map(c -> QueryHelper.toValue(r.get(c.get("ColumnName")), c.get("DataType"))).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).doubleValue() : v).toArray());
        }
        // The system table is recreated on every such query, with untyped columns.
        fill(systemConnection, s.tableName, "", names, rows);
        SqlCommand q = SqlCommand.parse(command.toSql());
        // Conditions on inputs were already given to the script. For example, WHERE Table = 'x'
        // AND ColumnName = 'A', with Table an input, runs in SQLite as WHERE ColumnName = 'A'.
        q.getSelect().where = withoutInputs(q.getSelect().where, inputs);
        Hashtable<String, List<Record>> schemas = new Hashtable<String, List<Record>>(Map.of(QueryHelper.normalizeTableName(s.tableName).toLowerCase(), columns));
        return Results.fromRows(QueryHelper.readRows(systemConnection.executeQuery(SqlWriters.BACKTICK.write(q, false), 0, parameters), this), schemas, q, this, true);
    }

    /** The criteria without the conditions on the given inputs; null when none is left. */
    static Criteria withoutInputs(Criteria c, List<String> inputs) {
        if (c instanceof CompoundCriteria) {
            CompoundCriteria cc = (CompoundCriteria) c;
            Criteria l = withoutInputs(cc.left, inputs), r = withoutInputs(cc.right, inputs);
            // Example: (Table = 'x' AND Col = 'y') with input Table gives l = null, so only Col =
            // 'y' is returned.
            return l == null ? r : r == null ? l : new CompoundCriteria(l, cc.operator, r);
        }
        // Every criteria that is not compound must be a LeafCriteria, whose left text is compared
        // with the input names ignoring case.
        return c != null && inputs.stream().anyMatch(((LeafCriteria) c).left.text::equalsIgnoreCase) ? null : c;
    }

    /** Fills the asys_ tables of the system database: tables, their columns and keys, procedures and their parameters. */
    public void loadSystemTables() throws Exception {
        List<String[]> tables = new ArrayList<String[]>(), columns = new ArrayList<String[]>(), keys = new ArrayList<String[]>();
        List<String[]> procedures = new ArrayList<String[]>(), parameters = new ArrayList<String[]>();
        List<String> names = new ArrayList<String>();
        // Tables that the sys_tables script lists come first, typed TABLE with no description.
        for (Record r : new ScriptEngine(this, queryState).runScript("sys_tables.rsd", "GET", newInput())) {
            names.add(r.get("TableName"));
            tables.add(new String[] { r.get("TableName"), "TABLE", "" });
        }
        for (String script : getSchemaStore().getNames()) {
            Record head = readSchemaHeaders(script, true).get(0);
            // the built-in scripts' names are upper case: their title gives the case
            String name = script.substring(0, script.length() - 4);
            // Example: SHEET1.rsd titled "Sheet 1" matches once the spaces are gone, so it is
            // named Sheet1; a script whose title does not match keeps its file name.
            name = name.equalsIgnoreCase(StringUtils.orDefault(head.get("info:title"), "").replace(" ", "")) ? head.get("info:title").replace(" ", "") : name;
            // .rsb scripts are procedures, and their non-attr records become parameters: input as
            // IN, every other kind as OUT.
            if (script.toLowerCase().endsWith(".rsb")) {
                procedures.add(new String[] { name, head.get("info:description") });
                for (Record p : readSchemaHeaders(script, false)) {
                    if (p.get("kind") != null && !p.get("kind").equals("attr")) {
                        parameters.add(new String[] { name, p.get("name"), p.get("kind").equals("input") ? "IN" : "OUT", p.get("DataType"), p.get("required"), p.get("default"), p.get("Description") });
                    }
                }
            } else if (!name.toLowerCase().matches("sys_.*")) {
                names.add(name);
                tables.add(new String[] { name, "get".equalsIgnoreCase(head.get("info:methods")) ? "VIEW" : "TABLE", head.get("info:description") });
            }
        }
        for (String t : names) {
            int i = 0;
            for (Record c : getColumns(t)) {
                // Ordinals are 0-based in column order, and every key column joins the constraint
                // PK_<table>.
                columns.add(new String[] { t, c.get("ColumnName"), String.valueOf(i++), c.get("DataType"), c.get("IsKey"), c.get("IsReadOnly"), c.get("Description") });
                if ("true".equalsIgnoreCase(c.get("IsKey"))) {
                    keys.add(new String[] { t, "PK_" + t, c.get("ColumnName") });
                }
            }
        }
        fill(systemConnection, "asys_tables", NOCASE, List.of("TableName", "TableType", "Description"), tables);
        fill(systemConnection, "asys_tablecolumns", NOCASE, List.of("TableName", "ColumnName", "Ordinal", "DataType", "IsKey", "IsReadOnly", "Description"), columns);
        fill(systemConnection, "asys_procedures", NOCASE, List.of("ProcedureName", "Description"), procedures);
        fill(systemConnection, "asys_procedureparameters", NOCASE, List.of("ProcedureName", "ParameterName", "Direction", "DataType", "IsRequired", "DefaultValue", "Description"), parameters);
        List<String[]> constraints = new ArrayList<String[]>();
        // One PRIMARY KEY row per constraint name, so a table with keys Id and Code gets one
        // constraint and two constraint-column rows.
        for (String[] k : keys) {
            if (constraints.stream().noneMatch(c -> c[1].equals(k[1]))) {
                constraints.add(new String[] { k[0], k[1], "PRIMARY KEY" });
            }
        }
        fill(systemConnection, "asys_constraints", NOCASE, List.of("TableName", "ConstraintName", "ConstraintType"), constraints);
        fill(systemConnection, "asys_constraintcolumns", NOCASE, List.of("TableName", "ConstraintName", "ColumnName"), keys);
    }

    /** Replaces the table with one of the given columns (of the type) holding the rows. */
    private static void fill(CacheConnection db, String table, String type, List<String> columns, List<? extends Object[]> rows) throws Exception {
        // Dropped first, so the table holds only these rows.
        db.dropTable(table);
        // Example: columns [A, B] with type TEXT give CREATE TABLE "t" ("A" TEXT, "B" TEXT); an
        // empty type leaves the columns untyped.
        db.executeUpdate("CREATE TABLE \"" + table + "\" (\"" + String.join("\" " + type + ", \"", columns) + "\" " + type + ")", null);
        for (Object[] row : rows) {
            List<Parameter> ps = new ArrayList<Parameter>();
            List<String> values = new ArrayList<String>();
            for (int i = 0; i < row.length; i++) {
                ps.add(new Parameter("v" + i, row[i]));
                values.add("@v" + i);
            }
            // One INSERT per row with values bound by position, so each row must have as many
            // values as there are columns.
            db.executeUpdate("INSERT INTO \"" + table + "\" VALUES (" + String.join(", ", values) + ")", ps);
        }
    }
}
