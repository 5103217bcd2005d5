/*
 * Holds one ORDER BY entry; name is the token's text, without its table qualifier.
 */
package DrasaVio;

/** An ORDER BY item: the column (name, and its token with any table qualifier) and direction. */
public class OrderByItem {
    public String name;
    public Literal column;
    public SortDirection direction;

    public OrderByItem(Literal column, SortDirection direction) {
        this.name = column.text;
        this.column = column;
        this.direction = direction;
    }
}
