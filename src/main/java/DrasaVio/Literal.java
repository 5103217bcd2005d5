/*
 * Holds one statement token and renders it back to SQL text: strings are re-quoted, names are
 * quoted by the context, and values and parameters keep their text.
 */
package DrasaVio;

/**
 * A token of a statement: a value (string without its quotes, number, NULL, @parameter) or a name
 * (type Column or Identifier, with its table qualifier in table).
 */
public class Literal {
    public static final Literal NULL = new Literal("NULL", TokenType.Null);
    public String text;
    public TokenType type;
    public String table;

    public Literal(String text, TokenType type) {
        this.text = text;
        this.type = type;
    }

    /** A parameter token, or a name that starts with '@' (a parameter put in place of a value). */
    public boolean isParameter() {
        // A Column or Identifier token that starts with '@' also counts as a parameter.
        return type == TokenType.Parameter || (type == TokenType.Column || type == TokenType.Identifier) && text.startsWith("@");
    }

    public boolean isReference() {
        return type == TokenType.Column || type == TokenType.Identifier || isParameter();
    }

    public String render(ExpressionContext context) {
        String prefix = table == null ? "" : context.quote(table) + ".";
        if (type == TokenType.String) {
            // Embedded single quotes are doubled, so it's becomes 'it''s'; a string token never
            // gets a table prefix.
            return "'" + text.replace("'", "''") + "'";
        }
        // Only Column and Identifier names that are not parameters are quoted; numbers, NULL and
        // parameters keep their text. A table qualifier is quoted and prefixed in every case.
        return isReference() && !isParameter() ? prefix + context.quote(text) : prefix + text;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores the table qualifier, so t.a and a compare equal.
        return o instanceof Literal && ((Literal) o).type == type && ((Literal) o).text.equals(text);
    }
}
