/*
 * Runs a procedure call by executing its script through ScriptEngine. It then turns the returned
 * records into a ResultHandle shaped by the command's cache schema.
 */
package DrasaVio;

import java.util.ArrayList;
import java.util.List;

/** Runs EXEC (EXECUTE, CALL) of a procedure: its .rsb script, with the parameters the JDBC layer set for the command. */
public class UserCommandExecutor {
    private final ConnectionContext context;
    private final SqlCommand command;

    public UserCommandExecutor(ConnectionContext context, SqlCommand command) {
        this.context = context;
        this.command = command;
    }

    public ResultHandle execute() throws Exception {
        ParameterInfo info = context.parameterInfo;
        // Parameters are used only when the stored ParameterInfo belongs to this very command
        // object, compared by reference. Otherwise the script gets an empty list.
        List<Parameter> ps = info != null && info.command == command ? info.parameters : new ArrayList<Parameter>();
        // Replaces the connection's query state, which is the state the engine is given to run
        // with.
        context.queryState = new QueryState(0, command, ps, context);
        Record[] records = new ScriptEngine(context, context.queryState).runStatement(new int[1]);
        return Results.fromRecords(records, null, new CacheSchema(command, context).getColumns());
    }
}
