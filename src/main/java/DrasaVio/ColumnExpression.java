/*
 * A statement column node holding its name, qualifier, kind and optional value. The alias starts
 * as the name, and a value is added to the node's children so that tree walks reach it.
 */
package DrasaVio;

/**
 * A column of a statement: a column reference (name, table qualifier), a constant or a function
 * call, with its alias (the name itself when none is given) and, for a value column, its value.
 */
public class ColumnExpression extends SqlNode {
    public String name;
    public String alias;
    public String table;
    public Literal value;
    public ColumnKind kind;

    public ColumnExpression(String name, Literal value, ColumnKind kind) {
        this.name = name;
        this.alias = name;
        this.value = value;
        this.kind = kind;
        if (value != null) {
            children.add(value);
        }
    }
}
