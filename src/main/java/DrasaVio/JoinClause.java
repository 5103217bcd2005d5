/*
 * Holds one parsed JOIN of a SELECT as plain public fields that the query layer reads.
 */
package DrasaVio;

/** A JOIN of a SELECT: the joined table, its alias, the join type (INNER, LEFT, ...) and ON. */
public class JoinClause extends SqlNode {
    public String tableName, alias, type;
    public Criteria on;
}
