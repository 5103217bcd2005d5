/*
 * The direction of one ORDER BY item: DESC gives Desc, and anything else gives Asc.
 */
package DrasaVio;

public enum SortDirection {
    Asc, Desc
}
