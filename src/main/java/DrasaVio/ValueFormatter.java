/*
 * Renders a literal as SQL text, using either the shared formatter's options or an expression
 * context the caller supplies.
 */
package DrasaVio;

/** Writes a value as SQL: a quoted, escaped string, a number as is, NULL, a parameter as @name. */
public class ValueFormatter {
    public static String format(Literal value) {
        return value.render(SqlWriters.FORMAT.getOptions());
    }

    public static String format(Literal value, ExpressionContext context) {
        return value.render(context);
    }
}
