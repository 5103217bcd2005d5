/*
 * Parses SQL in two phases. lex first turns the whole text into typed Literal tokens and collects
 * parameter names. read then picks the statement type from the first identifier, and
 * recursive-descent methods consume tokens through pos, using peek, next, accept and expect, into
 * a TableStatement tree. tokens, pos and parameterNames hold one parse's state, so each instance
 * is parsed once, by parse. The Part getters then derive other SQL from the tree with the
 * SqlWriters.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed SQL statement. parse never throws: a failure is kept as getParseError(), and
 * getQueryType() still tells the first keyword (UNKNOWN when it is none of ours). Each getter
 * answers only for its kind of statement; toSql() writes the statement again from the tree, so
 * callers may change names and values and parse the result. Positional ? parameters become @p1,
 * @p2, ... Names may be [x], "x", `x` or plain; plain names may hold '#', and ':' after '#'.
 */
public class SqlCommand {
    public enum QueryType {
        SELECT, INSERT, UPDATE, UPSERT, DELETE, EXEC, CACHE, TRUNCATE, RESET, SHOW, CREATE, DROP, NOOP, UPDATEGRAM, UNKNOWN
    }

    /** SHOW (tableName), TRUNCATE, asys_ and #CACHE queries, and sub-query wrappers (sql). */
    public static class Part {
        public String tableName, sql;

        Part(String tableName, String sql) {
            this.tableName = tableName;
            this.sql = sql;
        }
    }

    /**
     * Words never taken as an alias, so in FROM t WHERE ... the WHERE is not read as t's alias.
     */
    private static final List<String> RESERVED = List.of("FROM", "WHERE", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "ON",
        "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET", "AS", "AND", "OR", "NOT", "IS", "IN", "LIKE", "BETWEEN", "SET", "VALUES",
        "SELECT", "WITH", "SCHEMA", "TRANSACTION", "RENAME", "EXEC", "EXECUTE", "CALL");
    private static final List<String> JOINS = List.of("JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS");
    /**
     * The comparison operators a condition accepts; the lexer emits each two-character one as a
     * single token.
     */
    private static final List<String> COMPARE = List.of("=", "!=", "<>", "<", ">", "<=", ">=");

    public TableStatement statement;
    private String sql;
    private QueryType type = QueryType.UNKNOWN;
    private SqlException error;
    private Part show;
    private ResetStatement reset;
    private List<List<Parameter>> batch;
    private final List<String> parameterNames = new ArrayList<String>();
    private final List<Literal> tokens = new ArrayList<Literal>();
    /**
     * The index of the next unread token; every parse method advances it.
     */
    private int pos;

    public static SqlCommand parse(String sql) {
        SqlCommand c = new SqlCommand();
        c.sql = sql;
        try {
            c.read();
        } catch (Exception e) {
            // On failure, the partly built parts are dropped so the getters answer null, while the
            // type read already set is kept.
            c.error = future.wrap(e);
            c.statement = null;
            c.show = null;
            c.reset = null;
        }
        return c;
    }

    /**
     * strict is ignored, so every variant parses the same way.
     */
    public static SqlCommand parse(String sql, boolean strict) {
        return parse(sql);
    }

    public static SqlCommand fromSql(String sql, boolean strict) {
        return parse(sql);
    }

    public static SqlCommand fromStatement(TableStatement statement) {
        // Re-parses the statement's own SQL text, so the command holds a fresh tree, not the given
        // object.
        return parse(statement.toSqlString());
    }

    public static SqlCommand fromStatement(TableStatement statement, ExpressionContext options) {
        return parse(statement.toSqlString());
    }

    /** Whether the text returns rows (SELECT, SHOW). */
    public static boolean isQuery(String sql) {
        QueryType t = parse(sql).type;
        return t == QueryType.SELECT || t == QueryType.SHOW;
    }

    public QueryType getQueryType() {
        return type;
    }

    public SqlException getParseError() {
        return error;
    }

    public String getSql() {
        return sql;
    }

    public String toSql() {
        return SqlWriters.FORMAT.write(this, false);
    }

    /** The statement with an alias on every result column. */
    public String getAliasedSql() {
        return SqlWriters.FORMAT.write(this, true);
    }

    /** The distinct parameter names, with '@', in order of appearance. */
    public List<String> getParameterNames() {
        return parameterNames;
    }

    public List<List<Parameter>> getBatch() {
        return batch;
    }

    public void setBatch(List<List<Parameter>> batch) {
        this.batch = batch;
    }

    private TableStatement of(QueryType t) {
        // Each typed getter answers null unless the parsed type matches, e.g. getUpdate on a
        // SELECT is null.
        return type == t ? statement : null;
    }

    public SelectStatement getSelect() {
        return (SelectStatement) of(QueryType.SELECT);
    }

    public TableStatement getInsert() {
        return of(QueryType.INSERT);
    }

    public TableStatement getUpdate() {
        return of(QueryType.UPDATE);
    }

    public TableStatement getUpsert() {
        return of(QueryType.UPSERT);
    }

    public TableStatement getDelete() {
        return of(QueryType.DELETE);
    }

    public CacheStatement getCacheStatement() {
        return (CacheStatement) of(QueryType.CACHE);
    }

    public ExecStatement getUserCommand() {
        return (ExecStatement) of(QueryType.EXEC);
    }

    public TableStatement getCreate() {
        return of(QueryType.CREATE);
    }

    public TableStatement getDrop() {
        return of(QueryType.DROP);
    }

    public ResetStatement getResetStatement() {
        return reset;
    }

    public Part getShowStatement() {
        return show;
    }

    /** For TRUNCATE [TABLE] t: sql is SELECT * FROM [t]. */
    public Part getTruncateStatement() {
        TableStatement s = of(QueryType.TRUNCATE);
        // The table name is quoted with the FORMAT writer's options before it goes into the
        // SELECT.
        return s == null ? null : new Part(s.tableName, "SELECT * FROM " + SqlWriters.FORMAT.getOptions().quote(s.tableName));
    }

    /** Empty or comment-only text. */
    public Part getNoOperation() {
        return type == QueryType.NOOP ? new Part(null, "") : null;
    }

    /** Text starting with '<'. */
    public Updategram getUpdategram() {
        return type == QueryType.UPDATEGRAM ? new Updategram(sql.trim()) : null;
    }

    /** A SELECT of an asys_ table: sql is the statement for SQLite. */
    public Part getSystemQuery() {
        SelectStatement s = getSelect();
        // Matches the asys_ prefix ignoring case and writes the statement with the backtick
        // writer.
        return s != null && s.tableName.toLowerCase().startsWith("asys_") ? new Part(s.tableName, SqlWriters.BACKTICK.write(s, false)) : null;
    }

    /** A SELECT of a table named t#CACHE: tableName is t, sql the statement without the suffix on every table. */
    public Part getRawQuery() {
        SelectStatement s = getSelect();
        if (s == null || !s.tableName.toUpperCase().endsWith("#CACHE")) {
            return null;
        }
        TableStatement c = s.toTableStatement();
        // The FROM table and every join lose their #CACHE suffix through toSourceTableName before
        // the sqlite writer renders the SQL.
        c.tableName = QueryHelper.toSourceTableName(c.tableName);
        for (JoinClause j : c.joins) {
            j.tableName = QueryHelper.toSourceTableName(j.tableName);
        }
        return new Part(c.tableName, SqlWriters.sqlite.write(c, false));
    }

    /** A SELECT whose FROM is a sub-query: sql is the inner query. */
    public Part getWrapper() {
        SelectStatement s = getSelect();
        return s != null && s.source != null ? new Part(s.tableName, s.source.toSqlString()) : null;
    }

    /** The statement feeding this one: the SELECT or EXEC of a CACHE, INSERT ... SELECT and the like. */
    public TableStatement getFromSource() {
        return statement == null ? null : statement.source;
    }

    private void read() throws SqlException {
        // Text whose first non-blank character is < is taken as an updategram and is never
        // tokenized.
        if (sql.trim().startsWith("<")) {
            type = QueryType.UPDATEGRAM;
            return;
        }
        SqlException e = lex();
        // The text held only comments and whitespace: no tokens and no lex error.
        if (tokens.isEmpty() && e == null) {
            type = QueryType.NOOP;
            return;
        }
        // Only an identifier as the first token names a statement; a quoted name or an operator
        // leaves k empty and the type UNKNOWN.
        String k = tokens.isEmpty() || tokens.get(0).type != TokenType.Identifier ? "" : tokens.get(0).text.toUpperCase();
        for (QueryType q : QueryType.values()) {
            // The compareTo test limits matching to constants declared before NOOP, so text
            // starting with NOOP or UPDATEGRAM stays UNKNOWN.
            if (q.compareTo(QueryType.NOOP) < 0 && q.name().equals(k)) {
                type = q;
            }
        }
        if (k.equals("EXECUTE") || k.equals("CALL")) {
            type = QueryType.EXEC;
        }
        // A lex error is thrown only after the type is set, so a broken statement still reports
        // its kind through getQueryType.
        if (e != null) {
            throw e;
        }
        switch (type) {
            case SELECT:
                statement = select();
                break;
            case INSERT: case UPSERT:
                statement = insert();
                break;
            case UPDATE:
                statement = update();
                break;
            case EXEC:
                statement = exec();
                break;
            case CACHE:
                statement = cache();
                break;
            case RESET:
                // Skips the RESET keyword; SHOW does the same below, while the other statements
                // consume their keyword in their own parse method.
                pos++;
                reset = new ResetStatement();
                // RESET LIMIT 50 sets limit to 50, while RESET and RESET ALL set resetAll.
                if (accept("LIMIT")) {
                    reset.limit = number();
                } else {
                    reset.resetAll = true;
                    accept("ALL");
                }
                break;
            case SHOW:
                pos++;
                if (accept("TABLES")) {
                    show = new Part(null, null);
                } else {
                    expect("COLUMNS");
                    if (!accept("FROM")) {
                        expect("IN");
                    }
                    show = new Part(table(), null);
                }
                break;
            case UNKNOWN:
                // Reached only for UNKNOWN with at least one token, since empty text became NOOP;
                // the error names the first token.
                throw near(tokens.get(0));
            default:
                statement = other();
        }
        // One trailing semicolon is allowed; any other leftover token is a syntax error, so only a
        // single statement is parsed.
        accept(";");
        if (pos < tokens.size()) {
            throw near(tokens.get(pos));
        }
    }

    private SelectStatement select() throws SqlException {
        SelectStatement s = new SelectStatement();
        expect("SELECT");
        s.distinct = accept("DISTINCT");
        // When both TOP and LIMIT appear, LIMIT is read later and wins, e.g. SELECT TOP 5 ...
        // LIMIT 10 keeps 10.
        if (accept("TOP")) {
            s.limit = number();
        }
        do {
            ColumnExpression c = operand();
            // An alias needs AS or a following non-reserved name, e.g. SELECT a b FROM t aliases a
            // as b.
            if (accept("AS") || aliasFollows()) {
                c.alias = name();
            }
            s.columns.add(c);
            s.children.add(c);
        } while (accept(","));
        expect("FROM");
        // A parenthesized FROM becomes the source and lends its table name, e.g. SELECT * FROM
        // (SELECT a FROM t) has tableName t.
        if (accept("(")) {
            s.source = select();
            s.tableName = s.source.tableName;
            expect(")");
        } else {
            s.tableName = table();
        }
        s.alias = accept("AS") || aliasFollows() ? name() : null;
        // joinType consumes the join keywords, and the loop ends when no join word follows.
        for (String j; (j = joinType()) != null; ) {
            JoinClause jc = new JoinClause();
            jc.type = j;
            jc.tableName = table();
            jc.alias = accept("AS") || aliasFollows() ? name() : null;
            if (accept("ON")) {
                jc.children.add(jc.on = criteria());
            }
            s.joins.add(jc);
            s.children.add(jc);
        }
        where(s);
        if (accept("GROUP")) {
            expect("BY");
            do {
                Literal l = ref();
                s.groupBy.add(l);
                s.children.add(l);
            } while (accept(","));
        }
        if (accept("HAVING")) {
            s.children.add(s.having = criteria());
        }
        if (accept("ORDER")) {
            expect("BY");
            do {
                // a function (ORDER BY SUM(x)) is kept as its text, names bracketed
                ColumnExpression f = at(pos + 1, "(") ? operand() : null;
                // Otherwise a Number token, a column position as in ORDER BY 2, is kept as it is,
                // and any other item is read as a possibly qualified name.
                Literal l = f != null ? new Literal(((FunctionCall) f).render(SqlWriters.FORMAT.getOptions()), TokenType.Function)
                    : peek() != null && peek().type == TokenType.Number ? next() : ref();
                s.children.add(f != null ? f : l);
                // DESC gives Desc, and a following ASC is consumed without effect, so no keyword
                // means Asc.
                s.orderBy.add(new OrderByItem(l, accept("DESC") ? SortDirection.Desc : SortDirection.Asc));
                accept("ASC");
            } while (accept(","));
        }
        if (accept("LIMIT")) {
            s.limit = number();
        }
        // OFFSET is read only after LIMIT's place, so OFFSET 5 LIMIT 10 leaves LIMIT unread and
        // fails at the end of read.
        if (accept("OFFSET")) {
            s.offset = number();
        }
        return s;
    }

    private String joinType() throws SqlException {
        for (String k : JOINS) {
            if (accept(k)) {
                // OUTER is optional after any join word; INNER, LEFT, RIGHT, FULL and CROSS must
                // then be followed by JOIN.
                accept("OUTER");
                if (!k.equals("JOIN")) {
                    expect("JOIN");
                }
                // A bare JOIN is recorded as INNER; the others keep their keyword, so LEFT OUTER
                // JOIN gives LEFT.
                return k.equals("JOIN") ? "INNER" : k;
            }
        }
        return null;
    }

    private void where(TableStatement s) throws SqlException {
        if (accept("WHERE")) {
            s.children.add(s.where = criteria());
        }
    }

    private TableStatement insert() throws SqlException {
        TableStatement s = new TableStatement(type);
        // Skips INSERT or UPSERT, which parse the same way and differ only by type.
        pos++;
        expect("INTO");
        s.tableName = table();
        List<String> names = new ArrayList<String>();
        expect("(");
        do {
            names.add(name());
        } while (accept(","));
        expect(")");
        // In INSERT INTO t (a, b) SELECT ..., the SELECT becomes the source, and each named column
        // gets a NULL placeholder value.
        if (is("SELECT")) {
            s.source = select();
            names.forEach(n -> set(s, n, new Literal("NULL", TokenType.Null)));
            return s;
        }
        expect("VALUES");
        expect("(");
        // Values pair with names by position, and the counts must agree: a missing value fails on
        // expect(",") and an extra one on expect(")").
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) {
                expect(",");
            }
            set(s, names.get(i), value());
        }
        expect(")");
        return s;
    }

    /** UPDATE t SET a = v, ... [WHERE ...], or UPDATE t (a, ...) SELECT ... */
    private TableStatement update() throws SqlException {
        TableStatement s = new TableStatement(type);
        pos++;
        s.tableName = table();
        if (accept("SET")) {
            do {
                // A SET target may be qualified as t.a, but only the column part is kept.
                String n = ref().text;
                expect("=");
                set(s, n, value());
            } while (accept(","));
        } else {
            expect("(");
            // UPDATE t (a, b) SELECT ... lists the target columns with NULL placeholders and takes
            // their rows from the SELECT source.
            do {
                set(s, name(), new Literal("NULL", TokenType.Null));
            } while (accept(","));
            expect(")");
            s.source = select();
        }
        where(s);
        return s;
    }

    /** DELETE [FROM] t [WHERE ...] or DELETE FROM t SELECT ...; TRUNCATE [TABLE] t; DROP TABLE [IF EXISTS] t; CREATE TABLE t (name type, ...). */
    private TableStatement other() throws SqlException {
        TableStatement s = new TableStatement(type);
        pos++;
        // The word after the verb is FROM for DELETE and TABLE otherwise; only DELETE and TRUNCATE
        // may omit it, so DROP and CREATE need TABLE.
        if (!accept(type == QueryType.DELETE ? "FROM" : "TABLE") && type != QueryType.DELETE && type != QueryType.TRUNCATE) {
            throw near(peek());
        }
        if (type == QueryType.DROP && accept("IF")) {
            expect("EXISTS");
            s.ifExists = true;
        }
        s.tableName = table();
        if (type == QueryType.DELETE) {
            // DELETE FROM t SELECT ... keeps the SELECT as the source; a WHERE may follow either
            // form.
            s.source = is("SELECT") ? select() : null;
            where(s);
        } else if (type == QueryType.CREATE) {
            expect("(");
            do {
                String n = name();
                StringBuilder t = new StringBuilder();
                // Collects a column's type tokens up to a , or ) at depth 0, so VARCHAR(20) stays
                // one type, joined by spaces as VARCHAR ( 20 ).
                for (int depth = 0; depth > 0 || !is(",") && !is(")"); ) {
                    Literal k = next();
                    depth += k.text.equals("(") ? 1 : k.text.equals(")") ? -1 : 0;
                    t.append(t.length() > 0 ? " " : "").append(k.text);
                }
                set(s, n, new Literal(t.toString(), TokenType.Keyword));
            } while (accept(","));
            expect(")");
        }
        return s;
    }

    /** EXEC p [(] [name = value | @name = value | value], ... [)] */
    private ExecStatement exec() throws SqlException {
        ExecStatement s = new ExecStatement();
        pos++;
        s.tableName = table();
        boolean paren = accept("(");
        if (peek() != null && !is(")") && !is(";")) {
            do {
                String n = null;
                // An argument is named when the token after the current one is =; the name's
                // leading @ is dropped, so @id = 5 and id = 5 both name id. A positional argument
                // is stored with a null name.
                if (at(pos + 1, "=")) {
                    n = next().text.replaceFirst("^@", "");
                    pos++;
                }
                set(s, n, value());
            } while (accept(","));
        }
        // An opening parenthesis must be closed; without one, EXEC p 1, 2 lists its arguments
        // bare.
        if (paren) {
            expect(")");
        }
        return s;
    }

    private CacheStatement cache() throws SqlException {
        CacheStatement s = new CacheStatement();
        pos++;
        // Short-circuit evaluation sets only the flag of the word that matched, e.g. CACHE COMMIT
        // TRANSACTION t1 sets commitTransaction and transactionId t1.
        if ((s.beginTransaction = accept("BEGIN")) || (s.commitTransaction = accept("COMMIT")) || (s.rollbackTransaction = accept("ROLLBACK"))) {
            expect("TRANSACTION");
            s.transactionId = next().text;
            return s;
        }
        // The target table is read only when a non-reserved name follows CACHE, so CACHE SELECT
        // ... names no table here.
        if (aliasFollows()) {
            s.tableName = table();
        }
        if (accept("RENAME")) {
            expect("TO");
            s.renameTo = table();
        }
        // WITH options, SCHEMA ONLY and TRANSACTION id may come in any order and may repeat, until
        // another word appears.
        for (;;) {
            if (accept("WITH")) {
                do {
                    switch (next().text.toUpperCase()) {
                        case "TRUNCATE": s.truncate = true; break;
                        case "CLEARDATA": s.clearData = true; break;
                        case "ALLOWUPDATES": s.allowUpdates = true; break;
                        case "ALLOWDELETES": s.allowDeletes = true; break;
                        case "CONTINUEONERROR": s.continueOnError = true; break;
                        // An unknown WITH option is reported by naming the token just consumed.
                        default: throw near(tokens.get(pos - 1));
                    }
                } while (accept(","));
            } else if (accept("SCHEMA")) {
                expect("ONLY");
                s.schemaOnly = true;
            } else if (accept("TRANSACTION")) {
                s.transactionId = next().text;
            } else {
                break;
            }
        }
        s.source = is("SELECT") ? select() : is("EXEC") || is("EXECUTE") || is("CALL") ? exec() : null;
        // An empty name is filled from the source, so CACHE SELECT * FROM t caches t.
        if (s.tableName.isEmpty() && s.source != null) {
            s.tableName = s.source.tableName;
        }
        return s;
    }

    private static void set(TableStatement s, String name, Literal value) {
        // Builds a column assignment whose value is the given literal, with a Column literal of
        // the name placed first among its children.
        ColumnExpression c = new ColumnExpression(name, value, ColumnKind.Column);
        c.children.add(0, new Literal(name, TokenType.Column));
        s.columns.add(c);
        s.children.add(c);
    }

    private Criteria criteria() throws SqlException {
        // OR binds looser than AND, so a OR b AND c groups as a OR (b AND c); each chain folds to
        // the left.
        Criteria c = and();
        while (accept("OR")) {
            c = new CompoundCriteria(c, LogicalOperator.Or, and());
        }
        return c;
    }

    private Criteria and() throws SqlException {
        Criteria c = leaf();
        while (accept("AND")) {
            c = new CompoundCriteria(c, LogicalOperator.And, leaf());
        }
        return c;
    }

    private Criteria leaf() throws SqlException {
        if (accept("(")) {
            Criteria c = criteria();
            expect(")");
            return c;
        }
        LeafCriteria l = new LeafCriteria();
        ColumnExpression a = operand();
        // A function-call operand is kept as a Function literal of its name, with the call itself
        // stored in leftFunction.
        l.left = side(l, a);
        l.leftFunction = a instanceof FunctionCall ? (FunctionCall) a : null;
        // NOT works with IN and LIKE; NOT BETWEEN and NOT = fall through to the syntax error.
        boolean not = accept("NOT");
        if (accept("IS")) {
            l.operator = accept("NOT") ? "IS NOT" : "IS";
            expect("NULL");
            l.right = new Literal("NULL", TokenType.Null);
        } else if (accept("IN")) {
            l.operator = not ? "NOT IN" : "IN";
            l.values = new ArrayList<Literal>();
            expect("(");
            do {
                l.values.add(value());
            } while (accept(","));
            expect(")");
            l.children.addAll(l.values);
            // The first IN value also serves as right; every value is listed in values and in
            // children.
            l.right = l.values.get(0);
        } else if (!not && accept("BETWEEN")) {
            // a BETWEEN x AND y is (a >= x) AND (a <= y)
            LeafCriteria h = new LeafCriteria();
            h.left = l.left;
            h.leftFunction = l.leftFunction;
            l.operator = ">=";
            h.operator = "<=";
            l.children.add(l.right = value());
            expect("AND");
            h.children.add(h.right = value());
            return new CompoundCriteria(l, LogicalOperator.And, h);
        } else {
            if (accept("LIKE")) {
                l.operator = not ? "NOT LIKE" : "LIKE";
            } else if (!not && peek() != null && peek().type == TokenType.Operator && COMPARE.contains(peek().text)) {
                l.operator = next().text;
            } else {
                throw near(peek());
            }
            ColumnExpression b = operand();
            l.right = side(l, b);
            l.rightFunction = b instanceof FunctionCall ? (FunctionCall) b : null;
        }
        return l;
    }

    private static Literal side(LeafCriteria l, ColumnExpression e) {
        // The condition's children get the call node or the operand's literal, whichever side()
        // also returns.
        l.children.add(e instanceof FunctionCall ? e : e.value);
        return e instanceof FunctionCall ? new Literal(e.name, TokenType.Function) : e.value;
    }

    /** A column, a constant, a parameter, * or a function call. */
    private ColumnExpression operand() throws SqlException {
        Literal t = next();
        // An identifier followed by ( is a function call: f(DISTINCT x) sets distinct, and f() has
        // no arguments.
        if (t.type == TokenType.Identifier && accept("(")) {
            FunctionCall f = new FunctionCall(t.text);
            if (!accept(")")) {
                f.distinct = accept("DISTINCT");
                do {
                    f.add(operand());
                } while (accept(","));
                expect(")");
            }
            return f;
        }
        if (t.type == TokenType.Identifier && t.text.equalsIgnoreCase("NULL")) {
            t = new Literal("NULL", TokenType.Null);
        } else if (t.type == TokenType.Identifier && t.text.matches("(?i)TRUE|FALSE")) {
            t = new Literal(t.text.toUpperCase(), TokenType.Boolean);
        } else if (t.type == TokenType.Identifier || t.type == TokenType.Column) {
            // Steps back so that ref() rereads the token together with any .qualifier.
            pos--;
            Literal r = ref();
            ColumnExpression c = new ColumnExpression(r.text, r, ColumnKind.Column);
            c.table = r.table;
            return c;
        } else if (t.text.equals("*") && t.type == TokenType.Operator) {
            return new ColumnExpression("*", new Literal("*", TokenType.Keyword), ColumnKind.Column);
        } else if (t.text.equals("-") && peek() != null && peek().type == TokenType.Number) {
            // A minus directly before a number folds into a negative Number literal, e.g. -5.
            t = new Literal("-" + next().text, TokenType.Number);
        } else if (t.type == TokenType.Operator) {
            throw near(t);
        }
        // Strings, numbers, parameters, NULL and booleans become Constant expressions.
        return new ColumnExpression(t.text, t, ColumnKind.Constant);
    }

    /** A value: a string, number, NULL, parameter or column name. */
    private Literal value() throws SqlException {
        ColumnExpression e = operand();
        // An expression without a value literal, or *, whose literal is a Keyword, is rejected by
        // naming the last token read.
        if (e.value == null || e.value.type == TokenType.Keyword) {
            throw near(tokens.get(pos - 1));
        }
        return e.value;
    }

    /** A name with its qualifiers (t.c, [t].[c], t.*): a Column token (Keyword for *) whose table is the qualifier. */
    private Literal ref() throws SqlException {
        Literal r = new Literal(name(), TokenType.Column);
        while (accept(".")) {
            r.table = r.text;
            // Each dot shifts the current name into table, so a.b.c ends with table b and text c;
            // * is accepted only after a dot.
            r.text = accept("*") ? "*" : name();
            r.type = r.text.equals("*") ? TokenType.Keyword : r.type;
        }
        return r;
    }

    private String table() throws SqlException {
        return ref().text;
    }

    private String name() throws SqlException {
        Literal t = next();
        if (t.type != TokenType.Identifier && t.type != TokenType.Column) {
            throw near(t);
        }
        return t.text;
    }

    private int number() throws SqlException {
        boolean minus = accept("-");
        Literal t = next();
        if (t.type != TokenType.Number) {
            throw near(t);
        }
        // Integer.parseInt throws NumberFormatException for a Number such as 1.5 or 1e3, and parse
        // catches and keeps it like any other failure.
        return (minus ? -1 : 1) * Integer.parseInt(t.text);
    }

    /** Whether the next token can be an alias (or a CACHE table name): a name that is not a keyword. */
    private boolean aliasFollows() {
        Literal t = peek();
        return t != null && (t.type == TokenType.Column || t.type == TokenType.Identifier && !RESERVED.contains(t.text.toUpperCase()));
    }

    private Literal peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private Literal next() throws SqlException {
        if (pos >= tokens.size()) {
            throw near(null);
        }
        return tokens.get(pos++);
    }

    private boolean at(int i, String word) {
        Literal t = i < tokens.size() ? tokens.get(i) : null;
        // Only identifiers and operators match a word, so a quoted [FROM] or 'FROM' never counts
        // as the keyword.
        return t != null && (t.type == TokenType.Identifier || t.type == TokenType.Operator) && t.text.equalsIgnoreCase(word);
    }

    private boolean is(String word) {
        return at(pos, word);
    }

    private boolean accept(String word) {
        // Consumes the token only when it matches; ++pos > 0 is always true and just folds the
        // increment into the expression.
        return is(word) && ++pos > 0;
    }

    private void expect(String word) throws SqlException {
        if (!accept(word)) {
            throw near(peek());
        }
    }

    private SqlException near(Literal t) {
        // The message quotes the whole statement text; a null token means the input ended too
        // soon.
        return new SqlException("ParseException", (t == null ? "Unexpected end of statement: " : "Syntax error near [" + t.text + "]: ") + sql);
    }

    /** Splits the text into tokens; an error ends the list and is returned. */
    private SqlException lex() {
        int n = sql.length(), positional = 0;
        for (int i = 0, j; i < n; i = j) {
            char c = sql.charAt(i);
            j = i + 1;
            if (sql.startsWith("--", i)) {
                // A -- comment runs to the next newline, or to the end of the text when there is
                // none.
                j = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                // An unclosed comment makes indexOf give -1, so j becomes 1, which the j < 2 test
                // catches.
                j = sql.indexOf("*/", i) + 2;
                if (j < 2) {
                    return near(null);
                }
            } else if ("'\"[`".indexOf(c) >= 0) {
                // A quoted token ends at its closer, ] for [; a doubled closer stands for one, so
                // 'it''s' reads it's and [a]]b] reads a]b.
                char e = c == '[' ? ']' : c;
                StringBuilder b = new StringBuilder();
                for (int k; ; j = k + 2) {
                    k = sql.indexOf(e, j);
                    if (k < 0) {
                        return near(null);
                    }
                    b.append(sql, j, k);
                    if (k + 1 >= n || sql.charAt(k + 1) != e) {
                        j = k + 1;
                        break;
                    }
                    b.append(e);
                }
                // Single quotes make a String, while double quotes, brackets and backticks make a
                // Column, so "x" is a name, not a string.
                tokens.add(new Literal(b.toString(), c == '\'' ? TokenType.String : TokenType.Column));
            } else if (Character.isLetterOrDigit(c) || "_#$@".indexOf(c) >= 0) {
                boolean range = c == '#', digit = Character.isDigit(c);
                // Word characters continue the token. A ':' is allowed once a # has been seen, and
                // a '.' only in tokens that start with a digit, e.g. t#CACHE, a#b:c, 3.14.
                for (char d; j < n && (Character.isLetterOrDigit(d = sql.charAt(j)) || "_#$".indexOf(d) >= 0 || d == ':' && range || d == '.' && digit); j++) {
                    range |= d == '#';
                }
                String w = sql.substring(i, j);
                // @name is a Parameter; every other word, keywords included, is an Identifier.
                TokenType t = c == '@' ? TokenType.Parameter : TokenType.Identifier;
                // A word starting with a digit is a Number only if it is digits and dots with an
                // optional exponent, so 2abc stays an Identifier.
                if (digit && w.matches("[0-9.]+([eE][0-9]+)?")) {
                    t = TokenType.Number;
                }
                token(w, t);
            } else if (c == '?') {
                // Each ? takes the next positional name, counted from 1 across the statement, so
                // the second ? is @p2.
                token("@p" + ++positional, TokenType.Parameter);
            } else if (!Character.isWhitespace(c)) {
                // Two-character operators are tried first, so <= is not split into < and =; || is
                // lexed as one token too.
                if (List.of("<=", ">=", "<>", "!=", "||").contains(sql.substring(i, Math.min(i + 2, n)))) {
                    j++;
                } else if ("=<>(),*+-/%;.".indexOf(c) < 0) {
                    // Any other symbol ends lexing; the error is returned, not thrown, so read can
                    // still set the type first.
                    return near(new Literal(String.valueOf(c), TokenType.Operator));
                }
                tokens.add(new Literal(sql.substring(i, j), TokenType.Operator));
            }
        }
        return null;
    }

    private void token(String text, TokenType type) {
        // A repeated parameter appears once in parameterNames, in order of first use, while the
        // token list keeps every occurrence.
        if (type == TokenType.Parameter && !parameterNames.contains(text)) {
            parameterNames.add(text);
        }
        tokens.add(new Literal(text, type));
    }
}
