/*
 * Renders one comparison back to SQL text inside parentheses, with names quoted through the
 * ExpressionContext.
 */
package DrasaVio;

import java.util.List;

/**
 * One comparison: left operator right, with operator one of =, !=, <>, <, >, <=, >=, LIKE,
 * NOT LIKE, IS, IS NOT, IN, NOT IN. A side that is a function call is held in leftFunction or
 * rightFunction (left then holds the function's name). IN lists are in values (right is the first).
 */
public class LeafCriteria extends Criteria {
    public Literal left, right;
    public String operator;
    public FunctionCall leftFunction, rightFunction;
    public List<Literal> values;

    @Override
    public void appendTo(StringBuilder sb, ExpressionContext context) {
        // A function on the left is rendered in place of left, which then only holds the
        // function's name.
        sb.append('(').append(leftFunction != null ? leftFunction.render(context) : left.render(context)).append(' ').append(operator).append(' ');
        // An IN list is rendered from values and ignores right and rightFunction.
        if (values != null) {
            sb.append('(');
            for (Literal v : values) {
                // Every value after the first is preceded by a comma, so a IN with values 1 and 2
                // renders as (a IN (1, 2)).
                sb.append(v == values.get(0) ? "" : ", ").append(v.render(context));
            }
            sb.append(')');
        } else {
            sb.append(rightFunction != null ? rightFunction.render(context) : right.render(context));
        }
        sb.append(')');
    }
}
