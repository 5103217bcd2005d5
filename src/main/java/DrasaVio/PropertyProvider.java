/*
 * Base for providers that list their property names and compute each property's string value from
 * a QueryState.
 */
package DrasaVio;

import java.util.List;

/**
 * Named properties of a running statement, read as strings.
 */
public abstract class PropertyProvider {
    public abstract List<String> getPropertyNames();

    public abstract String getProperty(String name, QueryState state) throws SqlException;
}
