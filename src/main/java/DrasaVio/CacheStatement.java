/*
 * Carries the parsed options of a CACHE statement on top of a TableStatement typed CACHE. The two
 * predicates tell whether it is a transaction command (any of begin, commit or rollback set) or a
 * rename (renameTo set).
 */
package DrasaVio;

/**
 * CACHE [table] [RENAME TO new] [WITH option, ...] [SCHEMA ONLY] [TRANSACTION id] [SELECT ...|EXEC ...],
 * or CACHE BEGIN|COMMIT|ROLLBACK TRANSACTION id. Without a table name the source's table is used.
 */
public class CacheStatement extends TableStatement {
    public boolean schemaOnly, truncate, clearData, allowUpdates, allowDeletes, continueOnError;
    public boolean beginTransaction, commitTransaction, rollbackTransaction;
    public String renameTo, transactionId;

    public CacheStatement() {
        super(SqlCommand.QueryType.CACHE);
    }

    public boolean isTransactionCommand() {
        return beginTransaction || commitTransaction || rollbackTransaction;
    }

    public boolean isRenameCommand() {
        return renameTo != null;
    }
}
