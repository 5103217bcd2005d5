package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/** A function call such as COUNT(*) or UPPER(Name); the name is upper case. */
public class FunctionCall extends ColumnExpression {
    public boolean distinct;
    private final List<ColumnExpression> arguments = new ArrayList<ColumnExpression>();

    public FunctionCall(String name) {
        super(name.toUpperCase(), null, ColumnKind.Formula);
    }

    public List<ColumnExpression> getArguments() {
        return arguments;
    }

    void add(ColumnExpression argument) {
        arguments.add(argument);
        children.add(argument);
    }

    public String render(ExpressionContext context) {
        StringBuilder sb = new StringBuilder(name).append(distinct ? "(DISTINCT " : "(");
        for (ColumnExpression a : arguments) {
            sb.append(a == arguments.get(0) ? "" : ", ").append(a instanceof FunctionCall ? ((FunctionCall) a).render(context) : a.value.render(context));
        }
        return sb.append(')').toString();
    }
}
