/*
 * The three kinds that a ColumnExpression's kind takes.
 */
package DrasaVio;

/** What a column of a statement is: a column reference, a constant or a function call. */
public enum ColumnKind {
    Column, Constant, Formula
}
