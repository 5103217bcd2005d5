/*
 * Carries what SqlCommand parsed from a RESET.
 */
package DrasaVio;

/** RESET [ALL] clears the column caches; RESET LIMIT n sets their limit. */
public class ResetStatement {
    public boolean resetAll;
    /**
     * Stays 0 unless RESET LIMIT gave a number.
     */
    public int limit;
}
