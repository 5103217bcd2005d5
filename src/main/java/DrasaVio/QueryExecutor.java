/*
 * Runs parsed SQL commands for one connection context and picks where each command goes. The
 * options are updategrams, user commands, parameter batches, system tables, raw queries, the
 * #CACHE and #TEMP databases, CACHE statements, a live cache, an in-memory SQLite pass, or the
 * source through cacheStatus. executeQuery is the entry point. runQuery logs the command, prepares
 * a clone, checks it is updatable and installs per-query state on the context; dispatchQuery then
 * chooses the path. The paths share currentQuery, parameters and the one-element affectedRows
 * array, which callees fill and runQuery reads after the call. Named cache transactions sit in a
 * static table shared by every instance, and context and cacheStatus must be assigned before any
 * query runs, because runQuery dereferences both.
 */
package DrasaVio;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class QueryExecutor {

    /**
     * The prepared clone being run. runQuery sets it, executeInMemory replaces it with a reparsed
     * copy, and executeCacheUpdate swaps in the CACHE source while that source runs.
     */
    public SqlCommand currentQuery;
    public ConnectionContext context;
    private List<Parameter> parameters;
    private String targetTable;
    /**
     * The constructor sets this to 1. dispatchQuery takes its main branch only when it is 1 and
     * the command has no batch; any other value goes to the override connection or routeQuery.
     */
    public int queryMode;
    /**
     * Passed by runQuery as the mode argument of dispatchQuery and into each new QueryState;
     * getResultColumns and getSchemaColumns also use it for QueryState.
     */
    public int cacheIndex;
    /**
     * Receives every query through setQuery and runs source queries in routeQuery and the CACHE
     * paths. It must be set before runQuery or isCacheOpen is called.
     */
    public CacheState cacheStatus;
    /**
     * A one-element array, so callees can write a count back to the caller. A value of -1 means no
     * count. The batch loop in executeQuery sums it after each parameter set.
     */
    public int[] affectedRows = new int[]{ -1 };
    /**
     * Recomputed by each runQuery from whether the context has an override connection; when true,
     * dispatchQuery sends the SQL to that connection instead of the cache connection.
     */
    private boolean usingTempDb = false;
    
    // open cache transactions, keyed by upper-cased transaction id
    private static final Hashtable<String, CacheConnection> openTransactions = new Hashtable<String, CacheConnection> ();

    /**
     * Starts with an empty parameter list and mode 1 and leaves context null, so setting context
     * is required before executeQuery.
     */
    public QueryExecutor() {
        this.parameters = new ArrayList<Parameter>();
        this.queryMode = 1;
    }

    /**
     * Chains to the default constructor so the parameter list and mode are initialized before the
     * context is stored.
     */
    public QueryExecutor(ConnectionContext context) {
        this();
        this.context = context;
    }

    /**
     * Stores the caller's list itself. executeUpdategram clears and refills this.parameters, and
     * addSyncParameters appends generated parameters to the list it is given, so a list passed
     * here can change.
     */
    public void setParameters(List<Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<Parameter> getParameters() {
        return this.parameters;
    }

    /**
     * True only when cacheStatus reports state 4; it throws if cacheStatus has not been assigned.
     */
    public boolean isCacheOpen() {
        return (this.cacheStatus.getState() == 4);
    }

    /**
     * Checks the parse error, then picks one path: updategram, no-op, user command, batch or a
     * single runQuery. Only the batch and single paths go through runQuery from here.
     */
    public ResultHandle executeQuery(SqlCommand command) throws Exception {
        ResultHandle result;
        // A stored parse error is rethrown only outside direct and passthrough modes, and only
        // when the query type was recognized; an UNKNOWN type goes on to run.
        if (!this.context.isDirectMode()) {
            if (!this.context.isPassthrough()) {
                if (command.getParseError() != null && command.getQueryType() != SqlCommand.QueryType.UNKNOWN) {
                    throw command.getParseError();
                }
            }
        }
        // Updategrams and no-ops return before the other checks; an updategram runs its own
        // generated statements through runQuery.
        if (command.getUpdategram() != null) {
            result = this.executeUpdategram(command.getUpdategram());
            return result;
        }
        if (command.getNoOperation() != null) {
            result = Results.empty();
            return result;
        }
        // User commands are handed to a UserCommandExecutor built on the same context and command,
        // bypassing runQuery.
        if (command.getUserCommand() != null) {
            UserCommandExecutor userExecutor = new UserCommandExecutor(this.context, command);
            result = userExecutor.execute();
        } else if (command.getBatch() != null && (this.context.isDirectMode() || this.isCacheTableQuery(command) || this.isTempTableQuery(command))) {
            // a batch for a database (Offline, #CACHE, #TEMP) runs each parameter set as the single statement
            List<List<Parameter>> sets = command.getBatch();
            // The batch is cleared before the loop so dispatchQuery sees getBatch() as null and
            // takes its single-statement branch for each parameter set.
            command.setBatch(null);
            int count = 0;
            // Each set replaces this.parameters, so the last set remains afterwards. Example:
            // three sets affecting 1, 2 and 1 rows return Results.affected(4).
            for (List<Parameter> set : sets) {
                this.parameters = set;
                this.runQuery(command);
                count += this.affectedRows[0];
            }
            result = Results.affected(count);
        } else {
            result = this.runQuery(command);
        }
        return result;
    }

    /**
     * Logs the command and its parameters, prepares a clone, checks it can be written, installs
     * per-query state and dispatches. It then turns non-row results into update counts and records
     * the outcome on the context.
     */
    private ResultHandle runQuery(SqlCommand command) throws Exception {
        this.context.log("Executing query: [" + command.getSql() + "].", 2);
        // Parameters are logged only at verbosity 2 or higher, and an unnamed parameter is shown
        // by its index. Example: unnamed values 5 and null log "Parameters: [0 = 5, 1 = null]."
        if (this.parameters != null && this.parameters.size() > 0 && this.context.getVerbosity() >= 2) {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < this.parameters.size(); ++i) {
                Parameter parameter = this.parameters.get(i);
                if (i != 0) {
                    buffer.append(", ");
                }
                String name = parameter.name == null ? i + "" : parameter.name;
                buffer.append(name);
                buffer.append(" = ");
                buffer.append(parameter.value == null ? "null" : parameter.value);
            }
            this.context.log("Parameters: [" + buffer.toString() + "].", 2);
        }
        // Computed from the original command before prepare; it is true for CACHE statements whose
        // source is a SELECT or EXEC and is used after success to log the row count.
        boolean isUpdation = command.getCacheStatement() != null && (command.getCacheStatement().source instanceof SelectStatement || command.getCacheStatement().source instanceof ExecStatement);
        // From here on only the prepared clone is used; the original command served the log line
        // and isUpdation.
        SqlCommand cloned = this.context.prepare(command);
        ResultHandle handle = null;
        try {
            // Runs before any field or context state is changed, so a refused write to a view
            // leaves currentQuery and the context's query state as they were.
            this.checkUpdatable(cloned);
            this.usingTempDb = this.context.overrideConnection != null;
            this.currentQuery = cloned;
            this.cacheStatus.setQuery(this.currentQuery);
            // Reset so a count left by the previous query is not reported if this path sets none.
            this.affectedRows[0] = -1;
            // QueryState, StatementInfo and ParameterInfo are rebuilt for every query;
            // executeCacheSelect and executeCacheUpdate replace queryState for their source and
            // restore it afterwards.
            this.context.queryState = new QueryState(this.cacheIndex, this.currentQuery, this.parameters, this.context);
            this.context.statementInfo = new StatementInfo(this.currentQuery, this.parameters);
            this.context.parameterInfo = new ParameterInfo(this.currentQuery, this.parameters);
            // The query is recorded only while cacheStatus is in write or sync mode. It is skipped
            // when the upper-cased table name contains #TEMP at an index above 0; a command
            // without a statement is recorded.
            if ((cloned.statement == null || cloned.statement.tableName.toUpperCase().indexOf("#TEMP") <= 0) && (this.cacheStatus.isWriteMode() || this.cacheStatus.isSyncMode())) {
                this.context.recordCacheQuery(this.currentQuery);
            }
            handle = this.dispatchQuery(this.cacheIndex, this.affectedRows);
            // In mode 1, a command that returns no rows has its handle closed and replaced by an
            // UpdateResult with the count; for example, an UPDATE touching 3 rows becomes
            // UpdateResult(3). Batches, direct mode and override connections keep the handle as it
            // is.
            if (!(this.returnsRows(this.currentQuery, this.context) || this.queryMode != 1 || this.currentQuery.getBatch() != null || this.context.isDirectMode() || this.context.overrideConnection != null)) {
                handle.close();
                handle = new UpdateResult(this.affectedRows[0]);
            }
            // Stored only on success; after an exception the context keeps the previous query's
            // result and count.
            this.context.setLastResult(handle);
            this.context.setRecordsAffected(this.affectedRows[0]);
        }
        catch (Exception exc) {
            // Logged at level 0 and rethrown unchanged, so callers see the original exception
            // type.
            this.context.log("Error: " + Utils.getMessage(exc), 0);
            throw exc;
        }
        // After success, a CACHE with a source logs its row count; otherwise, in direct mode, the
        // result schema is stored under cacheIndex.
        if (isUpdation) {
            this.context.log("Cache: " + this.affectedRows[0] + " rows inserted or updated.", 1);
        } else if (this.isDirectMode()) {
            this.context.setResultSchema(this.cacheIndex, handle.getSchema());
        }
        return handle;
    }

    /**
     * True only when a live cache exists and holds a non-stale table for the key; with no live
     * cache, it is false.
     */
    public boolean isTableCached(String key) {
        boolean ret = false;
        if (this.context.liveCache != null) {
            CachedTable table = this.context.liveCache.getTable(key);
            if (table != null && !table.isStale()) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Each sync block runs on its own. A failing block is recorded and the rest still run. After
     * all blocks, a single exception lists every failure, and blocks that succeeded keep their
     * changes. blockNumber is 1-based and used in messages: with 3 blocks where the second
     * fails, the message reads "Sync[2]: ...".
     */
    private ResultHandle executeUpdategram(Updategram gram) throws Exception {
        // Counts blocks from 1 and is incremented after each block whether it failed or not, so
        // the numbers in messages match block positions.
        int blockNumber = 1;
        UpdategramParser grams = new UpdategramParser(gram.getText());
        StringBuilder errors = new StringBuilder();
        SyncBlock[] blocks = grams.getSyncBlocks();
        // The EnableMultipleSyncs check happens before any block runs, so a refused multi-block
        // updategram writes nothing.
        if (blocks.length > 1) {
            if (!this.context.isMultipleSyncsEnabled()) {
                throw Errors.create("ExecutionException", "Multiple sync blocks were detected but EnableMultipleSyncs was set to false.", new Object[0]);
            }
        }
        int aggregatedRowsAffected = 0;
        for (SyncBlock block : blocks) {
            boolean inBulkMode;
            String tempTableName = "";
            try {
                // A block with more than one item needs bulk support and items of a single kind;
                // these checks fail the block before any of its items run.
                if (block.size() > 1 && !Capabilities.current.supports("IsBulkModeSupport")) {
                    throw Errors.create("ExecutionException", "Bulk operations are not supported.", new Object[0]);
                }
                if (block.size() > 1 && !block.isUniform()) {
                    throw Errors.create("ExecutionException", "Mixing bulk operation types is not supported.", new Object[0]);
                }
                // bulk blocks stage their rows in a temp table that is merged afterwards
                inBulkMode = block.size() > 1 && block.get(0).kind == 'I';
                // A block of more than one insert runs in bulk mode. The items stage their rows in a
                // temp table, and a merge step writes them to the real table. Updates and deletes
                // run row by row: the merge could not tell their before values from the after ones.
                for (int j = 0; j < block.size(); ++j) {
                    // Each item renders its own SQL, and the bulk flag selects the temp-table
                    // form. Its parameters then replace the contents of this.parameters, in
                    // Hashtable enumeration order, for the runQuery that follows.
                    String syncSql = block.get(j).toSql(inBulkMode);
                    Hashtable dictionary = block.get(j).parameters;
                    if (inBulkMode) {
                        // Example: items on table Orders stage into Orders#Temp. The name is
                        // reassigned for every item, and the last one assigned is what the finally
                        // block drops.
                        tempTableName = block.get(j).tableName + "#Temp";
                    }
                    Enumeration keys = dictionary.keys();
                    this.parameters.clear();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        this.parameters.add(new Parameter(key, dictionary.get(key)));
                    }
                    // Each item goes through runQuery, so it is logged, checked for updatability
                    // and dispatched like any other statement.
                    ResultHandle res = this.runQuery(SqlCommand.parse(syncSql));
                    // Counts are summed only in bulk mode, so a block run row by row adds nothing
                    // to the returned total.
                    if (inBulkMode && res.getRecordsAffected() > 0) {
                        aggregatedRowsAffected += res.getRecordsAffected();
                    }
                }
                if (inBulkMode) {
                    // The merge SQL comes from the block's first item. Example: three staged
                    // inserts each reporting 1 and a merge reporting 3 give a total of 6.
                    ResultHandle res = this.runQuery(SqlCommand.parse(block.get(0).toMergeSql()));
                    if (res.getRecordsAffected() > 0) {
                        aggregatedRowsAffected += res.getRecordsAffected();
                    }
                }
            }
            catch (Exception ex) {
                // Messages are joined with the platform line separator, one line per failed block.
                if (errors.length() > 0) {
                    errors.append(System.getProperty("line.separator"));
                }
                errors.append("Sync[" + blockNumber + "]: " + Utils.getMessage(ex));
            }
            finally {
                // The staging table is dropped even after a failure, and drop errors are swallowed
                // so they cannot replace the block's result; non-bulk blocks leave the name empty
                // and skip the drop.
                try {
                    if (!Utils.isEmpty(tempTableName)) {
                        this.runQuery(SqlCommand.parse("DROP TABLE " + tempTableName));
                    }
                }
                catch (Exception ex) {}
            }
            ++blockNumber;
        }
        // Raised only after every block has run, with all messages in one exception.
        if (errors.length() > 0) {
            throw Errors.create("ExecutionException", "Updategrams error: {0}", new Object[]{errors.toString()});
        }
        // Returns the summed bulk counts, which is 0 when no block ran in bulk mode.
        return Results.affected(aggregatedRowsAffected);
    }

    /**
     * Refuses SELECTs with joins when the source lacks IsJoinSupport. It also refuses INSERT,
     * UPDATE, UPSERT and DELETE on a table whose script header marks methods as "get".
     */
    private void checkUpdatable(SqlCommand cloned) throws Exception {
        if (cloned.getSelect() != null && cloned.getSelect().joins.size() > 0 &&  !Capabilities.current.supports("IsJoinSupport")) {
            throw future.error(402);
        }
        if (cloned.getInsert() != null || cloned.getUpdate() != null || cloned.getUpsert() != null || cloned.getDelete() != null) {
            String methodsValue = "";
            try {
                String tableName = cloned.statement.tableName;
                // The script name is the table name plus ".rsd"; for example, Orders gives
                // Orders.rsd, which is looked for in the location folder or the schema store.
                String fileName = tableName + "." + "rsd";
                String filePath = Utils.combinePath(this.context.getLocation(), fileName);
                if (Utils.fileExists(filePath) || this.context.getSchemaStore().contains(fileName)) {
                    // Only the first header record is read for info:methods.
                    List columnSchemaheader = this.context.readSchemaHeaders(fileName, true);
                    Record mdh = (Record)columnSchemaheader.get(0);
                    methodsValue = mdh.get("info:methods");
                }
            }
            catch (Exception ex) {
                // an unreadable script leaves the table updatable
            }
            // The whole value is compared, ignoring case: "GET" blocks the write, while a value
            // such as "get,post" does not.
            if (methodsValue != null && methodsValue.length() > 0 && "get".equals(methodsValue.toLowerCase())) {
                throw Errors.create("ExecutionException", "Views cannot be updated.", new Object[0]);
            }
        }
    }

    /**
     * resetAll clears the static metadata cache shared across contexts and gives this context a
     * new SchemaCache. Otherwise only a positive limit is applied, and a limit of zero or less
     * does nothing.
     */
    private void resetCacheSettings(ResetStatement command) {
        if (command.resetAll) {
            ConnectionContext.metadataCache.clear();
            this.context.schemaCache = new SchemaCache();
        } else if (command.limit > 0) {
            CacheLimits.setLimit(command.limit);
        }
    }

    /**
     * The int argument is the mode passed on to connections (runQuery passes cacheIndex), while
     * the queryMode field picks the branch. The first matching test wins, so the order of the
     * checks below sets precedence.
     */
    private ResultHandle dispatchQuery(int queryMode, int[] affectedRows) throws Exception {
        affectedRows[0] = -1;
        List<Parameter> queryParameters = this.parameters;
        // Main branch tests in order: system query, raw query, TRUNCATE, RESET, sys_ and dual
        // tables, direct or override database, #CACHE, #TEMP, CACHE statement, then the live cache
        // or source.
        if (this.queryMode == 1 && this.currentQuery.getBatch() == null) {
            if (this.currentQuery.getSystemQuery() != null) {
                return this.executeSystemTables();
            }
            if (this.currentQuery.getRawQuery() != null) {
                return this.executeRawQuery(queryMode, queryParameters, affectedRows);
            }
            if (this.currentQuery.getTruncateStatement() != null) {
                // In direct mode, TRUNCATE returns an empty UpdateResult without touching any
                // cache.
                if (this.isDirectMode()) {
                    return new UpdateResult();
                }
                return this.truncateCache();
            }
            if (this.currentQuery.getResetStatement() != null) {
                this.resetCacheSettings(this.currentQuery.getResetStatement());
                affectedRows[0] = -1;
                return Results.empty();
            }
            if (QueryExecutor.isSystemTableQuery(this.context, this.currentQuery)) {
                return this.executeDirect();
            }
            // The override connection takes precedence over the context's cache connection; the
            // SQL text then runs there as given, or after dialect translation.
            if (this.isDirectMode() || this.usingTempDb) {
                CacheConnection db = this.context.cacheConnection;
                if (this.usingTempDb) {
                    db = this.context.overrideConnection;
                }
                db.open();
                String sql = this.currentQuery.getSql();
                // A failed translation is ignored and the untranslated SQL is used.
                if (this.context.isTranslateEnabled()) {
                    try {
                        sql = db.translate(SqlCommand.fromSql(sql, true));
                    }
                    catch (Exception ex) {}
                }
                // isQuery tests the original SQL text, not the translated one; queries return a
                // result set, and other statements store the update count and return an empty
                // result.
                if (SqlCommand.isQuery(this.currentQuery.getSql())) {
                    return Results.fromResultSet(db, db.executeQuery(sql, queryMode, queryParameters));
                }
                affectedRows[0] = db.executeUpdate(sql, queryParameters);
                return Results.empty();
            }
            if (this.isCacheTableQuery(this.currentQuery)) {
                return this.executeOnCache(this.currentQuery, queryMode, queryParameters, affectedRows);
            }
            if (this.isTempTableQuery(this.currentQuery)) {
                return this.executeOnTempDb(this.currentQuery, queryMode, queryParameters, affectedRows);
            }
            if (this.currentQuery.getCacheStatement() != null) {
                return this.executeCacheCommand(this.currentQuery, queryParameters, affectedRows);
            }
            ResultHandle liveConnectorResult;
            ResultHandle result = null;
            LiveCache cache = this.context.liveCache;
            boolean attemptedLiveConnector = false;
            // The live cache is tried only outside direct mode, for a SELECT without joins, and
            // when bit 2 of the mode is clear. For example, mode 1 tries it, while modes 2 and 3
            // skip it.
            if (cache != null && !this.context.isDirectMode() && (queryMode & 2) == 0 && this.currentQuery.getSelect() != null && this.currentQuery.getSelect().joins.size() <= 0) {
                try {
                    // The live cache receives this executor; an exception there is logged and
                    // treated as a miss, so the query falls back to routeQuery.
                    result = cache.execute(this);
                }
                catch (Exception ex) {
                    this.context.log("Cache failed: " + Utils.getMessage(ex), 0);
                    result = null;
                }
                attemptedLiveConnector = true;
            }
            if (result == null) {
                QueryState queryState = this.context.queryState;
                // queryState is reset only when the live cache was actually tried, before
                // routeQuery runs the query from the source.
                if (attemptedLiveConnector && queryState != null) {
                    queryState.reset();
                }
                liveConnectorResult = this.routeQuery(queryMode, queryParameters, affectedRows);
            } else {
                liveConnectorResult = result;
            }
            // AutoCache wraps the result first, and AutoIndex then receives the wrapped handle.
            if (this.isCacheEnabled()) {
                liveConnectorResult = this.applyAutoCache(this.context.cacheConnection, liveConnectorResult);
            }
            // AutoIndex is on only when the property equals "true", ignoring case.
            if (this.context.getProperty("AutoIndex") != null && this.context.getProperty("AutoIndex").toLowerCase().equals("true")) {
                liveConnectorResult = this.applyAutoIndex(liveConnectorResult);
            }
            return liveConnectorResult;
        }
        // Outside the main branch (mode other than 1, or a batch present), an override connection
        // reads the rows, direct mode raises error 450, and anything else goes to routeQuery.
        if (this.context.overrideConnection != null) {
            ResultSet resultSet = this.context.overrideConnection.executeReader(this.currentQuery.getSql(), queryMode, queryParameters);
            return Results.fromResultSet(this.context.overrideConnection, resultSet);
        }
        if (this.isDirectMode()) {
            throw future.error(450);
        }
        return this.routeQuery(queryMode, queryParameters, affectedRows);
    }

    /**
     * Chooses between the source through cacheStatus and the in-memory SQLite pass.
     * executeCacheUpdate also calls this, so CACHE sources can be processed locally.
     */
    ResultHandle routeQuery(int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        if (!this.canProcessLocally()) {
            return this.cacheStatus.execute(queryMode, queryParameters, affectedRows);
        }
        return this.executeInMemory(queryMode, queryParameters, affectedRows);
    }

    /**
     * The main table and any joined tables are loaded into a fresh in-memory SQLite database (not
     * TempDbPath's, which holds the #TEMP tables). The rewritten query runs there. Rows are read
     * out before the finally block closes the connection. In mode 2 no rows are read, so the
     * result holds the schemas with an empty row list.
     */
    private ResultHandle executeInMemory(int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        CacheConnection cache = null;
        SelectStatement command = this.currentQuery.getSelect();
        Hashtable<String, List<Record>> schemas = new Hashtable<String, List<Record>>();
        try {
            // Each call opens its own in-memory SQLite database, so tables loaded here are gone
            // once the finally block closes it.
            cache = new CacheConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");
            cache.context = this.context;
            cache.open();
            // Loads the data and renames the statement's tables to their normalized names before
            // the SQL is regenerated below.
            this.loadTablesIntoCache(cache, command, schemas);
            String batch;
            try {
                // The reparse from toSql picks up the renamed tables; if reparsing or the backtick
                // writer fails, the current query's plain toSql text is run instead.
                this.currentQuery = SqlCommand.parse(this.currentQuery.toSql());
                batch = SqlWriters.BACKTICK.write(this.currentQuery, true);
            }
            catch (Exception ex) {
                batch = this.currentQuery.toSql();
            }
            List data = new ArrayList();
            if (queryMode != 2) {
                data = QueryHelper.readRows(cache.executeQuery(batch, queryMode, queryParameters), this.context);
            }
            // schemas is keyed by lower-cased normalized table names, as filled by
            // loadTablesIntoCache.
            ResultHandle result = Results.fromRows(data, schemas, this.currentQuery, this.context, true);
            return result;
        }
        finally {
            if (cache != null) {
                cache.close();
            }
        }
    }

    /**
     * Decides whether a SELECT must be evaluated locally instead of by the source. It is always
     * false when local processing is disabled or the command is not a SELECT.
     */
    private boolean canProcessLocally() {
        if (!this.context.isLocalProcessingEnabled()) {
            return false;
        }
        if (this.currentQuery.getSelect() == null) {
            return false;
        }
        // CanProcessQuery defaults to true. When it is false, WHERE, ORDER BY or joins force local
        // processing; without them, the GROUP BY and function tests below decide.
        boolean processQuery = Capabilities.current.getFlag("CanProcessQuery", true);
        SelectStatement command = this.currentQuery.getSelect();
        if (!processQuery && (command.where != null || command.orderBy.size() > 0 || command.joins.size() > 0)) {
            return true;
        }
        String[] functionNames = Capabilities.pushdownFunctions;
        if (functionNames == null) {
            functionNames = new String[]{};
        }
        // GROUP BY always forces local processing. Otherwise, one function missing from the
        // pushdown list is enough. With pushdownFunctions ["COUNT"], SELECT COUNT(*) stays on the
        // source. With no list, it runs locally.
        boolean result = this.currentQuery.getSelect().groupBy.size() > 0;
        if (!result) {
            // aggregates that the source cannot evaluate are computed locally
            for (ColumnExpression function : this.currentQuery.getSelect().columns) {
                if (!(function instanceof FunctionCall) || this.matchesFunctionList(function, functionNames)) continue;
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Compares names ignoring case, so "count" matches "COUNT"; an empty list never matches.
     */
    private boolean matchesFunctionList(ColumnExpression function, String[] functionNames) {
        boolean ret = false;
        for (String name : functionNames) {
            if (!function.name.toUpperCase().equals(name.toUpperCase())) continue;
            ret = true;
            break;
        }
        return ret;
    }

    /**
     * Only FunctionCall nodes named SUM, AVG, MIN, MAX, COUNT or TOTAL count; for example, MAX is
     * true and UPPER is false.
     */
    private boolean isAggregateFunction(ColumnExpression functionCallExp) {
        boolean result = false;
        if (functionCallExp instanceof FunctionCall) {
            String name = ((FunctionCall)functionCallExp).name.toUpperCase();
            if (name.equals("SUM") || name.equals("AVG") || name.equals("MIN") || name.equals("MAX") || name.equals("COUNT") || name.equals("TOTAL")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Copies the main table and each joined table into the given connection with CACHE ... WITH
     * TRUNCATE statements, and records each table's columns in schemas. It then renames the
     * statement's tables so the rewritten query reads the copies.
     */
    private void loadTablesIntoCache(CacheConnection connection, TableStatement command, Hashtable<String, List<Record>> schemas) throws Exception {
        StringBuilder sqlBuilder = new StringBuilder();
        ConnectionContext ctx = this.context;
        try {
            List<Parameter> tempParams = new ArrayList<Parameter>();
            String table = this.normalizeTableName(command.tableName);
            schemas.put(table.toLowerCase(), ctx.getColumns(command.tableName));
            // Example: a main table Orders whose normalized name is N produces "CACHE [N] WITH
            // TRUNCATE SELECT * FROM [Orders] ".
            sqlBuilder.append("CACHE [").append(table).append("] WITH TRUNCATE SELECT * FROM [").append(command.tableName).append("] ");
            // The WHERE is pushed into the load only when there are no joins; with joins, whole
            // tables are copied and the filter runs in SQLite.
            if (command.joins.size() <= 0 && command.where != null) {
                sqlBuilder.append(" WHERE ");
                command.where.appendTo(sqlBuilder, SqlWriters.sqlite.getOptions());
            }
            // The main table's load uses this.parameters because its WHERE may reference them,
            // while joined tables use an empty list. The false flag runs the source through
            // cacheStatus directly and skips begin/endCacheTable.
            this.executeCacheUpdate(connection, SqlCommand.parse(sqlBuilder.toString()), this.parameters, new int[1], false);
            command.tableName = table;
            if (command.joins.size() > 0) {
                for (JoinClause join : command.joins) {
                    table = this.normalizeTableName(join.tableName);
                    schemas.put(table.toLowerCase(), ctx.getColumns(join.tableName));
                    sqlBuilder.setLength(0);
                    sqlBuilder.append("CACHE [").append(table).append("] WITH TRUNCATE SELECT * FROM [").append(join.tableName).append("]");
                    this.executeCacheUpdate(connection, SqlCommand.parse(sqlBuilder.toString()), tempParams, new int[1], false);
                    join.tableName = table;
                }
            }
        }
        catch (Exception ex) {
            // Any failure, including a join load, is wrapped in one "Unable to load the requested
            // data" exception.
            throw Errors.create("ExecutionException", "Unable to load the requested data. Detail: {0}", new Object[]{Utils.getMessage(ex)});
        }
    }

    /**
     * Returns the handle unchanged. When IndexLocation is set and the command is a SELECT, the
     * table is indexed if the query reads all columns or CachePartial is on.
     */
    private ResultHandle applyAutoIndex(ResultHandle handle) throws Exception {
        TableIndexer index = null;
        // An empty IndexLocation counts as unset, so no indexer is created.
        String indexLocation = Utils.isEmpty(this.context.getProperty("IndexLocation")) ? null : this.context.getProperty("IndexLocation");
        if (indexLocation != null) {
            index = new TableIndexer(this.context.getProperty("IndexLocation"), this.context.getProperty("Location"));
        }
        SelectStatement command = this.currentQuery.getSelect();
        if (index != null & command != null) {
            String tableName = QueryHelper.normalizeTableName(command.tableName);
            CacheSchema readInIndexer = new CacheSchema(this.currentQuery, this.context);
            boolean readIn = QueryHelper.readsAllColumns(readInIndexer);
            boolean cachePartial = Convert.toBoolean(this.context.getProperty("cachepartial"));
            if (readIn || cachePartial) {
                index.index(tableName, readInIndexer);
            }
        }
        return handle;
    }

    /**
     * Applies only to SELECTs without joins, GROUP BY or aggregate columns. It wraps the handle so
     * each row the caller reads is upserted into the cache, and the end callback closes the cache
     * table.
     */
    ResultHandle applyAutoCache(CacheConnection connection, ResultHandle handle) throws Exception {
        SelectStatement command = this.currentQuery.getSelect();
        // aggregates and joins are answered without caching: their rows are not the table's
        if (connection != null && command != null && command.joins.isEmpty() && command.groupBy.isEmpty() && command.columns.stream().noneMatch(this::isAggregateFunction)) {
            String tableName = QueryHelper.normalizeTableName(command.tableName);
            CacheSchema readIn = new CacheSchema(this.currentQuery, this.context);
            boolean readAll = QueryHelper.readsAllColumns(readIn);
            boolean cachePartial = Convert.toBoolean(this.context.getProperty("cachepartial"));
            boolean clearData = connection.getOptions().isClearData();
            boolean truncate = connection.getOptions().isTruncate();
            boolean allowDeletes = connection.getOptions().isAllowDeletes();
            boolean allowUpdates = connection.getOptions().isAllowUpdates();
            // A projection without CachePartial is refused with error 500, after the source has
            // already produced the handle.
            if (readAll || cachePartial) {
                final ResultHandle rsh = handle;
                this.context.beginCacheTable(tableName, readIn, clearData);
                // With truncate, the table is dropped before prepareTable sets it up with the read
                // schema and the update and delete options.
                if (truncate) {
                    connection.dropTable(tableName);
                }
                connection.prepareTable(tableName, readIn, allowUpdates, allowDeletes, this.context);
                try {
                    // rows are written to the cache while the caller reads them
                    handle = Results.withCallbacks(rsh, new Callback(){

                        public void invoke(Object row) throws Exception {
                            connection.upsertRow((DataRow)row);
                        }
                    }, new Callback(){

                        public void invoke(Object value) throws Exception {
                            QueryExecutor.this.context.endCacheTable(tableName, (Boolean)value);
                            connection.complete((Boolean)value);
                        }
                    }, this.context);
                }
                catch (Exception ex) {
                    // If wrapping fails, the cache table is closed as failed and the unwrapped
                    // handle is returned, so the caller still gets its rows without caching.
                    this.context.endCacheTable(tableName, false);
                    connection.complete(false);
                }
            } else {
                throw future.error(500, Errors.localize("The AutoCache property can only be used for queries that cache all columns (not a projection). To cache partially, set CachePartial=True in addition to AutoCache."));
            }
        }
        return handle;
    }

    private boolean isCacheEnabled() {
        return this.context.isAutoCache();
    }

    /**
     * Runs a CACHE statement on the context's cache connection. A SELECT source or no source goes
     * to executeCacheUpdate with routing; an EXEC source goes to executeCacheSelect.
     */
    private ResultHandle executeCacheCommand(SqlCommand command, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        CacheConnection connection = this.context.cacheConnection;
        if (connection == null) {
            throw Errors.create("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        }
        if (!(command.statement instanceof CacheStatement)) {
            return Results.empty();
        }
        CacheStatement cacheCommand = (CacheStatement)command.statement;
        // A statement without a source is allowed only for transaction or rename commands;
        // anything else is reported as an invalid query.
        if (cacheCommand.source == null && !cacheCommand.isTransactionCommand() && !cacheCommand.isRenameCommand()) {
            throw Errors.create("ExecutionException", "Invalid query [{0}].", new Object[]{command.getSql()});
        }
        if (cacheCommand.source == null || cacheCommand.source instanceof SelectStatement) {
            return this.executeCacheUpdate(connection, command, queryParameters, affectedRows, true);
        }
        if (cacheCommand.source instanceof ExecStatement) {
            return this.executeCacheSelect(connection, command, queryParameters, affectedRows, true);
        }
        throw Errors.create("ExecutionException", "Unsupported cache query: {0}", new Object[]{cacheCommand.source.toSqlString()});
    }

    /**
     * Runs the EXEC source through cacheStatus in mode 0 under a temporary QueryState and adds
     * each returned row to an existing cache table. The previous QueryState is restored and the
     * dataset closed in every case.
     */
    public ResultHandle executeCacheSelect(CacheConnection connection, SqlCommand command, List<Parameter> queryParameters, int[] affectedRows, boolean executeCacheCommand) throws Exception {
        affectedRows[0] = -1;
        CacheStatement cacheCommand = (CacheStatement)command.statement;
        SqlCommand selectQuery = SqlCommand.fromStatement(cacheCommand.source);
        String tableName = cacheCommand.tableName;
        this.cacheStatus.setQuery(selectQuery);
        QueryState oldQueryState = this.context.queryState;
        this.context.queryState = new QueryState(0, selectQuery, queryParameters, this.context);
        ResultHandle dataSet = null;
        try {
            dataSet = this.cacheStatus.execute(0, queryParameters, affectedRows);
            // The target table must already exist; otherwise an empty result is returned without
            // reading rows.
            if (!connection.tableExists(tableName)) {
                return Results.empty();
            }
            CacheSchema schema = new CacheSchema(selectQuery, this.context);
            connection.prepareTable(tableName, schema, cacheCommand.allowUpdates || connection.getOptions().isAllowUpdates(), cacheCommand.allowDeletes || connection.getOptions().isAllowDeletes(), executeCacheCommand ? this.context : null);
            if (executeCacheCommand) {
                this.context.beginCacheTable(tableName, schema, false);
            }
            int rowCount = 0;
            // A row is counted only when the connection reports a positive last row count; for
            // example, 5 rows with 2 reporting 0 give a count of 3.
            while (dataSet.moveNext()) {
                connection.addRow((DataRow)dataSet);
                if (connection.getLastRowCount() <= 0) continue;
                ++rowCount;
            }
            connection.complete(true);
            if (executeCacheCommand) {
                this.context.endCacheTable(tableName, true);
            }
            affectedRows[0] = rowCount;
        }
        catch (Exception ex) {
            // On failure the connection is completed as unsuccessful, the cache table is ended as
            // failed when tracked, and the exception is rethrown.
            connection.complete(false);
            if (executeCacheCommand) {
                this.context.endCacheTable(tableName, false);
            }
            throw ex;
        }
        finally {
            this.context.queryState = oldQueryState;
            if (dataSet != null) {
                dataSet.close();
            }
        }
        return Results.empty();
    }

    /**
     * Handles transaction commands and renames, then runs the CACHE source and writes its rows
     * into the target table, inserting with clearData or upserting otherwise.
     */
    public ResultHandle executeCacheUpdate(CacheConnection connection, SqlCommand command, List<Parameter> queryParameters, int[] affectedRows, boolean executeCacheCommand) throws Exception {
        affectedRows[0] = -1;
        CacheStatement cacheCommand = (CacheStatement)command.statement;
        // BEGIN, COMMIT and ROLLBACK all need a non-empty transaction id.
        if ((cacheCommand.beginTransaction || cacheCommand.commitTransaction || cacheCommand.rollbackTransaction) && (cacheCommand.transactionId == null || cacheCommand.transactionId.length() <= 0)) {
            throw Errors.create("ExecutionException", "Transaction Id was missing.", new Object[0]);
        }
        // Ids are upper-cased as keys, so "tx1" and "TX1" name the same transaction. BEGIN fails
        // if the id is already open and otherwise opens a new connection with auto-commit off.
        // COMMIT and ROLLBACK finish and remove it.
        if (cacheCommand.transactionId != null && cacheCommand.transactionId.length() > 0) {
            CacheConnection transaction;
            if (cacheCommand.beginTransaction) {
                if (openTransactions.containsKey(cacheCommand.transactionId.toUpperCase())) {
                    throw Errors.create("ExecutionException", "Transaction [{0}] is already open.", new Object[] { cacheCommand.transactionId });
                }
                transaction = this.context.openTransactionConnection();
                openTransactions.put(cacheCommand.transactionId.toUpperCase(), transaction);
                transaction.isTransaction = true;
                transaction.open();
                transaction.getDialect().setAutoCommit(false);
                return Results.empty();
            }
            transaction = openTransactions.get(cacheCommand.transactionId.toUpperCase());
            if (transaction == null) {
                throw Errors.create("ExecutionException", "The transaction [{0}] does not exist.", new Object[] { cacheCommand.transactionId });
            }
            if (cacheCommand.commitTransaction) {
                transaction.getDialect().commit();
                transaction.close();
                openTransactions.remove(cacheCommand.transactionId.toUpperCase());
                return Results.empty();
            }
            if (cacheCommand.rollbackTransaction) {
                transaction.getDialect().rollback();
                transaction.close();
                openTransactions.remove(cacheCommand.transactionId.toUpperCase());
                return Results.empty();
            }
            // Any other statement that names an open transaction runs on that transaction's
            // connection instead of the one passed in; an unknown id fails first.
            connection = transaction;
        }
        // The rename happens before the source check, so a pure rename returns after renaming, and
        // a rename with a source writes rows under the new name.
        if (cacheCommand.renameTo != null && cacheCommand.renameTo.length() > 0) {
            connection.renameTable(cacheCommand.tableName, cacheCommand.renameTo);
            cacheCommand.tableName = cacheCommand.renameTo;
        }
        if (cacheCommand.source == null) {
            return Results.empty();
        }
        // The source is rebuilt with the context's parse options and becomes the query cacheStatus
        // works on.
        SqlCommand updateQuery = SqlCommand.fromStatement(cacheCommand.source, this.context.getParseOptions());
        String tableName = cacheCommand.tableName;
        this.cacheStatus.setQuery(updateQuery);
        QueryState oldQueryState = this.context.queryState;
        int sourceMode = 0;
        // SCHEMA ONLY runs the source in mode 2. executeInTempDb uses "CACHE SCHEMA ONLY SELECT *
        // FROM [t]" this way to create a missing table.
        if (cacheCommand.schemaOnly) {
            sourceMode = 2;
        }
        this.context.queryState = new QueryState(sourceMode, updateQuery, queryParameters, this.context);
        // A CACHE statement's source is routed like a SELECT, so a WHERE the feed can't take
        // (LIKE, functions) is applied locally.
        SqlCommand statement = this.currentQuery;
        this.currentQuery = updateQuery;
        // When executeCacheCommand is true, the source goes through routeQuery, where local
        // processing can apply; otherwise it goes straight to cacheStatus. currentQuery is swapped
        // only for this call.
        ResultHandle dataSet = executeCacheCommand ? this.routeQuery(sourceMode, queryParameters, affectedRows) : this.cacheStatus.execute(sourceMode, queryParameters, affectedRows);
        this.currentQuery = statement;
        CacheSchema schema = new CacheSchema(updateQuery, this.context);
        CacheOptions policy = connection.getOptions();
        // Each option is on when either the statement or the connection's policy sets it.
        boolean clearData = cacheCommand.clearData || policy.isClearData();
        boolean truncate = cacheCommand.truncate || policy.isTruncate();
        boolean allowDeletes = cacheCommand.allowDeletes || policy.isAllowDeletes();
        boolean allowUpdates = cacheCommand.allowUpdates || policy.isAllowUpdates();
        boolean continueOnError = cacheCommand.continueOnError || policy.isContinueOnError();
        boolean isValid = true;
        int rowCount = 0;
        try {
            if (executeCacheCommand) {
                this.context.beginCacheTable(tableName, schema, clearData);
            }
            if (truncate) {
                connection.dropTable(tableName);
            }
            connection.prepareTable(tableName, schema, allowUpdates, allowDeletes, executeCacheCommand ? this.context : null);
            // clearData writes rows with bulk inserts; otherwise each row is upserted.
            if (clearData) {
                connection.beginBulkInsert();
            }
            StringBuilder errors = new StringBuilder();
            while (dataSet.moveNext()) {
                try {
                    if (clearData) {
                        connection.insertRow((DataRow)dataSet);
                    } else {
                        connection.upsertRow((DataRow)dataSet);
                    }
                }
                catch (Exception ex) {
                    // With continueOnError, failures are collected with 1-based row numbers and
                    // the row is still counted. For example, 10 rows with row 4 failing give
                    // "Failed to cache row [4] ..." and a rowCount of 10.
                    if (!continueOnError) throw ex;
                    errors.append("Failed to cache row [").append(rowCount + 1).append("] ").append(Utils.getMessage(ex)).append(System.getProperty("line.separator"));
                }
                ++rowCount;
            }
            if (errors.length() > 0) {
                connection.complete(true); // the good rows stay
                throw new Exception(errors.toString());
            }
            isValid = true;
            affectedRows[0] = rowCount;
        }
        catch (Exception ex) {
            // The processed count is added to the message only when the statement itself allows
            // deletes and at least one row was processed, e.g. "... Cache update affected: 7."
            if (rowCount > 0 && cacheCommand.allowDeletes) {
                ex = new Exception(Utils.getMessage(ex) + " Cache update affected: " + rowCount + ".");
            }
            this.context.log("Cache failed: " + Utils.getMessage(ex), 0);
            isValid = false;
            throw ex;
        }
        finally {
            // Runs on success and failure: ends the cache table when tracked, completes the
            // connection with isValid, restores the previous QueryState and closes the source
            // rows.
            if (executeCacheCommand) {
                this.context.endCacheTable(tableName, isValid);
            }
            connection.complete(isValid);
            this.context.queryState = oldQueryState;
            dataSet.close();
        }
        return Results.empty();
    }

    /**
     * False for commands without a statement; otherwise QueryHelper decides from the table name.
     */
    private boolean isCacheTableQuery(SqlCommand command) {
        boolean result = false;
        if (command.statement == null) {
            return false;
        }
        String tableName = command.statement.tableName;
        result = QueryHelper.isCacheTable(tableName);
        return result;
    }

    /**
     * False for commands without a statement; otherwise QueryHelper decides from the table name.
     */
    private boolean isTempTableQuery(SqlCommand command) {
        boolean result = false;
        if (command.statement == null) {
            return false;
        }
        String tableName = command.statement.tableName;
        result = QueryHelper.isTempTable(tableName);
        return result;
    }

    /**
     * #CACHE tables run in the configured cache connection with testTableExists false, so a
     * missing table is not created.
     */
    private ResultHandle executeOnCache(SqlCommand cloned, int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        CacheConnection cache = this.context.cacheConnection;
        if (cache == null) {
            throw Errors.create("ExecutionException", "Cannot execute command: Cache has not been configured.", new Object[0]);
        }
        return this.executeInTempDb(cache, cloned, queryMode, queryParameters, affectedRows, false);
    }

    /**
     * Without the MemoryTempDB flag, the context's temp database is opened on first use and
     * missing tables may be created; with the flag, the memory provider runs the command.
     */
    private ResultHandle executeOnTempDb(SqlCommand cloned, int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        if (!Capabilities.current.getFlag("MemoryTempDB", false)) {
            CacheConnection tempDb = this.context.tempDatabase;
            if (tempDb == null) {
                tempDb = this.context.openTempDatabase();
            }
            return this.executeInTempDb(tempDb, cloned, queryMode, queryParameters, affectedRows, true);
        }
        return this.executeOnProvider(this.context.memoryTempDb, cloned, queryMode, queryParameters, affectedRows);
    }

    /**
     * Normalizes the statement's table name in place before the provider runs it; a count is
     * reported only when the provider returns an UpdateResult.
     */
    private ResultHandle executeOnProvider(QueryProvider provider, SqlCommand command, int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        affectedRows[0] = -1;
        String tableName = this.normalizeTableName(command.statement.tableName);
        command.statement.tableName = tableName;
        ResultHandle handle = provider.execute(command, queryParameters);
        if (handle instanceof UpdateResult) {
            affectedRows[0] = handle.getRecordsAffected();
        }
        return handle;
    }

    /**
     * Normalizes the table name, moves literal values into parameters and translates the SQL to
     * the connection's dialect before opening it. When testTableExists is set, it creates missing
     * tables first.
     */
    public ResultHandle executeInTempDb(CacheConnection cache, SqlCommand command, int queryMode, List<Parameter> queryParameters, int[] affectedRows, boolean testTableExists) throws Exception {
        ResultHandle handle;
        affectedRows[0] = -1;
        String table = this.normalizeTableName(command.statement.tableName);
        command.statement.tableName = table;
        this.addSyncParameters(command, queryParameters);
        String deployedQuery = cache.translate(SqlCommand.parse(command.toSql()));
        cache.open();
        try {
            if (testTableExists) {
                // The LastResultInfo name is matched ignoring case; when that table is absent,
                // only a DROP may proceed.
                if (table.equalsIgnoreCase("LastResultInfo") && !cache.tableExists(table)) {
                    if (command.getDrop() == null) {
                        throw Errors.create("ExecutionException", "There are no results to retrieve from the last results table.", new Object[0]);
                    }
                } else if (!(cache.tableExists(table) || command.getCreate() != null || command.getDrop() != null)) {
                    if (!Capabilities.current.supports("flexibleschema")) {
                        String cacheSchemaOnlyQuery = "CACHE SCHEMA ONLY SELECT * FROM [" + table + "]";
                        try {
                            this.executeCacheUpdate(cache, SqlCommand.parse(cacheSchemaOnlyQuery), new ArrayList(), new int[1], false);
                        }
                        catch (Exception ex) {
                            this.context.log("Executed query: " + cacheSchemaOnlyQuery + ". ", 0);
                            this.context.log("Temp database failed: " + Utils.getMessage(ex) + ".", 0);
                            throw Errors.create("ExecutionException", "Unable to create the table in the temp database. Detail: {0}", new Object[]{Utils.getMessage(ex)});
                        }
                    } else if (command.getInsert() != null) {
                        // flexible schemas create the table from the inserted values
                        StringBuilder createTableBuilder = new StringBuilder();
                        SqlDialect dialect = cache.getDialect();
                        createTableBuilder.append("CREATE TABLE ").append(dialect.quote(table)).append(" (");
                        boolean firstColumn = true;
                        for (ColumnExpression column : command.getInsert().columns) {
                            if (!firstColumn) {
                                createTableBuilder.append(", ");
                            }
                            String columnName = column.name;
                            // A column whose value token is a Number becomes double; any other
                            // token type becomes text.
                            String columnDataType = column.value.type == TokenType.Number ? "double" : "text";
                            createTableBuilder.append(dialect.quote(columnName)).append(" ").append(columnDataType);
                            firstColumn = false;
                        }
                        createTableBuilder.append(")");
                        cache.executeUpdate(createTableBuilder.toString(), new ArrayList());
                    }
                }
            }
            // Row-returning commands keep the connection for the result set; other statements
            // store their count and release the connection at once.
            if (this.returnsRows(command, this.context)) {
                handle = Results.fromResultSet(cache, cache.executeQuery(deployedQuery, queryMode, queryParameters));
            } else {
                affectedRows[0] = cache.executeUpdate(deployedQuery, queryParameters);
                cache.release();
                handle = Results.empty();
            }
        }
        catch (Exception ex) {
            // The translated SQL is logged, and the message names the temp database or the cache
            // depending on testTableExists, before the connection is released and the error
            // wrapped.
            this.context.log("Executed query: " + deployedQuery + ". ", 0);
            String msg = testTableExists ? "Temp database failed: " : "Cache failed: ";
            this.context.log(msg + Utils.getMessage(ex) + ".", 0);
            cache.release();
            throw future.wrap(ex);
        }
        return handle;
    }

    /**
     * Returns str plus the smallest number not below i that is not already in names, without
     * adding it. Example: names holding param2 with i = 2 give param3.
     */
    private String uniqueName(String str, List<String> names, int i) {
        while (names.contains(str + i)) {
            ++i;
        }
        return str + i;
    }

    // replaces literal values of a modify statement with generated parameters
    private void addSyncParameters(SqlCommand command, List<Parameter> queryParameters) throws Exception {
        // Only INSERT, UPSERT and UPDATE are rewritten, checked in that order; other statements
        // keep their literals.
        TableStatement commandToUse = null;
        if (command.getInsert() != null) {
            commandToUse = command.getInsert();
        } else if (command.getUpsert() != null) {
            commandToUse = command.getUpsert();
        } else if (command.getUpdate() != null) {
            commandToUse = command.getUpdate();
        }
        List<String> parameterNames = new ArrayList<String>();
        // Existing parameter names are collected first so generated names never collide with them.
        if (commandToUse != null) {
            for (int i = 0; i < queryParameters.size(); ++i) {
                parameterNames.add(queryParameters.get(i).name);
            }
            // The rewrite runs only when the statement has more columns than getValues() returns.
            if (commandToUse.columns.size() > commandToUse.getValues().size()) {
                // Column types come from the source schema through context.getColumns, matched
                // ignoring case, and default to "string" when the column or its DataType is
                // missing.
                List<Record> remoteSchema = this.context.getColumns(commandToUse.tableName);
                for (int i = 0; i < commandToUse.columns.size(); ++i) {
                    if (commandToUse.columns.get(i).value.isParameter()) continue;
                    String columnDataType = "string";
                    String columnName = commandToUse.columns.get(i).name;
                    for (Record remoteSchemaheader : remoteSchema) {
                        if (!columnName.equalsIgnoreCase(remoteSchemaheader.get("ColumnName"))) continue;
                        if (!Utils.isEmpty(remoteSchemaheader.get("DataType"))) {
                            columnDataType = remoteSchemaheader.get("DataType");
                        }
                        break;
                    }
                    Object colvalue = commandToUse.columns.get(i).value.text;
                    // NULL literals and values that are already parameters are left in the SQL.
                    if (commandToUse.columns.get(i).value.type == TokenType.Null) continue;
                    // For date and datetime columns, non-empty text is parsed into an SQL date
                    // value and the parameter is marked "datetime".
                    if (!Utils.isEmpty(commandToUse.columns.get(i).value.text) && (columnDataType.equals("datetime") || columnDataType.equals("date"))) {
                        colvalue = DateParser.parse(commandToUse.columns.get(i).value.text).toSqlValue();
                    }
                    // Names start from the column's index. Example: a literal in column 0 becomes
                    // parameter param0, and the value token becomes the identifier @param0.
                    String name = this.uniqueName("param", parameterNames, i);
                    Parameter parameter = new Parameter(name, colvalue);
                    if (!Utils.isEmpty(commandToUse.columns.get(i).value.text) && (columnDataType.equals("datetime") || columnDataType.equals("date"))) {
                        parameter.dataType = "datetime";
                    }
                    queryParameters.add(parameter);
                    parameterNames.add(name);
                    commandToUse.columns.get(i).value.text = "@" + name;
                    commandToUse.columns.get(i).value.type = TokenType.Identifier;
                }
            }
        }
    }

    /**
     * #CACHE commands are returned as they are. Other commands need a statement; the current
     * query's statement is converted to a table statement that reads the source table name.
     */
    private SqlCommand toCacheCommand(SqlCommand cloned) throws Exception {
        if (this.isCacheTableQuery(cloned)) {
            return cloned;
        }
        if (this.currentQuery.statement == null) {
            throw Errors.create("ExecutionException", "Nontext commands cannot be executed in the cache.", new Object[0]);
        }
        TableStatement command = this.currentQuery.statement.toTableStatement();
        command.tableName = QueryHelper.toSourceTableName(command.tableName);
        return SqlCommand.fromStatement(command);
    }

    /**
     * Uses the context's cache connection when AutoCache is on, otherwise a new connection from
     * the configured driver and connection string. That connection becomes the active cache
     * connection and runs "CACHE WITH TRUNCATE" plus the TRUNCATE statement's SQL without routing.
     */
    private ResultHandle truncateCache() throws Exception {
        CacheConnection cache = null;
        if (this.isCacheEnabled()) {
            cache = this.context.cacheConnection;
        } else {
            cache = new CacheConnection(this.context.getCacheDriver(), this.context.getCacheConnectionString());
        }
        cache.context = this.context;
        // Above verbosity 10, batch mode is turned off on the connection.
        if (this.context.getVerbosity() > 10) {
            cache.batchMode = false;
        }
        this.context.activeCacheConnection = cache;
        String sql = "CACHE WITH TRUNCATE " + this.currentQuery.getTruncateStatement().sql;
        SqlCommand cacheCommand = SqlCommand.parse(sql);
        int[] affectedRows = new int[]{ 0 };
        return this.executeCacheUpdate(cache, cacheCommand, this.parameters != null ? this.parameters : new ArrayList(), affectedRows, false);
    }

    /**
     * Uses the active cache connection when neither direct mode nor AutoCache is on, otherwise the
     * context's cache connection. It runs the raw SQL in mode 0 with this.parameters.
     */
    private ResultHandle executeRawQuery(int queryMode, List<Parameter> queryParameters, int[] affectedRows) throws Exception {
        CacheConnection cache = null;
        cache = !this.isDirectMode() && !this.isCacheEnabled() ? this.context.activeCacheConnection : this.context.cacheConnection;
        try {
            cache.open();
            String tableName = this.currentQuery.getRawQuery().tableName;
            ResultSet data = cache.executeQuery(this.currentQuery.getRawQuery().sql, 0, this.parameters);
            // A failure to load the table's schema is ignored, and the rows are still returned.
            try {
                this.context.loadTableSchema(tableName);
            }
            catch (Exception e) {
            }
            ResultHandle handle = Results.fromResultSet(cache, data);
            return handle;
        }
        catch (Exception ex) {
            cache.release();
            throw future.wrap(ex);
        }
    }

    private boolean isDirectMode() {
        return this.context.isDirectMode();
    }

    /**
     * Opens the system connection, loads the system tables and runs the system query with metadata
     * marked unreliable. On any failure it drops each listed asys_ table, ignoring per-table
     * errors, then releases and wraps the exception.
     */
    private ResultHandle executeSystemTables() throws Exception {
        CacheConnection cache = this.context.systemConnection;
        try {
            cache.open();
            this.context.loadSystemTables();
            if (cache != null) {
                DataReader handle = (DataReader)Results.fromResultSet(cache, cache.executeQuery(this.currentQuery.getSystemQuery().sql, 0, this.parameters));
                handle.setMetaDataIsReliable(false);
                return handle;
            }
        }
        catch (Exception ex) {
            String[] tables = new String[]{ "asys_tables", "asys_tablecolumns", "asys_procedures", "asys_procedureparameters", "asys_constraints", "asys_constraintcolumns" };
            for (int i = 0; i < tables.length; ++i) {
                try {
                    cache.dropTable(tables[i]);
                }
                catch (Exception exc) {
                }
            }
            cache.release();
            throw future.wrap(ex);
        }
        return Results.empty();
    }

    /**
     * Passthrough treats every command as row-returning; otherwise only SELECT, SHOW, system and
     * raw queries do.
     */
    private boolean returnsRows(SqlCommand cloned, ConnectionContext context) {
        if (context.isPassthrough()) {
            return true;
        }
        return cloned.getSelect() != null || cloned.getShowStatement() != null || cloned.getSystemQuery() != null || cloned.getRawQuery() != null;
    }

    /**
     * Sets currentQuery, targetTable and a new QueryState, then reads columns from the context or
     * from the table's script, as the schema source says. It returns null for any other source.
     */
    public List<Record> getResultColumns(SqlCommand command) throws Exception {
        List retcolumns = null;
        this.currentQuery = command;
        this.targetTable = command.statement.tableName;
        SchemaStore schemas = this.context.getSchemaStore();
        SchemaSource method = QueryHelper.getSchemaSource(this.context.getLocation(), schemas, this.targetTable);
        this.context.queryState = new QueryState(this.cacheIndex, command, this.parameters, this.context);
        if (method == SchemaSource.FROM_COLUMNS) {
            retcolumns = this.context.getColumns(this.targetTable);
        } else if (method == SchemaSource.FROM_SCRIPTINFO) {
            retcolumns = this.context.getScriptColumns(this.targetTable);
        }
        return retcolumns;
    }

    /**
     * Like getResultColumns, but a FROM_COLUMNS source gives columns in the ADO.NET schema format.
     */
    public List<Record> getSchemaColumns(SqlCommand command) throws Exception {
        List retcolumns = null;
        this.currentQuery = command;
        this.targetTable = command.statement.tableName;
        SchemaStore schemas = this.context.getSchemaStore();
        SchemaSource method = QueryHelper.getSchemaSource(this.context.getLocation(), schemas, this.targetTable);
        this.context.queryState = new QueryState(this.cacheIndex, command, this.parameters, this.context);
        if (method == SchemaSource.FROM_COLUMNS) {
            retcolumns = this.context.getSchemaColumns(this.targetTable, ColumnSchema.Format.ADO_NET_SCHEMA);
        } else if (method == SchemaSource.FROM_SCRIPTINFO) {
            retcolumns = this.context.getScriptColumns(this.targetTable);
        }
        return retcolumns;
    }

    private String normalizeTableName(String tableName) {
        return QueryHelper.normalizeTableName(tableName);
    }

    private ResultHandle executeDirect() throws Exception {
        return this.context.executeSystemTable(this.currentQuery, this.parameters);
    }

    /**
     * A SELECT from "dual" counts only when IncludeDualTable is on. Otherwise, a SELECT whose
     * table starts with "sys_", ignoring case, counts: SYS_TABLES is true, and a non-SELECT
     * command is always false.
     */
    public static boolean isSystemTableQuery(ConnectionContext context, SqlCommand cloned) {
        if (context.getBooleanProperty("IncludeDualTable", false) && cloned.getSelect() != null && cloned.getSelect().tableName.toLowerCase().equals("dual")) {
            return true;
        }
        if (cloned.getSelect() != null) {
            return cloned.getSelect().tableName.toLowerCase().startsWith("sys_");
        }
        return false;
    }
}
