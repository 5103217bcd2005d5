/*
 * Builds a Record for a named part of the running statement from the shared QueryState. getPart is
 * the entry point: _query collects every QueryPropertyProvider property, _where walks the WHERE
 * tree, and any other name reads the statement's column values. Each value comes from value(),
 * which looks up parameters in the state's parameter list.
 */
package DrasaVio;

/**
 * The parts of the running statement that operations read: `_query` (every QueryPropertyProvider
 * property), `_update` (column -> value of INSERT VALUES, UPDATE SET and EXEC arguments) and
 * `_where` (column -> value of the `=` criteria joined by AND). Values are evaluated with the
 * statement's parameters.
 */
public class LanguageService {
    private final QueryState state;

    public LanguageService(QueryState state) {
        this.state = state;
    }

    public Record getPart(String name) throws SqlException {
        Record part = new Record();
        if (name.equals("_query")) {
            QueryPropertyProvider provider = new QueryPropertyProvider();
            // a statement that wraps a sub-query is replaced by it on the provider's first call
            provider.getProperty(QueryPropertyProvider.QUERY, state);
            TableStatement s = state.command.statement;
            // Runs after the provider's first call, so the columns read belong to the statement
            // that call may have swapped in; they are loaded once and kept in the state.
            if (state.columnInfos == null && s != null) {
                state.columnInfos = state.session.getColumns(s.tableName);
            }
            for (String n : provider.getPropertyNames()) {
                part.set(n, provider.getProperty(n, state));
            }
        } else if (state.command.statement != null) {
            if (name.equals("_where")) {
                where(state.command.statement.where, part);
            } else if (state.command.getSelect() == null) {
                for (ColumnExpression c : state.command.statement.columns) {
                    part.set(c.name, value(c));
                }
            }
        }
        return part;
    }

    private void where(Criteria c, Record part) throws SqlException {
        // Only = comparisons reached through AND are collected, since each fixes one value; an OR
        // subtree or any other operator adds nothing. For a = 1 AND (b = 2 OR c = 3) only a is
        // set.
        if (c instanceof CompoundCriteria && ((CompoundCriteria) c).operator == LogicalOperator.And) {
            where(((CompoundCriteria) c).left, part);
            where(((CompoundCriteria) c).right, part);
        } else if (c instanceof LeafCriteria && "=".equals(((LeafCriteria) c).operator)) {
            LeafCriteria leaf = (LeafCriteria) c;
            part.set(leaf.left.text, value(new ColumnExpression(leaf.left.text, leaf.right, ColumnKind.Column)));
        }
    }

    private String value(ColumnExpression c) throws SqlException {
        // the parser has unquoted the literal already: quotes left in a value are part of it
        Parameter p = c.value.isParameter() ? ExpressionUtil.findParameter(state.parameters, c.value.text) : null;
        // A NULL literal or a parameter bound to null gives an empty string, and a bound parameter
        // gives its value's text. A parameter name that is not in the list falls back to the
        // literal's own text.
        return c.value.type == TokenType.Null || p != null && p.value == null ? "" : p != null ? p.value.toString() : c.value.text;
    }
}
