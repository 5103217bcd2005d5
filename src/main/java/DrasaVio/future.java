/*
 * Creates SqlException instances for numbered errors and wraps other exceptions into them.
 */
package DrasaVio;

/**
 * Raises the numbered errors of the message file, and wraps other exceptions as SqlException.
 */
public class future {
    /** Throws the error with this code; declared to return it so callers may write throw. */
    public static SqlException error(int code) throws SqlException {
        // Looks the message up by the code's decimal text, passing "Error <code>" as the default
        // text.
        throw new SqlException("ExecutionException", Localization.getString(String.valueOf(code), "Error " + code), code);
    }

    public static SqlException error(int code, String text) throws SqlException {
        throw new SqlException("ExecutionException", text, code);
    }

    /**
     * An existing SqlException is returned as it is, so wrapping twice adds no layer. Any other
     * exception is kept as the cause, and its message, or its class name, is used.
     */
    public static SqlException wrap(Exception ex) {
        if (ex instanceof SqlException) {
            return (SqlException) ex;
        }
        SqlException result = new SqlException("ExecutionException", Utils.getMessage(ex));
        result.initCause(ex);
        return result;
    }
}
