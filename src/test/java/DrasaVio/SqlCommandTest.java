/*
 * Tests SqlCommand parsing and the helpers built on it. p parses a statement, asserts there is no
 * parse error, and checks that toSql() parses back to the same text, so every statement passed
 * through p also tests the writer. The tests read the parse tree, the typed parts that other
 * commands are sorted into, errors kept on the command rather than thrown, SqlColumnUtil value
 * conversion, SQLite output run on an in-memory database, and properties QueryPropertyProvider
 * derives from a query.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlCommandTest {
    /** Parses; toSql() must parse back to the same. */
    static SqlCommand p(String sql) {
        SqlCommand c = SqlCommand.parse(sql);
        assertNull(c.getParseError(), sql);
        SqlCommand again = SqlCommand.parse(c.toSql());
        assertNull(again.getParseError(), c.toSql());
        assertEquals(c.toSql(), again.toSql());
        return c;
    }

    @Test
    void selectParts() {
        // The where clause shows AND binding tighter than OR: a = 'it''s' OR (b > -2 AND c IN (1,
        // ?)).
        SqlCommand c = p("select o.Name, COUNT(*) AS n FROM [Sheet 1] o LEFT JOIN Other x ON o.Id = x.Ref "
            + "WHERE a = 'it''s' OR b > -2 AND c IN (1, ?) GROUP BY o.Name ORDER BY n DESC LIMIT 5 OFFSET 2");
        SelectStatement s = c.getSelect();
        assertEquals("Sheet 1", s.tableName);
        assertEquals("o", s.columns.get(0).table);
        assertEquals("COUNT", ((FunctionCall) s.columns.get(1)).name);
        assertEquals("n", s.columns.get(1).alias);
        assertEquals("LEFT", s.joins.get(0).type);
        CompoundCriteria or = (CompoundCriteria) s.where;
        assertEquals(LogicalOperator.Or, or.operator);
        // The doubled quote in 'it''s' becomes one quote.
        assertEquals("it's", ((LeafCriteria) or.left).right.text);
        assertEquals(LogicalOperator.And, ((CompoundCriteria) or.right).operator);
        // Only Name is kept as the text of o.Name.
        assertEquals("Name", s.groupBy.get(0).text);
        assertEquals(SortDirection.Desc, s.orderBy.get(0).direction);
        assertEquals(5, s.limit);
        assertEquals(2, s.offset);
        // The lone ? is given the generated name @p1.
        assertEquals(List.of("@p1"), c.getParameterNames());
        // The #A1:C10 range stays part of the table name.
        assertEquals("Sheet1#A1:C10", p("SELECT * FROM Sheet1#A1:C10 WHERE Id = 3").getSelect().tableName);
        // A leading block comment does not hide the SELECT.
        assertTrue(SqlCommand.isQuery("/* x */ SELECT 1 FROM t"));
        assertFalse(SqlCommand.isQuery("DROP TABLE t"));
    }

    @Test
    void modifyStatements() {
        TableStatement i = p("INSERT INTO Sheet1 (Name, Age) VALUES ('Bob', @age)").getInsert();
        assertEquals(List.of("Name", "Age"), i.getColumnNames());
        // The single VALUES row gives one entry.
        assertEquals(1, i.getValues().size());
        assertEquals("t#TEMP", p("UPSERT INTO t (a) SELECT a FROM t#TEMP").getUpsert().getSource().tableName);
        TableStatement u = p("UPDATE t SET a = NULL, b = 2 WHERE Id = '5'").getUpdate();
        assertEquals(Literal.NULL, u.columns.get(0).value);
        assertEquals("Id", ((LeafCriteria) u.where).left.text);
        // An UPDATE with a column list and a SELECT carries a source query instead of SET values.
        assertNotNull(p("UPDATE t (a) SELECT a FROM t#TEMP").getUpdate().getSource());
        assertNotNull(p("DELETE FROM t WHERE a IS NOT NULL AND b NOT LIKE 'x%'").getDelete());
        ExecStatement e = p("EXEC AddWorksheet Name = 'S2', @Spreadsheet = ?").getUserCommand();
        assertEquals("AddWorksheet", e.tableName);
        // The @ is removed from the argument name.
        assertEquals("Spreadsheet", e.columns.get(1).name);
        // TRUNCATE is turned into a SELECT of every row in the table.
        assertEquals("SELECT * FROM [t]", p("TRUNCATE TABLE t").getTruncateStatement().sql);
        assertNotNull(p("DROP TABLE t#Temp").getDrop());
        assertNotNull(p("CREATE TABLE #TEMP (a VARCHAR(20), b INT)").getCreate());
        // a copy that the caller changes leaves the original as it was
        TableStatement copy = i.toTableStatement();
        copy.tableName = "Other";
        assertEquals("Sheet1", i.tableName);
        // fromStatement wraps a TableStatement back into a command.
        assertEquals("Other", SqlCommand.fromStatement(copy).getInsert().tableName);
    }

    @Test
    void cacheAndOtherCommands() {
        CacheStatement c = p("CACHE [t] WITH TRUNCATE SELECT * FROM [s] WHERE (\"a\" = 'x')").getCacheStatement();
        assertTrue(c.truncate);
        assertEquals("t", c.tableName);
        assertEquals("s", c.source.tableName);
        // When no target is named, the table comes from the source query.
        c = p("CACHE SCHEMA ONLY SELECT * FROM [t]").getCacheStatement();
        assertTrue(c.schemaOnly);
        assertEquals("t", c.tableName);
        // Several WITH options can share one list, TRANSACTION names the id, and the source can be
        // an EXEC.
        c = p("CACHE t2 WITH CLEARDATA, ALLOWUPDATES, ALLOWDELETES, CONTINUEONERROR TRANSACTION x EXEC p a = 1").getCacheStatement();
        assertTrue(c.clearData && c.allowUpdates && c.allowDeletes && c.continueOnError);
        assertEquals("x", c.transactionId);
        assertTrue(c.source instanceof ExecStatement);
        assertTrue(p("CACHE COMMIT TRANSACTION x").getCacheStatement().commitTransaction);
        assertEquals("b", p("CACHE a RENAME TO b").getCacheStatement().renameTo);
        assertTrue(p("RESET").getResetStatement().resetAll);
        assertEquals(20, p("RESET LIMIT 20").getResetStatement().limit);
        assertEquals("Sheet1", p("SHOW COLUMNS FROM Sheet1").getShowStatement().tableName);
        // Input that holds only comments parses to a no-op.
        assertNotNull(p(" -- only a comment\n/* and another */").getNoOperation());
        // Text whose first non-blank character is '<' is an updategram, kept without the leading
        // space.
        assertEquals("<sync/>", p(" <sync/>").getUpdategram().getText());
        // A system table becomes a system query, with the name quoted in backticks.
        assertEquals("SELECT * FROM `asys_tables`", p("SELECT * FROM asys_tables").getSystemQuery().sql);
        SqlCommand.Part raw = p("SELECT a FROM Sheet1#CACHE c JOIN b#cache d ON c.a = d.a").getRawQuery();
        assertEquals("Sheet1", raw.tableName);
        // The #CACHE suffixes are stripped, names are double-quoted, the plain JOIN is written as
        // INNER, and the ON condition gets parentheses.
        assertEquals("SELECT \"a\" FROM \"Sheet1\" AS \"c\" INNER JOIN \"b\" AS \"d\" ON (\"c\".\"a\" = \"d\".\"a\")", raw.sql);
        // The derived table is flattened to its inner SELECT, and the alias x is dropped.
        assertEquals("SELECT [a] FROM [t]", p("SELECT * FROM (SELECT a FROM t) x").getWrapper().sql);
    }

    @Test
    void parseErrorsAreKept() {
        // The unclosed quote produces a parse error, which is stored on the command instead of
        // being thrown.
        SqlCommand c = SqlCommand.parse("SELECT * FROM t WHERE a = 'open");
        assertNotNull(c.getParseError());
        assertNull(c.getSelect());
        // The type still comes from the first word even when the rest fails; an unknown CACHE
        // option still types as CACHE, while MERGE is UNKNOWN.
        assertEquals(SqlCommand.QueryType.SELECT, c.getQueryType());
        assertEquals(SqlCommand.QueryType.CACHE, SqlCommand.parse("CACHE t WITH NOSUCH SELECT * FROM t").getQueryType());
        c = SqlCommand.parse("MERGE INTO t");
        assertEquals(SqlCommand.QueryType.UNKNOWN, c.getQueryType());
        assertNotNull(c.getParseError());
    }

    @Test
    void evaluatesValuesAndNames() throws Exception {
        Record col = new Record();
        col.set("ColumnName", "Age");
        col.set("DataType", "int");
        List<Record> cols = List.of(col);
        ColumnExpression age = new ColumnExpression("Age", null, ColumnKind.Column);
        List<Parameter> params = List.of(new Parameter("age", "41"));
        // Parameters match without their @ and regardless of case, so @Age finds "age", and the
        // text "41" becomes 41 through the column's int DataType.
        assertEquals(41, SqlColumnUtil.evaluateValue(new EvalContext(age, new Literal("@Age", TokenType.Parameter)), params, cols));
        assertEquals(7, SqlColumnUtil.evaluateValue(new EvalContext(age, new Literal("'7'", TokenType.String)), params, cols));
        EvalContext other = new EvalContext(new ColumnExpression("Other", null, ColumnKind.Column), Literal.NULL);
        // A column missing from the column list is refused.
        assertThrows(SqlException.class, () -> SqlColumnUtil.evaluateValue(other, params, cols));
        assertThrows(SqlException.class, () -> ExpressionUtil.convertValue("x", "int", null));
        SqlNode n = p("SELECT Name, name FROM t WHERE Age > 3 AND Name = 'a' ORDER BY City").statement;
        // Worked example: each name is collected once, ignoring case, in order of first appearance
        // across SELECT, WHERE and ORDER BY.
        assertArrayEquals(new String[] { "Name", "Age", "City" }, SqlColumnUtil.extractColumnNames(n));
    }

    @Test
    void sqliteOutputRuns() throws Exception {
        SqlCommand c = p("SELECT o.Item, c.[Full Name] AS who FROM Orders o INNER JOIN [Cust] c ON o.Cust = c.Id "
            + "WHERE o.Qty >= 2 AND c.[Full Name] LIKE 'A%' ORDER BY o.Item DESC");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            for (String s : new String[] { "CREATE TABLE Orders (Item, Cust, Qty)", "CREATE TABLE Cust (Id, \"Full Name\")",
                "INSERT INTO Orders VALUES ('pen', 1, 3), ('ink', 1, 5), ('cap', 2, 9), ('nib', 1, 1)", "INSERT INTO Cust VALUES (1, 'Ann'), (2, 'Bob')" }) {
                db.createStatement().executeUpdate(s);
            }
            // Trace: Qty ≥ 2 with a name starting A leaves pen (3) and ink (5), since cap belongs
            // to Bob and nib has Qty 1; DESC puts pen first.
            ResultSet rs = db.createStatement().executeQuery(SqlWriters.sqlite.write(c, true));
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                sb.append(rs.getString("Item")).append(rs.getString("who")).append(' ');
            }
            assertEquals("penAnn inkAnn ", sb.toString());
        }
    }

    @Test
    void queryPropertiesOfJoinsAndNestedFunctions() throws Exception {
        ConnectionContext ctx = new ConnectionContext("t");
        QueryPropertyProvider provider = new QueryPropertyProvider();
        // JoinTable lists only the joined tables, in order, without the FROM table.
        assertEquals("B,C", provider.getProperty("JoinTable", new QueryState(0, p("SELECT * FROM A JOIN B ON A.x = B.x JOIN C ON A.y = C.y"), List.of(), ctx)));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite::memory:")) {
            // The SqlDialect built from a SQLite connection is used to write SelectColumns, where
            // nested calls come out without spaces.
            ctx.dialect = new SqlDialect(db);
            assertEquals("UPPER(LOWER(Name)),SUBSTR(LOWER(Name),a)", provider.getProperty("SelectColumns",
                new QueryState(0, p("SELECT UPPER(LOWER(Name)), SUBSTR(LOWER(Name), a) FROM t"), List.of(), ctx)));
        }
    }
}
