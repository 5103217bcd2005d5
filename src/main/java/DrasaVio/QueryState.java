/*
 * Carries the statement a connection is running, shared by the script engine and LanguageService,
 * which may replace its command and fill in its columns.
 */
package DrasaVio;

import java.util.List;

/**
 * The statement that a connection is running: its command, parameters, mode and the columns of
 * its table, as the script engine and the language service read them.
 */
public class QueryState {
    public int mode;
    public SqlCommand command;
    public List<Parameter> parameters;
    public ConnectionContext session;
    public List<Record> columnInfos;
    /**
     * Kept so that reset can undo a replacement of command, such as a statement swapped for its
     * sub-query.
     */
    private final SqlCommand original;

    public QueryState(int mode, SqlCommand command, List<Parameter> parameters, ConnectionContext session) {
        this.mode = mode;
        this.command = original = command;
        this.parameters = parameters;
        this.session = session;
    }

    /** Puts back the original command and forgets the columns read for it. */
    public void reset() {
        command = original;
        // columnInfos is cleared because it was read for the replaced command's table, and
        // LanguageService reloads it only when it is null.
        columnInfos = null;
    }
}
