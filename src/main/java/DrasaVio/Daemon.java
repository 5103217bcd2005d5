/*
 * Connects once through DriverManager and reuses one Statement for every line until standard input
 * ends. A failing line prints its error, and the loop goes on with the next line.
 */
package DrasaVio;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * The command-line service: runs each SQL statement typed on standard input (one a line) through
 * the driver and prints its rows, tab-separated under the column names, or its update count.
 */
public class Daemon {
    /**
     * Read only by checkLicense, which refuses while it is false.
     */
    protected boolean licensed;

    /** Called when no key verified: the service refuses to run. */
    protected void checkLicense(String type, String product) throws Exception {
        if (!licensed) {
            throw new Exception("No valid licence for " + product + " is installed (licence type: " + type
                + "); install one with " + CommandLine.LICENSE_OPTION + ".");
        }
    }

    public void start(String connectionString) throws Exception {
        // The driver registers itself with DriverManager when loaded.
        Class.forName("cdata.jdbc.googlesheets.GoogleSheetsDriver");
        // Connection and statement are closed once standard input ends.
        try (Connection c = DriverManager.getConnection("jdbc:googlesheets:" + connectionString);
                Statement st = c.createStatement()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String sql; (sql = in.readLine()) != null; ) {
                try {
                    if (sql.isBlank()) {
                        continue;
                    } else if (!st.execute(sql)) {
                        System.out.println(st.getUpdateCount() + " row(s) affected");
                        continue;
                    }
                    ResultSet rs = st.getResultSet();
                    int n = rs.getMetaData().getColumnCount();
                    // The first pass prints labels without calling next; each later pass reads one
                    // row, so two rows print three lines.
                    for (boolean head = true; head || rs.next(); head = false) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= n; i++) {
                            sb.append(i > 1 ? "\t" : "").append(head ? rs.getMetaData().getColumnLabel(i) : rs.getString(i));
                        }
                        System.out.println(sb);
                    }
                } catch (Exception e) {
                    // Only the message is printed, and reading continues with the next line.
                    System.out.println("Error: " + e.getMessage());
                }
            }
        }
    }
}
