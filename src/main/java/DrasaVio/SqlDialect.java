/*
 * Wraps a JDBC connection for quoting names, controlling transactions and checking function
 * support; quote and supportsFunction accept a null connection, while the transaction methods call
 * straight through to it.
 */
package DrasaVio;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * What the query layer needs to know of a database: its identifier quote, its transactions, and
 * whether it evaluates functions. The source (no connection) evaluates none.
 */
public class SqlDialect {
    private final Connection conn;

    public SqlDialect(Connection conn) {
        this.conn = conn;
    }

    public String quote(String name) throws SQLException {
        String q = conn == null ? "" : conn.getMetaData().getIdentifierQuoteString().trim();
        // A blank or missing quote string falls back to a double quote, and quotes inside the name
        // are doubled: a"b gives "a""b".
        q = q.isEmpty() ? "\"" : q;
        return q + name.replace(q, q + q) + q;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        conn.setAutoCommit(autoCommit);
    }

    public void commit() throws SQLException {
        conn.commit();
    }

    public void rollback() throws SQLException {
        conn.rollback();
    }

    public boolean supportsFunction(FunctionCall function) {
        return conn != null;
    }
}
