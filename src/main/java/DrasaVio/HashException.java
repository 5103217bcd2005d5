/*
 * An SqlException raised when a digest cannot be set up or computed, reported under the source
 * name "Hash".
 */
package DrasaVio;

/**
 * A digest that could not be set up or computed.
 */
public class HashException extends SqlException {
    public HashException(String message) {
        super("Hash", message);
    }
}
