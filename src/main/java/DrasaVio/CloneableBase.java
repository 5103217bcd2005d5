/*
 * Makes Object.clone public, so subclasses get a shallow field-by-field copy.
 */
package DrasaVio;

/**
 * Base of the value classes that can be copied with clone().
 */
public class CloneableBase implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
