package DrasaVio;

/**
 * Converts the values of a ContactFeedQuery.
 */
class ValueConverter {
}
