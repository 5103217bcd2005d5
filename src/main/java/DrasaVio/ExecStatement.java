package DrasaVio;

/** EXEC, EXECUTE or CALL of a procedure: tableName is the procedure, columns its arguments (name null when positional). */
public class ExecStatement extends TableStatement {
    public ExecStatement() {
        super(SqlCommand.QueryType.EXEC);
    }
}
