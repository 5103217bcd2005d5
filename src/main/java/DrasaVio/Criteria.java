package DrasaVio;

/** A condition of a WHERE, HAVING or ON clause. */
public abstract class Criteria extends SqlNode {
    /** Writes the condition, each node in its own parentheses. */
    public abstract void appendTo(StringBuilder sb, ExpressionContext context);
}
