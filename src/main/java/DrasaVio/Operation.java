/*
 * Implemented by operations a script invokes, each turning the script's current item into output
 * records.
 */
package DrasaVio;

/**
 * A Java operation that a script calls by name (rsb:call op="..."): the class DrasaVio.<op>. It
 * gets the script's current item and returns the output records.
 */
public interface Operation {
    Record[] execute(ScriptEngine engine, Record input) throws SqlException;
}
