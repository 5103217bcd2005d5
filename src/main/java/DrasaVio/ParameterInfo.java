/*
 * Pairs a command with the parameters it runs with, in fields set once at construction.
 */
package DrasaVio;

import java.util.List;

/** The parameters a statement is run with (the JDBC layer sets it before an EXEC, which runs outside QueryExecutor.runQuery). */
public class ParameterInfo {
    public final SqlCommand command;
    public final List<Parameter> parameters;

    public ParameterInfo(SqlCommand command, List<Parameter> parameters) {
        this.command = command;
        this.parameters = parameters;
    }
}
