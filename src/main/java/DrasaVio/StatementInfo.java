/*
 * Pairs a command with its parameter list in public final fields; the list reference is stored as
 * passed, not copied.
 */
package DrasaVio;

import java.util.List;

/** The statement a connection ran last and its parameters. */
public class StatementInfo {
    public final SqlCommand command;
    public final List<Parameter> parameters;

    public StatementInfo(SqlCommand command, List<Parameter> parameters) {
        this.command = command;
        this.parameters = parameters;
    }
}
