/*
 * Tags each token or literal value with the category the parser assigned to it.
 */
package DrasaVio;

/** The kind of a token or value of a statement. */
public enum TokenType {
    Identifier, Column, String, Number, Null, Parameter, Keyword, Operator, Function, Boolean
}
