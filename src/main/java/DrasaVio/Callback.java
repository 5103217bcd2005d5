/*
 * A single step called with one value, which may throw any exception.
 */
package DrasaVio;

/**
 * A step that a result runs as it is read: for each row, or once at the end with the success flag.
 */
public interface Callback {
    void invoke(Object value) throws Exception;
}
