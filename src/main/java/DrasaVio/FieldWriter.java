package DrasaVio;

/**
 * Receives a contact's fields one by one; a name ending in '#' is one value of a numbered list.
 */
interface FieldWriter {
    void writeField(String name, String value) throws SqlException;
}
