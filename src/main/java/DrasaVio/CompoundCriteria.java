/*
 * Joins two criteria as the node's children; appendTo writes them in parentheses, so nesting keeps
 * its grouping, as in ((a AND b) OR c).
 */
package DrasaVio;

/** Two conditions joined by AND or OR. */
public class CompoundCriteria extends Criteria {
    public Criteria left, right;
    public LogicalOperator operator;

    public CompoundCriteria(Criteria left, LogicalOperator operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
        children.add(left);
        children.add(right);
    }

    @Override
    public void appendTo(StringBuilder sb, ExpressionContext context) {
        sb.append('(');
        left.appendTo(sb, context);
        // Any operator other than And is written as OR.
        sb.append(operator == LogicalOperator.And ? " AND " : " OR ");
        right.appendTo(sb, context);
        sb.append(')');
    }
}
