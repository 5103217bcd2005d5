package DrasaVio;

/**
 * One side of a ContactFeedQuery comparison.
 */
class ValueExpression {
}
