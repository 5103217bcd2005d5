package DrasaVio;

/** A column and the value given for it, as SqlColumnUtil evaluates them. */
public class EvalContext {
    public ColumnExpression column;
    public Literal value;

    public EvalContext(ColumnExpression column, Literal value) {
        this.column = column;
        this.value = value;
    }
}
