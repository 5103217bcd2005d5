/*
 * Turns a parsed SqlCommand back into SQL text, with one switch branch per statement type. Each
 * branch appends keywords to a StringBuilder and hands expressions and criteria to their own
 * render and appendTo methods, using this writer's ExpressionContext. Nested source statements are
 * written by recursive calls, always without forced aliases. The four shared instances differ only
 * in the quote pair given to that context.
 */
package DrasaVio;

import java.util.List;
import java.util.function.Function;

/**
 * Writes parsed statements back as SQL text for a database: names between its quotes, LIMIT and
 * OFFSET at the end, parameters as @name. sqlite quotes with ", FORMAT with [], DEFAULT writes
 * plain names (bracketed when they need it); BACKTICK quotes with `, for MariaDB and for SQLite
 * where a misspelt name must be an error (SQLite reads an unknown "name" as a string).
 */
public class SqlWriters {
    /**
     * Each instance builds one ExpressionContext when it is constructed and reuses it for every
     * write.
     */
    public static final SqlWriters sqlite = new SqlWriters("\"", "\""), DEFAULT = new SqlWriters("", ""), FORMAT = new SqlWriters("[", "]"),
        BACKTICK = new SqlWriters("`", "`");
    private final ExpressionContext options;

    public SqlWriters(String open, String close) {
        options = new ExpressionContext(open, close);
    }

    public ExpressionContext getOptions() {
        return options;
    }

    /**
     * Gives a separate context with the same quote pair, leaving the shared options instance
     * untouched.
     */
    public ExpressionContext newContext() {
        return new ExpressionContext(options.open, options.close);
    }

    public String format(SqlCommand command) {
        return write(command, false);
    }

    /** The statement as SQL; with aliased set every result column gets an alias (its own name when it has none). */
    public String write(SqlCommand command, boolean aliased) {
        // A command with no parsed statement comes back as its own SQL text, so aliased has no
        // effect on it.
        return command.statement == null ? command.getSql() : write(command.statement, aliased);
    }

    public String write(TableStatement s, boolean aliased) {
        StringBuilder b = new StringBuilder();
        ExpressionContext x = options;
        String t = x.quote(s.tableName);
        switch (s.type) {
            case SELECT:
                SelectStatement q = (SelectStatement) s;
                b.append(q.distinct ? "SELECT DISTINCT " : "SELECT ");
                // A column gets AS when its alias differs from its name, or when aliased is set
                // and the column is not *. For example, name n with alias n gets AS only when
                // aliased is set. Name and alias must both be non-null.
                list(b, q.columns, c -> (c instanceof FunctionCall ? ((FunctionCall) c).render(x) : c.value.render(x))
                    + ((aliased && !c.name.equals("*")) || !c.alias.equals(c.name) ? " AS " + x.quote(c.alias) : ""));
                // A source statement is written in parentheses in place of the table name.
                b.append(" FROM ").append(q.source != null ? "(" + write(q.source, false) + ")" : t).append(q.alias == null ? "" : " AS " + x.quote(q.alias));
                for (JoinClause j : q.joins) {
                    // The join type is written in its string form before JOIN, and ON follows only
                    // when a condition exists.
                    b.append(' ').append(j.type).append(" JOIN ").append(x.quote(j.tableName)).append(j.alias == null ? "" : " AS " + x.quote(j.alias));
                    if (j.on != null) {
                        b.append(" ON ");
                        j.on.appendTo(b, x);
                    }
                }
                where(b, " WHERE ", q.where);
                if (!q.groupBy.isEmpty()) {
                    b.append(" GROUP BY ");
                    list(b, q.groupBy, l -> l.render(x));
                }
                where(b, " HAVING ", q.having);
                if (!q.orderBy.isEmpty()) {
                    b.append(" ORDER BY ");
                    list(b, q.orderBy, o -> o.column.render(x) + (o.direction == SortDirection.Asc ? " ASC" : " DESC"));
                }
                // OFFSET is always preceded by LIMIT: limit -1 with offset 10 gives LIMIT -1
                // OFFSET 10.
                if (q.limit >= 0 || q.offset >= 0) {
                    b.append(" LIMIT ").append(q.limit);
                }
                if (q.offset >= 0) {
                    b.append(" OFFSET ").append(q.offset);
                }
                break;
            case INSERT: case UPSERT:
                // The type's string form is the keyword, and with a source that statement replaces
                // the VALUES list, as in INSERT INTO t (a, b) SELECT ...
                b.append(s.type).append(" INTO ").append(t).append(" (");
                list(b, s.columns, c -> x.quote(c.name));
                if (s.source == null) {
                    b.append(") VALUES (");
                    list(b, s.columns, c -> c.value.render(x));
                }
                b.append(s.source == null ? ")" : ") " + write(s.source, false));
                break;
            case UPDATE:
                b.append("UPDATE ").append(t);
                // With a source, the column list and the source statement take the place of SET.
                if (s.source != null) {
                    b.append(" (");
                    list(b, s.columns, c -> x.quote(c.name));
                    b.append(") ").append(write(s.source, false));
                } else {
                    b.append(" SET ");
                    list(b, s.columns, c -> x.quote(c.name) + " = " + c.value.render(x));
                }
                where(b, " WHERE ", s.where);
                break;
            case DELETE:
                b.append("DELETE FROM ").append(t).append(s.source == null ? "" : " " + write(s.source, false));
                where(b, " WHERE ", s.where);
                break;
            case EXEC:
                // Arguments with a null name are positional and written as the value alone; named
                // ones are written as name = value.
                b.append("EXEC ").append(t).append(s.columns.isEmpty() ? "" : " ");
                list(b, s.columns, c -> (c.name == null ? "" : x.quote(c.name) + " = ") + c.value.render(x));
                break;
            case CACHE:
                CacheStatement c = (CacheStatement) s;
                b.append("CACHE");
                // Transaction commands stop here, so table, options and source are never written
                // with them.
                if (c.isTransactionCommand()) {
                    b.append(c.beginTransaction ? " BEGIN" : c.commitTransaction ? " COMMIT" : " ROLLBACK").append(" TRANSACTION ").append(x.quote(c.transactionId));
                    break;
                }
                b.append(c.tableName.isEmpty() ? "" : " " + t).append(c.renameTo == null ? "" : " RENAME TO " + x.quote(c.renameTo));
                // Each set flag adds a leading comma and space that substring(2) strips, so
                // truncate plus allowUpdates gives WITH TRUNCATE, ALLOWUPDATES.
                String w = (c.truncate ? ", TRUNCATE" : "") + (c.clearData ? ", CLEARDATA" : "") + (c.allowUpdates ? ", ALLOWUPDATES" : "")
                    + (c.allowDeletes ? ", ALLOWDELETES" : "") + (c.continueOnError ? ", CONTINUEONERROR" : "");
                b.append(w.isEmpty() ? "" : " WITH " + w.substring(2)).append(c.schemaOnly ? " SCHEMA ONLY" : "");
                b.append(c.transactionId == null ? "" : " TRANSACTION " + x.quote(c.transactionId)).append(c.source == null ? "" : " " + write(c.source, false));
                break;
            case TRUNCATE:
                b.append("TRUNCATE TABLE ").append(t);
                break;
            case CREATE:
                b.append("CREATE TABLE ").append(t).append(" (");
                // The value's text is written raw as the column type, without quoting.
                list(b, s.columns, d -> x.quote(d.name) + " " + d.value.text);
                b.append(')');
                break;
            // Any type without its own case ends up here and is written as DROP TABLE.
            default:
                b.append(s.ifExists ? "DROP TABLE IF EXISTS " : "DROP TABLE ").append(t);
        }
        return b.toString();
    }

    /**
     * Appends the keyword and the criteria only when the criteria is non-null, rendering them with
     * the shared options.
     */
    private void where(StringBuilder b, String keyword, Criteria c) {
        if (c != null) {
            b.append(keyword);
            c.appendTo(b, options);
        }
    }

    /**
     * Joins the mapped items with commas; an empty list appends nothing.
     */
    private static <T> void list(StringBuilder b, List<T> items, Function<T, String> f) {
        for (int i = 0; i < items.size(); i++) {
            b.append(i > 0 ? ", " : "").append(f.apply(items.get(i)));
        }
    }
}
