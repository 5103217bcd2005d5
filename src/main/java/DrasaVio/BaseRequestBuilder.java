/*
 * run sets the shared state (engine and the input's action) before prepareRequest, which must
 * leave handler set, because execute is called on it straight after. Each answered record then
 * passes through processRow in order, and the same array is returned.
 */
package DrasaVio;

/**
 * Turns one call of a data script into a request: prepareRequest reads the input item and picks
 * the operation and its handler, the handler talks to the service, and processRow finishes each
 * record it answers.
 */
public abstract class BaseRequestBuilder {
    protected ScriptEngine engine;
    protected String action;
    protected String operation;
    protected RequestHandler handler;

    protected abstract void prepareRequest(Record p) throws SqlException;

    protected abstract void processRow(Record data) throws SqlException;

    public Record[] run(ScriptEngine engine, Record input) throws SqlException {
        this.engine = engine;
        action = input.get("action");
        prepareRequest(input);
        Record[] rows = handler.execute(this, input);
        for (Record r : rows) {
            processRow(r);
        }
        return rows;
    }
}
