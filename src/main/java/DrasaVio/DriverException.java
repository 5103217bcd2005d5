package DrasaVio;

/**
 * An error the driver reports to its JDBC caller.
 */
public class DriverException extends SqlException {
    public DriverException(String message) {
        super("Driver", message);
    }
}
