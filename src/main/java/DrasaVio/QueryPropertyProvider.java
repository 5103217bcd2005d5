/*
 * Turns the parsed SQL command held in a QueryState into string fragments that are looked up by
 * property name, such as table names, criteria, ordering, grouping, column lists and parameter
 * lists. getProperty hands every lookup to resolveProperty, which tests the name against each
 * constant in turn and returns at the first match. Criteria text is built by recursive helpers
 * that walk the compound and leaf criteria tree, and select columns are built by helpers that walk
 * function-call arguments. Each lookup builds a new string, but a wrapped command is replaced in
 * the context itself, so later lookups see the reparsed command.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves query properties for a QueryState as strings, mostly read from the parsed command.
 * Names match case-insensitively. Unknown names and any exception thrown while resolving yield "".
 */
public class QueryPropertyProvider extends PropertyProvider {
    public static final String TABLE = "Table";
    public static final String JOIN_TABLE = "JoinTable";
    public static final String TEMP_SELECT_TABLE = "TempSelectTable";
    public static final String QUERY = "Query";
    public static final String INSERT_SELECT = "InsertSelect";
    public static final String UPSERT_SELECT = "UpsertSelect";
    public static final String UPDATE_SELECT = "UpdateSelect";
    public static final String DELETE_SELECT = "DeleteSelect";
    public static final String ALIASED_QUERY = "AliasedQuery";
    public static final String MS_QUERY = "MSQuery";
    public static final String CRITERIA = "Criteria";
    public static final String CRITERIA_Q = "Criteriaq";
    public static final String CRITERIA_TEMP_DB = "CriteriaTempDB";
    public static final String ORDER_BY = "OrderBy";
    public static final String ORDER_BY_Q = "OrderByq";
    public static final String GROUP_BY = "GroupBy";
    public static final String GROUP_BY_Q = "GroupByq";
    public static final String LIMIT = "Limit";
    public static final String OFFSET = "Offset";
    public static final String SELECT_COLUMNS = "SelectColumns";
    public static final String PARAMETER_NAMES = "ParameterNames";
    public static final String PARAMETER_VALUES = "ParameterValues";
    public static final String PARAMETER_DATA_TYPES = "ParameterDataTypes";
    public static final String IS_JOIN = "IsJoin";
    public static final String IS_SCHEMA_ONLY = "IsSchemaOnly";
    public static final String NULL_UPDATES = "NullUpdates";
    public static final String BULK_OPERATION_COLUMNS = "BulkOperationColumns";
    public static final String TEMP_TABLE_COLUMNS = "TempTableColumns";

    @Override
    public List<String> getPropertyNames() {
        // Builds a new list on each call, so callers may change it freely. The order follows the
        // add calls and is not the order of the constant declarations.
        List<String> names = new ArrayList<String>();

        names.add(TABLE);
        names.add(TEMP_SELECT_TABLE);
        names.add(QUERY);
        names.add(INSERT_SELECT);
        names.add(UPSERT_SELECT);
        names.add(UPDATE_SELECT);
        names.add(DELETE_SELECT);
        names.add(ALIASED_QUERY);
        names.add(CRITERIA);
        names.add(CRITERIA_Q);
        names.add(CRITERIA_TEMP_DB);
        names.add(ORDER_BY);
        names.add(ORDER_BY_Q);
        names.add(GROUP_BY);
        names.add(GROUP_BY_Q);
        names.add(LIMIT);
        names.add(OFFSET);
        names.add(SELECT_COLUMNS);
        names.add(PARAMETER_NAMES);
        names.add(PARAMETER_VALUES);
        names.add(PARAMETER_DATA_TYPES);
        names.add(IS_JOIN);
        names.add(IS_SCHEMA_ONLY);
        names.add(NULL_UPDATES);
        names.add(BULK_OPERATION_COLUMNS);
        names.add(TEMP_TABLE_COLUMNS);

        return names;
    }

    @Override
    public String getProperty(String name, QueryState context) throws SqlException {
        // Checked exceptions cannot escape here, because resolveProperty catches every Exception
        // and returns "" instead.
        return resolveProperty(name, context);
    }

    private String resolveProperty(String name, QueryState context) {
        try {
            // Column metadata records for the query; only the criteria properties use them, to
            // look up column data types.
            List<Record> columns = context.columnInfos;

            // This check runs before any name is compared. When the command has a wrapper, the
            // context's command is replaced by the parse of the wrapper's SQL and this call
            // returns "" whatever the name, so a real value comes only from a later call made on
            // the replaced command.
            if (context.command.getWrapper() != null) {
                // reparse the wrapped statement's SQL
                context.command = SqlCommand.parse(context.command.getWrapper().sql);
                return "";
            }

            if (name.equalsIgnoreCase(QUERY)) {
                return context.command.getSql();
            }

            if (name.equalsIgnoreCase(INSERT_SELECT)) {
                // Returns the SQL of the select that feeds the insert, or "" when the command is
                // not an insert or has no source. The next three branches follow the same pattern
                // for upsert, update and delete.
                return (context.command.getInsert() == null || context.command.getInsert().getSource() == null)
                    ? ""
                    : context.command.getInsert().getSource().getSql();
            }

            if (name.equalsIgnoreCase(UPSERT_SELECT)) {
                return (context.command.getUpsert() == null || context.command.getUpsert().getSource() == null)
                    ? ""
                    : context.command.getUpsert().getSource().getSql();
            }

            if (name.equalsIgnoreCase(UPDATE_SELECT)) {
                return (context.command.getUpdate() == null || context.command.getUpdate().getSource() == null)
                    ? ""
                    : context.command.getUpdate().getSource().getSql();
            }

            if (name.equalsIgnoreCase(DELETE_SELECT)) {
                return (context.command.getDelete() == null || context.command.getDelete().getSource() == null)
                    ? ""
                    : context.command.getDelete().getSource().getSql();
            }

            if (name.equalsIgnoreCase(TEMP_SELECT_TABLE)) {
                String result = "";

                // When more than one statement kind has a source, the first one in this order
                // wins: insert, then delete, then update, then upsert. Without any such source the
                // result stays "".
                if (context.command.getInsert() != null && context.command.getInsert().getSource() != null) {
                    result = context.command.getInsert().getSource().tableName;
                } else if (context.command.getDelete() != null && context.command.getDelete().getSource() != null) {
                    result = context.command.getDelete().getSource().tableName;
                } else if (context.command.getUpdate() != null && context.command.getUpdate().getSource() != null) {
                    result = context.command.getUpdate().getSource().tableName;
                } else if (context.command.getUpsert() != null && context.command.getUpsert().getSource() != null) {
                    result = context.command.getUpsert().getSource().tableName;
                }

                return result;
            }

            if (name.equalsIgnoreCase(ALIASED_QUERY)) {
                return context.command.getAliasedSql();
            }

            // Reparses with the second argument true and formats with SqlWriters.FORMAT. If
            // either step throws, the plain SQL is returned instead of "".
            if (name.equalsIgnoreCase(MS_QUERY)) {
                try {
                    SqlCommand cmd = SqlCommand.parse(context.command.getSql(), true);
                    return SqlWriters.FORMAT.format(cmd);
                } catch (Exception ex) {
                    return context.command.getSql();
                }
            }

            if (name.equalsIgnoreCase(SELECT_COLUMNS)) {
                // Column names are joined with "," and no spaces. Constants are dropped, and each
                // plain column name appears only once. A formula is written whole when the session
                // dialect supports it; otherwise only the column names inside it are written. For
                // example, "SELECT a, a, 1, UPPER(b)" with UPPER unsupported gives "a,b".
                StringBuffer sb = new StringBuffer();

                if (context.command == null || context.command.getSelect() == null
                    || context.command.getSelect().columns == null
                ) {
                } else {
                    List<String> usedCols = new ArrayList<String>();

                    for (ColumnExpression elem : context.command.getSelect().columns) {
                        if (elem.kind == ColumnKind.Constant) {
                            continue;
                        } else if (elem.kind == ColumnKind.Formula) {
                            FunctionCall formula = (FunctionCall) elem;
                            // The dialect decides per formula. A supported formula is written as
                            // name(args) by appendFormula, which does not record its arguments in
                            // usedCols, so a later plain column of the same name is still added.
                            boolean supportsFormula = context.session.dialect.supportsFunction(formula);

                            if (supportsFormula) {
                                appendFormula(formula, sb);
                            } else {
                                appendColumnNames(formula, sb, usedCols);
                            }
                        } else {
                            // Avoids returning duplicate columns

                            if (usedCols.contains(elem.name)) {
                                // do not add same column again
                                continue;
                            } else {
                                usedCols.add(elem.name);
                            }

                            if (sb.length() > 0) {
                                sb.append(",");
                            }

                            sb.append(elem.name);
                        }
                    }
                }

                // An empty list means no command, no select, no columns, or only constants, so the
                // text falls back to "*" and is never empty.
                if (sb.length() == 0) {
                    sb.append("*");
                }

                return sb.toString();
            }

            if (name.equalsIgnoreCase(CRITERIA) || name.equalsIgnoreCase(CRITERIA_Q)) {
                // "Criteriaq" wraps each column name in square brackets. "Criteria" writes column
                // names bare.
                boolean bracketing = name.equalsIgnoreCase(CRITERIA_Q);
                StringBuilder sb = new StringBuilder();

                if (context.command == null || context.command.getSelect() == null
                    || context.command.getSelect().where == null
                ) {
                } else {
                    appendCriteria(
                        context.command.getSelect().where, sb, context.parameters, columns,
                        context.command.getSelect().columns, bracketing
                    );
                }

                String result = sb.toString();

                // appendCriteria wraps every node in parentheses, so the outermost pair is
                // stripped. For example, "((a = 1) AND (b = 2))" becomes "(a = 1) AND (b = 2)",
                // and "(a = 1)" becomes "a = 1". A result of two characters or fewer is returned
                // as it is.
                if (result.length() > 2 /* ( x ) */) {
                    result = result.substring(1, result.length() - 1);
                }

                return result;
            }

            if (name.equalsIgnoreCase(CRITERIA_TEMP_DB)) {
                StringBuilder sb = new StringBuilder();

                if (context.command == null || context.command.getSelect() == null
                    || context.command.getSelect().where == null
                ) {
                } else {
                    // A fresh context from the default writer is used for each request. Operands
                    // and values are rendered through it instead of through the parameter list
                    // that plain Criteria uses, and the outer parentheses are kept.
                    ExpressionContext ctx = SqlWriters.DEFAULT.newContext();

                    appendCriteriaWithContext(
                        context.command.getSelect().where, sb, ctx,
                        context.command.getSelect().columns, columns
                    );
                }

                return sb.toString();
            }

            if (name.equalsIgnoreCase(ORDER_BY) || name.equalsIgnoreCase(ORDER_BY_Q)) {
                // Each item is written as its name followed by " ASC" or " DESC", and items are
                // joined with ", ". Any direction other than Asc prints DESC. For example, items x
                // (Asc) and y (Desc) with brackets give "[x] ASC, [y] DESC".
                boolean bracket = name.equalsIgnoreCase(ORDER_BY_Q);
                StringBuilder sb = new StringBuilder();

                if (context.command.getSelect() == null
                    || context.command.getSelect().orderBy == null
                ) {
                } else {
                    int i = 0;

                    for (OrderByItem col : context.command.getSelect().orderBy) {
                        // The post-increment makes the test false only for the first item, so the
                        // separator goes between items and never before the first one.
                        if (i++ != 0) {
                            sb.append(", ");
                        }

                        if (bracket) {
                            sb.append("[" + col.name + "]");
                        } else {
                            sb.append(col.name);
                        }

                        sb.append(" " + ((col.direction == SortDirection.Asc) ? "ASC" : "DESC"));
                    }
                }

                return sb.toString();
            }

            if (name.equalsIgnoreCase(GROUP_BY) || name.equalsIgnoreCase(GROUP_BY_Q)) {
                boolean bracket = name.equalsIgnoreCase(GROUP_BY_Q);
                StringBuilder sb = new StringBuilder();

                if (context.command.getSelect() == null
                    || context.command.getSelect().groupBy == null
                ) {
                } else {
                    int i = 0;

                    // Group-by entries are literals, and their raw text is written without any
                    // direction. "GroupByq" brackets each entry the same way "OrderByq" does.
                    for (Literal col : context.command.getSelect().groupBy) {
                        if (i++ != 0) {
                            sb.append(", ");
                        }

                        if (bracket) {
                            sb.append("[" + col.text + "]");
                        } else {
                            sb.append(col.text);
                        }
                    }
                }

                return sb.toString();
            }

            if (name.equalsIgnoreCase(LIMIT)) {
                String result = "";

                if (context.command != null && context.command.getSelect() != null) {
                    // A negative limit counts as absent and yields "". Zero and above are written
                    // as decimal text, so a limit of 0 gives "0". Offset below follows the same
                    // rule.
                    if (context.command.getSelect().limit >= 0) {
                        result = "" + context.command.getSelect().limit;
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(OFFSET)) {
                String result = "";

                if (context.command != null && context.command.getSelect() != null) {
                    if (context.command.getSelect().offset >= 0) {
                        result = "" + context.command.getSelect().offset;
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(PARAMETER_NAMES)) {
                String result = "";

                if (context.parameters == null) {
                } else {
                    // Names are joined with "," in list order. A null parameter list gives "", and
                    // so does an empty one, because the loop never runs.
                    for (int i = 0; i < context.parameters.size(); i++) {
                        if (i > 0) {
                            result += ",";
                        }

                        Parameter param = context.parameters.get(i);
                        result += param.name;
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(PARAMETER_VALUES)) {
                String result = "";

                if (context.parameters == null) {
                } else {
                    String[] values = new String[context.parameters.size()];

                    for (int i = 0; i < values.length; i++) {
                        Parameter param = context.parameters.get(i);
                        // A null parameter value stays null in the array instead of becoming the
                        // text "null". StringUtils.join then decides how such entries are written.
                        values[i] = param.value == null ? null : param.value.toString();
                    }

                    result = StringUtils.join(",", values, true);
                }

                return result;
            }

            if (name.equalsIgnoreCase(PARAMETER_DATA_TYPES)) {
                String result = "";

                if (context.parameters == null) {
                } else {
                    for (int i = 0; i < context.parameters.size(); i++) {
                        if (i > 0) {
                            result += ",";
                        }

                        Parameter param = context.parameters.get(i);
                        result += param.dataType;
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(TABLE)) {
                String result = "";

                // When more than one statement kind is present, the first one in this order is
                // used: select, insert, upsert, delete, update, then the from-source. With none of
                // them the result is "".
                if (context == null) {
                    result = "";
                } else if (context.command.getSelect() != null) {
                    result = context.command.getSelect().tableName;
                } else if (context.command.getInsert() != null) {
                    result = context.command.getInsert().tableName;
                } else if (context.command.getUpsert() != null) {
                    result = context.command.getUpsert().tableName;
                } else if (context.command.getDelete() != null) {
                    result = context.command.getDelete().tableName;
                } else if (context.command.getUpdate() != null) {
                    result = context.command.getUpdate().tableName;
                } else if (context.command.getFromSource() != null) {
                    result = context.command.getFromSource().tableName;
                } else {
                    result = "";
                }

                return result;
            }

            if (name.equalsIgnoreCase(IS_JOIN)) {
                String result = "";

                if (context == null) {
                    result = "";
                } else {
                    // The result is "false" unless the command is a select with at least one join
                    // clause, so a non-select command also gives "false".
                    result = "false";

                    if (context.command.getSelect() == null) {
                    } else if (context.command.getSelect().joins == null || context.command.getSelect().joins.size() <= 0) {
                    } else {
                        result = "true";
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(JOIN_TABLE)) {
                String result = "";

                if (context == null) {
                    result = "";
                } else {
                    // The result starts as "false" and stays that way when there are no joins.
                    // With joins, the first pass turns "false" into "false,", which the next line
                    // swaps for "" before adding the table name. Later passes append "," and the
                    // name. Tables t1 and t2 give "false," then "t1", then "t1," then "t1,t2".
                    result = "false";

                    if (context.command.getSelect() == null) {
                    } else if (context.command.getSelect().joins == null || context.command.getSelect().joins.size() <= 0) {
                    } else {
                        for (JoinClause join : context.command.getSelect().joins) {
                            if (result.length() > 0) {
                                result += ",";
                            }

                            result = (result.equals("false,") ? "" : result) + join.tableName;
                        }
                    }
                }

                return result;
            }

            if (name.equalsIgnoreCase(IS_SCHEMA_ONLY)) {
                // Only a mode value of 2 gives "true". Every other value, including 0, gives
                // "false".
                if (context.mode == 2) {
                    return "true";
                }

                return "false";
            }

            if (name.equalsIgnoreCase(NULL_UPDATES)) {
                StringBuffer sb = new StringBuffer(200);

                if (context.command.getUpdate() != null) {
                    // A SET column is listed when its value is missing, is the NULL literal, or is
                    // a parameter reference whose parameter cannot be found or holds a null value.
                    // Column names are joined with "," in SET order.
                    for (ColumnExpression col : context.command.getUpdate().columns) {
                        boolean update = false;

                        if (col.value == null || col.value.equals(Literal.NULL)) {
                            update = true;
                        } else if (col.value.isReference()) {
                            // parameter
                            Parameter p = ExpressionUtil.findParameter(context.parameters, col.value.text);
                            update = p == null || p.value == null;
                        } else {
                            update = false;
                        }

                        if (update) {
                            if (sb.length() > 0) {
                                sb.append(",");
                            }

                            sb.append(col.name);
                        }
                    }
                }

                return sb.toString();
            }

            if (name.equalsIgnoreCase(BULK_OPERATION_COLUMNS)) {
                List<String> columnNames = null;

                // For insert, update and upsert the names come from the statement's own column
                // list. For delete they come from its source select's columns. Each name is
                // bracketed and the names are joined with ",". The first statement kind with a
                // source wins, in the order insert, update, upsert, delete.
                if (context.command.getInsert() != null && context.command.getInsert().getSource() != null) {
                    columnNames = context.command.getInsert().getColumnNames();
                } else if (context.command.getUpdate() != null && context.command.getUpdate().getSource() != null) {
                    columnNames = context.command.getUpdate().getColumnNames();
                } else if (context.command.getUpsert() != null && context.command.getUpsert().getSource() != null) {
                    columnNames = context.command.getUpsert().getColumnNames();
                } else if (context.command.getDelete() != null && context.command.getDelete().getSource() != null) {
                    columnNames = context.command.getDelete().getSource().getColumnNames();
                }

                if (columnNames != null) {
                    StringBuilder sb = new StringBuilder();

                    for (String s : columnNames) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }

                        sb.append("[" + s + "]");
                    }

                    return sb.toString();
                }

                return "";
            }

            if (name.equalsIgnoreCase(TEMP_TABLE_COLUMNS)) {
                List<String> columnNames = null;

                // Here all four statement kinds read the column names from their source select.
                // Unlike BulkOperationColumns, a missing source falls through to the shared return
                // of "" after the if-chain.
                if (context.command.getInsert() != null && context.command.getInsert().getSource() != null) {
                    columnNames = context.command.getInsert().getSource().getColumnNames();
                } else if (context.command.getUpdate() != null && context.command.getUpdate().getSource() != null) {
                    columnNames = context.command.getUpdate().getSource().getColumnNames();
                } else if (context.command.getUpsert() != null && context.command.getUpsert().getSource() != null) {
                    columnNames = context.command.getUpsert().getSource().getColumnNames();
                } else if (context.command.getDelete() != null && context.command.getDelete().getSource() != null) {
                    columnNames = context.command.getDelete().getSource().getColumnNames();
                }

                if (columnNames != null) {
                    StringBuilder sb = new StringBuilder();

                    for (String s : columnNames) {
                        if (sb.length() > 0) {
                            sb.append(",");
                        }

                        sb.append("[" + s + "]");
                    }

                    return sb.toString();
                }
            }

            // This is reached for names that match none of the constants, and for matched branches
            // that do not return a value themselves.
            return "";
        } catch (Exception ex) {
            // any error yields an empty value
            return "";
        }
    }

    /**
     * Walks a formula's arguments depth first and adds each plain argument name not yet in
     * usedCols, with "," between entries. The names are added to usedCols as well, so plain
     * columns that come later in the select list skip them.
     */
    private void appendColumnNames(FunctionCall formula, StringBuffer sb, List<String> usedCols) {
        for (ColumnExpression elem : formula.getArguments()) {
            if (elem instanceof FunctionCall) {
                appendColumnNames((FunctionCall) elem, sb, usedCols);
            } else if (!usedCols.contains(elem.name)) {
                usedCols.add(elem.name);

                if (sb.length() > 0) {
                    sb.append(",");
                }

                sb.append(elem.name);
            }
        }
    }

    /**
     * Writes name(arg,...) with a leading "," when the buffer already holds text. A nested call is
     * built in its own empty buffer, so it gets no leading comma of its own, and the first flag
     * adds the separator instead. For example, f(g(x), y) is written as "f(g(x),y)".
     */
    private void appendFormula(FunctionCall formula, StringBuffer sb) {
        if (sb.length() > 0) {
            sb.append(",");
        }

        boolean first = true;

        sb.append(formula.name + "(");

        for (ColumnExpression elem : formula.getArguments()) {
            if (elem instanceof FunctionCall) {
                StringBuffer inner = new StringBuffer();
                appendFormula((FunctionCall) elem, inner);
                sb.append(first ? "" : ",").append(inner);
                first = false;
            } else {
                if (!first) {
                    sb.append(",");
                } else {
                    first = false;
                }

                sb.append(elem.name);
            }
        }

        sb.append(")");
    }

    /**
     * A compound node becomes "(left AND right)" or "(left OR right)", and a leaf becomes "(column
     * OP value)". A parameter reference on the right is replaced by the parameter's value as a
     * string or number literal, chosen from the column's system data type. When the parameter is
     * not found, its value is null, or there is no parameter list, the reference text is written
     * as it is.
     */
    private void appendCriteria(Criteria expr, StringBuilder sb, List<Parameter> parameters, List<Record> columns,
        List<ColumnExpression> columnExprs, boolean bracket
    ) throws SqlException {
        if (expr instanceof CompoundCriteria) {
            CompoundCriteria ce = (CompoundCriteria) expr;

            sb.append("(");
            appendCriteria(ce.left, sb, parameters, columns, columnExprs, bracket);
            sb.append(" ");

            switch (ce.operator) {
                case And:
                    sb.append("AND ");

                    break;

                case Or:
                    sb.append("OR ");

                    break;
            }

            appendCriteria(ce.right, sb, parameters, columns, columnExprs, bracket);
            sb.append(")");
        } else {
            LeafCriteria ce = (LeafCriteria) expr;
            String columnName = ce.left.text;

            // column name may be aliased, so we check for original column name
            // and then append that on final query
            for (ColumnExpression col : columnExprs) {
                // The loop does not break, so if several plain select columns share the alias, the
                // last one wins. Function-call columns are never used to resolve an alias.
                if (!(col instanceof FunctionCall) && col.alias.equals(columnName)) {
                    columnName = col.name; // replace alias with real name
                }
            }

            sb.append("(");

            if (bracket) {
                sb.append("[" + columnName + "]");
            } else {
                sb.append(columnName);
            }

            Literal criteriaValue;
            String systemDataType = "string";

            criteriaValue = ce.right;
            sb.append(" ").append(ce.operator.toUpperCase()).append(" ");

            if (ce.right.isReference() && parameters != null) {

                Parameter param = ExpressionUtil.findParameter(parameters, ce.right.text);

                if (param != null && param.value != null) {
                    systemDataType = "string"; // string is default
                    TokenType valueType = TokenType.String;

                    // Takes SystemDataType from the first Record whose ColumnName matches by
                    // NameUtils.sameName. Entries without a ColumnName are skipped.
                    for (Record cinfo : columns) {
                        if (cinfo.get("ColumnName") == null) {
                            continue;
                        } else if (NameUtils.sameName(cinfo.get("ColumnName"), columnName)) {
                            systemDataType = cinfo.get("SystemDataType").toLowerCase();

                            break;
                        }
                    }

                    // Only the system data type "string", which is also the default when no column
                    // record matches, keeps a String token. Any other type, such as "int32" or
                    // "datetime", turns the value into a Number token, so ValueFormatter formats
                    // it differently.
                    valueType = (systemDataType.equals("string")) ? TokenType.String : TokenType.Number;
                    criteriaValue = new Literal((String) param.value, valueType);
                }
            }

            if (criteriaValue.isReference()) {
                sb.append(criteriaValue.text);
            } else {
                sb.append(ValueFormatter.format(criteriaValue));
            }

            sb.append(")");
        }
    }

    /**
     * This mirrors appendCriteria in structure, but it takes the type from each column record's
     * DataType field instead of SystemDataType. A leaf with a null or empty operator writes only
     * its left operand inside the parentheses.
     */
    private void appendCriteriaWithContext(Criteria expr, StringBuilder sb, ExpressionContext context,
        List<ColumnExpression> columnExprs, List<Record> columns
    ) throws SqlException {
        if (!(expr instanceof CompoundCriteria)) {
            LeafCriteria leaf = (LeafCriteria) expr;
            String name = leaf.left.text;

            // column name may be aliased, so we check for original column name
            // and then append that on final query
            for (ColumnExpression col : columnExprs) {
                if (!(col instanceof FunctionCall) && col.alias.equals(name)) {
                    name = col.name; // replace alias with real name
                }
            }

            String dataType = "string";

            for (Record cinfo : columns) {
                if (cinfo.get("ColumnName") == null) {
                    continue;
                } else if (NameUtils.sameName(cinfo.get("ColumnName"), name)) {
                    dataType = cinfo.get("DataType").toLowerCase();

                    break;
                }
            }

            sb.append("(");
            appendOperand(leaf, sb, context, dataType);

            if (leaf.operator != null && leaf.operator.length() > 0) {
                sb.append(" ").append(leaf.operator.toUpperCase()).append(" ");
                appendValue(leaf, sb, leaf.right, context, dataType);
            }

            sb.append(")");
        } else {
            CompoundCriteria comp = (CompoundCriteria) expr;
            sb.append("(");
            appendCriteriaWithContext(comp.left, sb, context, columnExprs, columns);
            sb.append(" ");

            switch (comp.operator) {
                case And:
                    sb.append("AND ");

                    break;

                case Or:
                    sb.append("OR ");

                    break;
            }

            appendCriteriaWithContext(comp.right, sb, context, columnExprs, columns);

            sb.append(")");
        }
    }

    /**
     * A function or a reference on the left is rendered through the context. A literal left
     * operand is wrapped in TIMESTAMP(...) for date and datetime columns, or in TIME(...) for time
     * columns, but only when the right side is neither a reference nor a function. Any other left
     * literal is formatted plainly.
     */
    private void appendOperand(LeafCriteria leaf, StringBuilder sb, ExpressionContext context, String dataType)
        throws SqlException {
        if (leaf.leftFunction != null) {
            sb.append(leaf.leftFunction.render(context));
        } else if (leaf.left.isReference()) {
            sb.append(leaf.left.render(context));
        } else if ((dataType.equalsIgnoreCase("date") || dataType.equalsIgnoreCase("datetime")) && !leaf.right.isReference() && leaf.rightFunction == null) {
            // date values are wrapped as timestamps
            sb.append("TIMESTAMP(" + ValueFormatter.format(leaf.left, context) + ")");
        } else if (dataType.equalsIgnoreCase("time") && !leaf.right.isReference() && leaf.rightFunction == null) {
            sb.append("TIME(" + ValueFormatter.format(leaf.left, context) + ")");
        } else {
            sb.append(ValueFormatter.format(leaf.left, context));
        }
    }

    private void appendValue(LeafCriteria leaf, StringBuilder sb, Literal right, ExpressionContext context, String dataType)
        throws SqlException {
        // A function or a reference on the right is rendered through the context. For literals,
        // boolean and bool columns become 1 or 0 (text that is not boolean counts as false), and
        // date, datetime and time values are reparsed and written in the yyyy-MM-dd HH:mm:ss
        // layout before they are wrapped.
        if (leaf.rightFunction != null) {
            sb.append(leaf.rightFunction.render(context));
        } else if (right.isReference()) {
            sb.append(right.render(context));
        } else {
            String originalText = right.text;

            if (dataType.equalsIgnoreCase("boolean") || dataType.equalsIgnoreCase("bool")) {
                right.text = (StringUtils.toBoolean(right.text, false)) ? "1" : "0";
                sb.append(right.text);
            } else if ((dataType.equalsIgnoreCase("date") || dataType.equalsIgnoreCase("datetime") || dataType.equalsIgnoreCase("time")) && !leaf.right.isReference() && leaf.rightFunction == null) {
                right.text = DateParser.parse(right.text).format("yyyy-MM-dd HH:mm:ss");

                if (dataType.equalsIgnoreCase("date") || dataType.equalsIgnoreCase("datetime")) {
                    sb.append("TIMESTAMP(" + ValueFormatter.format(right, context) + ")");
                } else {
                    sb.append("TIME(" + ValueFormatter.format(right, context) + ")");
                }
            } else {
                sb.append(ValueFormatter.format(right, context));
            }

            // The literal's text was rewritten in place only so that it could be formatted.
            // Restoring it keeps the shared criteria tree unchanged for later property lookups.
            right.text = originalText;
        }
    }
}
