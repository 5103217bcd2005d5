/*
 * Fills the feed request record p, one value per requested name, from the SELECT and parameters
 * held in the engine's query state. The WHERE becomes a structured query string built recursively.
 * LIMIT and OFFSET become numbers as text, and the first ORDER BY column becomes a column name
 * with a descending flag.
 */
package DrasaVio;

import java.util.List;

/**
 * Maps the SELECT of the current statement onto the list feed's query attributes: GSheetCriteria
 * (the WHERE as a structured query), MaxResults (LIMIT), Start (OFFSET + 1) and OrderBy (with
 * Reverse for a descending order).
 */
public class CriteriaMapper {
    /**
     * <> is rewritten to != before this check.
     */
    private static final List<String> OPERATORS = List.of("=", "!=", "<", ">", "<=", ">=");

    public static void mapCriteria(ScriptEngine engine, Record p, String[] names) throws SqlException {
        QueryState state = engine.getQueryState();
        SelectStatement s = state.command.getSelect();
        for (String name : names) {
            switch (name.toLowerCase()) {
                case "gsheetcriteria":
                    // sys_data's Table is the script's input, not a column
                    Criteria w = s.tableName.equalsIgnoreCase("sys_data") ? ConnectionContext.withoutInputs(s.where, List.of("Table")) : s.where;
                    // No WHERE sets GSheetCriteria to null.
                    p.set(name, w == null ? null : query(w, state.parameters, engine.getContext().isLocalProcessingEnabled()));
                    break;
                case "maxresults":
                    // A negative limit or offset means none was given, so the attribute is null;
                    // OFFSET 10 gives Start 11.
                    p.set(name, s.limit < 0 ? null : String.valueOf(s.limit));
                    break;
                case "start":
                    p.set(name, s.offset < 0 ? null : String.valueOf(s.offset + 1));
                    break;
                case "orderby":
                    // the list feed sorts on one column only
                    if (!s.orderBy.isEmpty() && !s.orderBy.get(0).name.equalsIgnoreCase("Id")) {
                        p.set(name, "column:" + gsxName(s.orderBy.get(0).name));
                        p.set("Reverse", s.orderBy.get(0).direction == SortDirection.Desc ? "true" : null);
                    }
            }
        }
    }

    /** The gsx name of a column: its name lowercased, without spaces. */
    static String gsxName(String column) {
        return column.replace(" ", "").toLowerCase();
    }

    /**
     * The criteria as a structured query; null when nothing is left once Id and ShowFormula are
     * skipped. With local processing (the rows are filtered again locally) a condition the feed
     * can't take is left out, and the query selects at least the rows the WHERE does.
     */
    static String query(Criteria c, List<Parameter> parameters, boolean local) throws SqlException {
        if (c instanceof CompoundCriteria) {
            CompoundCriteria cc = (CompoundCriteria) c;
            String l = query(cc.left, parameters, local), r = query(cc.right, parameters, local);
            boolean and = cc.operator == LogicalOperator.And;
            // And keeps whichever side survived; an or with a dropped side is dropped whole, since
            // sending one side alone would select fewer rows than the WHERE.
            return l == null ? (and ? r : null) : r == null ? (and ? l : null) : "(" + l + (and ? " and " : " or ") + r + ")";
        }
        LeafCriteria leaf = (LeafCriteria) c;
        if (leaf.left.text.equalsIgnoreCase("Id") || leaf.left.text.equalsIgnoreCase("ShowFormula")) {
            return null;
        }
        String op = leaf.operator.equals("<>") ? "!=" : leaf.operator;
        // Rejected: operators such as LIKE, a function on either side, or a comparison with
        // another column instead of a value or parameter.
        if (!OPERATORS.contains(op) || leaf.leftFunction != null || leaf.rightFunction != null || leaf.right.isReference() && !leaf.right.isParameter()) {
            if (local) {
                return null;
            }
            throw Errors.create("Google Exception", "The WHERE clause cannot be sent to the worksheet: {0}", new Object[] { leaf.left.text + " " + leaf.operator });
        }
        Parameter p = leaf.right.isParameter() ? ExpressionUtil.findParameter(parameters, leaf.right.text) : null;
        if (leaf.right.isParameter() && p == null) {
            throw Errors.create("ExecutionException", "No value was given for the parameter {0}.", new Object[] { leaf.right.text });
        }
        Object v = p != null ? p.value : leaf.right.text;
        boolean number = v instanceof Number || leaf.right.type == TokenType.Number;
        // Unit Price <> @p1 with @p1 = 5 gives unitprice != 5; a non-number value is wrapped in
        // double quotes.
        return gsxName(leaf.left.text) + " " + op + " " + (number ? v : "\"" + v + "\"");
    }
}
