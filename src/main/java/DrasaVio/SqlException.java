/*
 * Adds a category string to SQLException's message and vendor code; SQLState is always null, and
 * the two-argument form uses code 0.
 */
package DrasaVio;

import java.sql.SQLException;

/**
 * The driver's error: a message with the category of the part that raised it.
 */
public class SqlException extends SQLException {
    private final String category;

    public SqlException(String category, String message) {
        this(category, message, 0);
    }

    public SqlException(String category, String message, int code) {
        super(message, null, code);
        this.category = category;
    }

    public String getCategory() {
        return category;
    }
}
