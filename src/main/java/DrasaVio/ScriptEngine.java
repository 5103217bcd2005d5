package DrasaVio;

import java.util.List;

/**
 * SKELETON (contract only, the engine stream fills it in): runs the scripts of the schema store.
 */
public class ScriptEngine implements QueryProvider {
    public ScriptEngine(ConnectionContext context, QueryState state) {
    }

    public ConnectionContext getContext() {
        throw new UnsupportedOperationException();
    }

    public QueryState getQueryState() {
        throw new UnsupportedOperationException();
    }

    /** "language.service" gives the LanguageService of the current query state. */
    public Object getService(String name) {
        throw new UnsupportedOperationException();
    }

    public Record createRecord() {
        return new Record();
    }

    /** Runs a script of the schema store with the method (GET, POST, MERGE, DELETE) and the input item. */
    public Record[] runScript(String scriptName, String method, Record input) throws SqlException {
        throw new UnsupportedOperationException();
    }

    public ResultHandle execute(SqlCommand command, List<Parameter> parameters) throws Exception {
        throw new UnsupportedOperationException();
    }

    public Record[] runQuery(ColumnsQuery query, Record params) throws SqlException {
        throw new UnsupportedOperationException();
    }
}
