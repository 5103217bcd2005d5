/*
 * Holds a name, a value and a type name passed with a statement.
 */
package DrasaVio;

/**
 * A named statement parameter. Names are kept as given ("@name", "name" or null for a positional
 * "?"); dataType is a lower-case type name, "string" unless set.
 */
public class Parameter {
    public String name;
    public Object value;
    /**
     * The two-argument constructor keeps this default; the three-argument one overwrites it, even
     * with null.
     */
    public String dataType = "string";

    public Parameter(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public Parameter(String name, Object value, String dataType) {
        this(name, value);
        this.dataType = dataType;
    }
}
