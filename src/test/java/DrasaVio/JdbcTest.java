/*
 * Drives the driver through java.sql against a local server that serves a two-row Sheet1 in
 * spreadsheet Shop. BeforeAll opens a first connection only to run RefreshOAuthAccessToken, then
 * appends the token to url and opens the shared connection most tests use. The tests share that
 * connection and the sheet's rows, so each one writes its own names or Qty values, and filters
 * keep it from reading rows other tests added. Coverage takes in parameters, batches, quoting,
 * headerless sheets, metadata, views, system tables, procedures, read-only mode, and merging
 * Properties with the URL.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.*;
import java.util.Properties;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class JdbcTest {
    @TempDir
    static Path dir;
    static StandInServer server;
    static Connection conn;
    static String url;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("Shop"));
        Files.writeString(dir.resolve("Shop/Sheet1.csv"), "Name,Qty,Paid,Date\nann,3,TRUE,2024-01-05\nbob,10,FALSE,2024-01-07\n");
        server = StandInServer.start(0, dir);
        // Loading the driver class registers it with DriverManager.
        Class.forName("cdata.jdbc.googlesheets.GoogleSheetsDriver");
        url = "jdbc:googlesheets:Spreadsheet=Shop;ProxyAutoDetect=false;ProxyServer=127.0.0.1;ProxyPort=" + server.getPort() + ";SSLCert="
            + server.getCertificatePath() + ";CacheLocation=" + dir.resolve("cache.db") + ";OAuthClientId=id;OAuthClientSecret=s;Other='IncludeDualTable=true;Timeout=20'";
        try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement().executeQuery("EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'r'")) {
            r.next();
            // url keeps the token, so later tests that extend it open signed connections.
            conn = DriverManager.getConnection(url += ";OAuthAccessToken=" + r.getString("OAuthAuthToken"));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        conn.close();
        server.stop();
    }

    @Test
    void selectWithParameter() throws Exception {
        PreparedStatement st = conn.prepareStatement("SELECT Name, Qty, Date FROM Sheet1 WHERE Name = ?");
        st.setString(1, "bob");
        ResultSet r = st.executeQuery();
        assertTrue(r.next());
        assertEquals(10, r.getInt("Qty"));
        // The Date cell is read as a Timestamp at midnight.
        assertEquals(Timestamp.valueOf("2024-01-07 00:00:00"), r.getTimestamp("Date"));
        // Column 2 is Qty, which row scanning types as INTEGER.
        assertEquals(Types.INTEGER, r.getMetaData().getColumnType(2));
        assertFalse(r.next());
        // Calling next() again after the last row still returns false.
        assertFalse(r.next());
        PreparedStatement unset = conn.prepareStatement("SELECT Name FROM Sheet1 WHERE Name = ?");
        // Executing with an unbound ? fails with a message about the missing parameter.
        assertTrue(assertThrows(SQLException.class, unset::executeQuery).getMessage().contains("No value was given for the parameter"));
    }

    @Test
    void insertAndBatch() throws Exception {
        assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO Sheet1 (Name, Qty) VALUES ('cy', 6)"));
        // The named @name and the ? bind by position: @name is index 1 and ? is index 2.
        PreparedStatement st = conn.prepareStatement("INSERT INTO Sheet1 (Name, Qty) VALUES (@name, ?)");
        for (String name : new String[] { "dee", "eve" }) {
            st.setObject(1, name);
            st.setInt(2, 7);
            st.addBatch();
        }
        assertArrayEquals(new int[] { 1, 1 }, st.executeBatch());
        ResultSet r = conn.createStatement().executeQuery("SELECT Name FROM Sheet1 WHERE Qty = 7");
        // Both batched rows come back, since no other test writes Qty 7.
        assertTrue(r.next() && r.next());
    }

    @Test
    void updateAndDeleteOnlyTheSelectedRows() throws Exception {
        Statement st = conn.createStatement();
        st.executeUpdate("INSERT INTO Sheet1 (Name, Qty) VALUES ('fay', 1)");
        st.executeUpdate("INSERT INTO Sheet1 (Name, Qty) VALUES ('gus', 2)");
        // A LIKE that matches nothing deletes nothing and returns 0.
        assertEquals(0, st.executeUpdate("DELETE FROM Sheet1 WHERE Name LIKE 'zz%'"));
        // 'zz' matches no row, so only fay changes; the filter keeps ann at Qty 3.
        assertEquals(1, st.executeUpdate("UPDATE Sheet1 SET Qty = 5 WHERE Name IN ('fay', 'zz')"));
        assertEquals(1, st.executeUpdate("UPDATE Sheet1 SET Qty = 6 WHERE UPPER(Name) = 'GUS'"));
        assertEquals("3 5 6", first("SELECT Qty FROM Sheet1 WHERE Name = 'ann'") + " " + first("SELECT Qty FROM Sheet1 WHERE Name = 'fay'") + " " + first("SELECT Qty FROM Sheet1 WHERE Name = 'gus'"));
        // Each name is queued in both batches, but the update batch runs before the delete batch,
        // so gus reads 8 between them.
        PreparedStatement up = conn.prepareStatement("UPDATE Sheet1 SET Qty = ? WHERE Name = ?"), del = conn.prepareStatement("DELETE FROM Sheet1 WHERE Name = ?");
        for (String name : new String[] { "fay", "gus" }) {
            up.setInt(1, 8);
            up.setString(2, name);
            up.addBatch();
            del.setString(1, name);
            del.addBatch();
        }
        assertArrayEquals(new int[] { 1, 1 }, up.executeBatch());
        assertEquals("8", first("SELECT Qty FROM Sheet1 WHERE Name = 'gus'"));
        assertArrayEquals(new int[] { 1, 1 }, del.executeBatch());
        assertFalse(st.executeQuery("SELECT Name FROM Sheet1 WHERE Qty = 8").next());
    }

    @Test
    void valuesStoredAsGiven() throws Exception {
        // A doubled single quote in a literal becomes one quote, while double quotes inside
        // single-quoted text are kept as they are.
        conn.createStatement().executeUpdate("INSERT INTO Sheet1 (Name, Qty) VALUES ('''single''', 20)");
        conn.createStatement().executeUpdate("INSERT INTO Sheet1 (Name, Qty) VALUES ('\"double\"', 21)");
        PreparedStatement st = conn.prepareStatement("INSERT INTO Sheet1 (Name, Qty) VALUES (?, ?)");
        st.setString(1, "'bound'");
        st.setInt(2, 22);
        st.executeUpdate();
        // The null binding reads back as an empty string, which gives the final empty entry.
        st.setNull(1, Types.VARCHAR);
        st.setInt(2, 23);
        st.executeUpdate();
        // ORDER BY Qty returns the four rows in the order 20 to 23.
        ResultSet r = conn.createStatement().executeQuery("SELECT Name FROM Sheet1 WHERE Qty >= 20 ORDER BY Qty");
        String names = "";
        while (r.next()) {
            names += r.getString(1) + ";";
        }
        assertEquals("'single';\"double\";'bound';;", names);
    }

    @Test
    void headerlessEmptyWorksheet() throws Exception {
        // The connection with Header=false is separate from the shared one and is closed by the
        // try.
        try (Connection c = DriverManager.getConnection(url + ";Header=false")) {
            Statement st = c.createStatement();
            st.execute("EXEC AddWorksheet Worksheet = 'Trips', NumColumns = '4', NumRows = '20'");
            // Without a header, Id names the row and A and B name its cells.
            assertEquals(1, st.executeUpdate("INSERT INTO Trips (Id, A, B) VALUES (1, 'City', 'Days')"));
            // Column Z lies past Sheet1's four data columns, yet the update still reports one row.
            assertEquals(1, st.executeUpdate("UPDATE Sheet1 SET Z = 'x' WHERE Id = 2"));
            ResultSet r = st.executeQuery("SELECT * FROM Trips");
            assertTrue(r.next());
            // Trips reports five columns: Id plus A to D from NumColumns 4.
            assertEquals("City Days 5", r.getString("A") + " " + r.getString("B") + " " + r.getMetaData().getColumnCount());
        }
    }

    @Test
    void metadata() throws Exception {
        // The pattern "sheet%" matches Sheet1 whatever its case, and "Q%" below matches only Qty.
        ResultSet t = conn.getMetaData().getTables(null, null, "sheet%", new String[] { "TABLE" });
        assertTrue(t.next());
        assertEquals("Sheet1", t.getString("TABLE_NAME"));
        ResultSet c = conn.getMetaData().getColumns(null, null, "Sheet1", "Q%");
        assertTrue(c.next());
        assertEquals("Qty", c.getString("COLUMN_NAME"));
        assertEquals(Types.INTEGER, c.getInt("DATA_TYPE"));
        assertFalse(c.next());
    }

    static String first(String sql) throws SQLException {
        ResultSet r = conn.createStatement().executeQuery(sql);
        r.next();
        return r.getString(1);
    }

    @Test
    void viewsSystemTablesAndProcedures() throws Exception {
        assertEquals("Shop", first("SELECT Name FROM Spreadsheets"));
        // Spreadsheets is a view, so a DELETE on it is refused.
        assertTrue(assertThrows(SQLException.class, () -> conn.createStatement().execute("DELETE FROM Spreadsheets WHERE Id = 'x'")).getMessage().contains("Views cannot be updated"));
        assertEquals("Sheet1", first("SELECT TableName FROM sys_tables"));
        assertEquals("true", first("EXEC AddWorksheet Worksheet = 'Plans'"));
        // The new worksheet appears in asys_tables, and LIKE 'p%' matches Plans whatever its case.
        assertEquals("Plans", first("SELECT TableName FROM asys_tables WHERE TableName LIKE 'p%'"));
        // The procedure is found from its lower-case name, and its parameter with default 10 is
        // NumColumns.
        assertEquals("NumColumns", first("SELECT ParameterName FROM asys_procedureparameters WHERE ProcedureName = 'addworksheet' AND DefaultValue = '10'"));
        // dual exists because Other sets IncludeDualTable=true.
        assertEquals("X", first("SELECT DUMMY FROM dual"));
        // DownloadDocument refuses to run without an ID or Title input.
        assertTrue(assertThrows(SQLException.class, () -> conn.createStatement().execute("EXEC DownloadDocument LocalFile = 'x.csv'")).getMessage().contains("Set ID or Title"));
        // In read-only mode a procedure that changes data is refused, and finally restores write
        // mode on the shared connection.
        conn.setReadOnly(true);
        try {
            assertThrows(SQLException.class, () -> conn.createStatement().execute("EXEC DeleteWorksheet Worksheet = 'Plans'"));
        } finally {
            conn.setReadOnly(false);
        }
    }

    @Test
    void booleans() throws Exception {
        // Boolean literals in either case match the TRUE/FALSE cells.
        assertEquals("ann", first("SELECT Name FROM Sheet1 WHERE Paid = true"));
        assertEquals("bob", first("SELECT Name FROM Sheet1 WHERE Paid = FALSE"));
    }

    @Test
    void systemTablesAnswerTheirSql() throws Exception {
        // Worked example: the non-key columns in descending order are Qty, Paid, Name, Date, and
        // OFFSET 1 skips Qty, leaving Paid.
        assertEquals("Paid", first("SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Sheet1' AND IsKey = false ORDER BY ColumnName DESC LIMIT 1 OFFSET 1"));
        // sys_data reads the table named in Table. bob is first because other tests' rows are
        // appended after the CSV rows.
        assertEquals("bob", first("SELECT Name FROM sys_data WHERE Table = 'Sheet1' AND Qty > 5"));
        assertFalse(conn.createStatement().executeQuery("SELECT * FROM sys_connect").next());
        // sys_tablecolumns refuses to run without a TableName input.
        assertEquals("Missing required input: TableName", assertThrows(SQLException.class, () -> first("SELECT * FROM sys_tablecolumns")).getMessage());
        // A column unknown to the system table fails with "no such column".
        assertTrue(assertThrows(SQLException.class, () -> first("SELECT DataType FROM sys_tables")).getMessage().contains("no such column: DataType"));
    }

    @Test
    void propertiesMergeWithTheUrl() throws Exception {
        Properties p = new Properties();
        // The key "Read Only", with its space, still sets read-only mode.
        p.setProperty("Read Only", "true");
        p.setProperty("timeout", "9");
        try (Connection c = DriverManager.getConnection("jdbc:googlesheets:Spreadsheet=Shop", p)) {
            assertTrue(c.isReadOnly());
        }
        // The URL's Readonly=false overrides the Properties value under this second URL prefix.
        try (Connection c = DriverManager.getConnection("jdbc:cdata:googlesheets:Readonly=false", p)) {
            assertFalse(c.isReadOnly());
        }
        String info = "";
        for (DriverPropertyInfo i : DriverManager.getDriver("jdbc:googlesheets:").getPropertyInfo("jdbc:googlesheets:Header=false;Timeout=5", p)) {
            // Names come back in lower case, and URL values win over Properties: timeout is 5, not
            // 9.
            info += i.name.matches("header|timeout") ? i.name + "=" + i.value + ";" : "";
        }
        assertEquals("header=false;timeout=5;", info);
        // A Timeout that is not a number is refused when connecting.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:googlesheets:Timeout=soon"));
    }
}
