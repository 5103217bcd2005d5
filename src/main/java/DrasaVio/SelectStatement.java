/*
 * Adds the SELECT-only clauses to TableStatement's table, columns, WHERE and joins;
 * SqlCommand.select fills them in clause order.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/** A SELECT; limit and offset are -1 when absent. A FROM sub-query is the source. */
public class SelectStatement extends TableStatement {
    public List<OrderByItem> orderBy = new ArrayList<OrderByItem>();
    public List<Literal> groupBy = new ArrayList<Literal>();
    public Criteria having;
    /**
     * TOP n and LIMIT n both set limit.
     */
    public int limit = -1, offset = -1;
    public boolean distinct;

    public SelectStatement() {
        super(SqlCommand.QueryType.SELECT);
    }
}
