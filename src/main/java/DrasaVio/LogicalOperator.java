/*
 * Joins the two sides of a CompoundCriteria; LanguageService descends only through And.
 */
package DrasaVio;

public enum LogicalOperator {
    And, Or
}
