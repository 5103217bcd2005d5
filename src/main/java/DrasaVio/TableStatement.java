/*
 * A mutable parse tree for one table statement, whose public fields parsers and writers set
 * directly. SqlWriters.FORMAT produces the text. toTableStatement makes an independent copy by
 * writing the statement out and parsing it back.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement on one table (INSERT, UPDATE, UPSERT, DELETE, TRUNCATE, CREATE, DROP; SELECT, CACHE
 * and EXEC extend it). INSERT, UPDATE and UPSERT columns carry their name and value; a statement
 * fed by a SELECT keeps it as source.
 */
public class TableStatement extends SqlNode {
    public SqlCommand.QueryType type;
    public String tableName = "";
    public String alias;
    public List<ColumnExpression> columns = new ArrayList<ColumnExpression>();
    public Criteria where;
    public List<JoinClause> joins = new ArrayList<JoinClause>();
    public TableStatement source;
    /** DROP TABLE IF EXISTS. */
    public boolean ifExists;

    public TableStatement(SqlCommand.QueryType type) {
        this.type = type;
    }

    /** The column values that are parameters. */
    public List<Literal> getValues() {
        List<Literal> values = new ArrayList<Literal>();
        for (ColumnExpression c : columns) {
            // Columns with no value, or with a constant value, are skipped and column order is
            // kept. For example, INSERT (a, b, c) VALUES (@x, 1, @y) gives @x and @y.
            if (c.value != null && c.value.isParameter()) {
                values.add(c.value);
            }
        }
        return values;
    }

    public TableStatement getSource() {
        return source;
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnExpression c : columns) {
            names.add(c.name);
        }
        return names;
    }

    public String getSql() {
        return toSqlString();
    }

    public String toSqlString() {
        return SqlWriters.FORMAT.write(this, false);
    }

    /** A copy of this statement that the caller may change. */
    public TableStatement toTableStatement() {
        // The copy round-trips through text, so it holds only what the writer emits, and any parse
        // error surfaces here.
        return SqlCommand.parse(toSqlString()).statement;
    }
}
