/*
 * Runs end-to-end tests through DriverManager against a local HTTPS server that serves the CSV
 * files under dir/Shop as the worksheets of spreadsheet Shop. Every connection is made by connect,
 * which routes traffic through that server as proxy, trusts its certificate and signs in by
 * refresh token. Each test drives SQL through run and checks the rendered rows or the error text.
 * The worksheets are shared by all tests, and some tests write to Log.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Caching and local processing, through the driver against the stand-in. */
class CacheAndLocalProcessingTest {
    @TempDir
    static Path dir;
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("Shop"));
        Files.writeString(dir.resolve("Shop/Sheet1.csv"), "Name,Qty,Paid\nann,3,true\nbob,10,false\ncy,6,true\n");
        Files.writeString(dir.resolve("Shop/Other.csv"), "Name,City\nann,Oslo\nbob,Rome\n");
        Files.writeString(dir.resolve("Shop/Log.csv"), "Name,City\nzed,Oslo\n");
        // Cost mixes int and currency values, which merge to currency, so the cached values read
        // back as 1200 and 85.4.
        Files.writeString(dir.resolve("Shop/Prices.csv"), "Name,Cost\npen,1200\nink,$85.40\n");
        // Port 0 lets the server choose a free port, which connect reads back with getPort.
        server = StandInServer.start(0, dir);
        // Loading the driver class registers it, so DriverManager can serve jdbc:googlesheets
        // URLs.
        Class.forName("cdata.jdbc.googlesheets.GoogleSheetsDriver");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * A null db leaves CacheLocation out, which makes CACHE statements fail. more is appended
     * last, so tests can add properties.
     */
    static Connection connect(String db, String more) throws SQLException {
        return DriverManager.getConnection("jdbc:googlesheets:Spreadsheet=Shop;ProxyAutoDetect=false;ProxyServer=127.0.0.1;ProxyPort=" + server.getPort()
            + ";SSLCert=" + server.getCertificatePath() + ";InitiateOAuth=REFRESH;OAuthRefreshToken=r;OAuthClientId=i;OAuthClientSecret=s;OAuthSettingsLocation="
            + dir.resolve("oauth.txt") + (db == null ? "" : ";CacheLocation=" + dir.resolve(db)) + ";" + more);
    }

    /** The rows as `a,b;c,d`, or the update count. */
    static String run(Connection c, String sql) throws SQLException {
        Statement st = c.createStatement();
        // execute returns false for statements with no result set, and the update count is
        // returned as text. An empty result set gives an empty string.
        if (!st.execute(sql)) {
            return String.valueOf(st.getUpdateCount());
        }
        StringBuilder sb = new StringBuilder();
        for (ResultSet rs = st.getResultSet(); rs.next(); ) {
            sb.append(sb.length() > 0 ? ";" : "");
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                sb.append(i > 1 ? "," : "").append(rs.getString(i));
            }
        }
        return sb.toString();
    }

    static String error(Connection c, String sql) {
        // Returns the message of the SQLException the statement must throw; the test fails if none
        // is thrown.
        return assertThrows(SQLException.class, () -> run(c, sql)).getMessage();
    }

    @Test
    void localProcessing() throws Exception {
        try (Connection c = connect(null, "")) {
            // Joins, grouping, LIKE and expressions run locally over the fetched rows, which is
            // why they fail below once SupportEnhancedSQL is false.
            assertEquals("ann,Oslo;bob,Rome", run(c, "SELECT s.Name, o.City FROM Sheet1 s JOIN Other o ON s.Name = o.Name ORDER BY s.Name"));
            assertEquals("1,false;2,true", run(c, "SELECT COUNT(*) AS n, Paid FROM Sheet1 GROUP BY Paid ORDER BY Paid"));
            // cy matches LIKE and bob has Qty 10 > 8; ordering by Qty puts 10 before 6.
            assertEquals("bob;cy", run(c, "SELECT Name FROM Sheet1 WHERE Name LIKE 'c%' OR Qty > 8 ORDER BY Qty DESC"));
            assertEquals("ANN,3;BOB,3;CY,2", run(c, "SELECT UPPER(Name) AS u, LENGTH(Name) AS len FROM Sheet1"));
            // SUM(Qty) is 10 for false (bob) and 9 for true (ann 3 + cy 6), while COUNT is 1 and
            // 2. The two orderings therefore come out opposite.
            assertEquals("false;true", run(c, "SELECT Paid FROM Sheet1 GROUP BY Paid ORDER BY SUM(Qty) DESC"));
            assertEquals("true;false", run(c, "SELECT Paid FROM Sheet1 GROUP BY Paid ORDER BY COUNT(*) DESC"));
            // A misspelt name in GROUP BY or in the select list is reported by name.
            assertTrue(error(c, "SELECT Paid, COUNT(*) FROM Sheet1 GROUP BY Piad").contains("no such column: Piad"));
            assertTrue(error(c, "SELECT Nmae FROM Sheet1 GROUP BY Paid").contains("no such column: Nmae"));
        }
        try (Connection c = connect(null, "Header=false;PseudoColumns=*=ShowFormula")) {
            // Without a header the columns are letters, so B is Qty. Row 1 is the CSV's header
            // line, so Id 3 is bob's row with 10.
            assertEquals("10,true", run(c, "SELECT B, ShowFormula FROM Sheet1 WHERE ShowFormula = 'true' AND Id = 3"));
        }
        try (Connection c = connect(null, "SupportEnhancedSQL=false")) {
            // With SupportEnhancedSQL=false nothing is processed locally. A filter the server
            // can't take is refused, and GROUP BY, HAVING and JOIN each fail with a fixed message.
            assertTrue(error(c, "SELECT Name FROM Sheet1 WHERE Name LIKE 'c%'").contains("cannot be sent"));
            assertEquals("GROUP BY needs SupportEnhancedSQL=true.", error(c, "SELECT Paid FROM Sheet1 GROUP BY Paid"));
            assertEquals("HAVING needs SupportEnhancedSQL=true.", error(c, "SELECT Paid FROM Sheet1 HAVING Paid = 'true'"));
            assertEquals("JOIN needs SupportEnhancedSQL=true.", error(c, "SELECT s.Name FROM Sheet1 s JOIN Other o ON s.Name = o.Name"));
        }
    }

    @Test
    void cacheStatementsAndTransactions() throws Exception {
        try (Connection c = connect("t.db", "Logfile=" + dir.resolve("t.log"))) {
            // CACHE without a name fills a table named after the source and returns the number of
            // rows cached, 3.
            assertEquals("3", run(c, "CACHE SELECT * FROM Sheet1"));
            assertEquals("ann,3;bob,10;cy,6", run(c, "SELECT Name, Qty FROM Sheet1#CACHE"));
            run(c, "CACHE Prices SELECT * FROM Prices");
            assertEquals("1200;85.4", run(c, "SELECT Cost FROM Prices#CACHE"));
            run(c, "CACHE Some SELECT * FROM Sheet1 WHERE Name LIKE 'a%' OR LENGTH(Name) < 3");
            // The cached set is the filter's result: ann through LIKE and cy through LENGTH 2 < 3,
            // while bob's 3 is not.
            assertEquals("ann;cy", run(c, "SELECT Name FROM Some#CACHE"));
            run(c, "CACHE Towns WITH TRUNCATE SCHEMA ONLY SELECT * FROM Other");
            // SCHEMA ONLY creates the table with no rows.
            assertEquals("", run(c, "SELECT * FROM Towns#CACHE"));
            run(c, "CACHE Towns RENAME TO Places SELECT * FROM Other");
            // Places ends up with Other's rows even though Towns was empty.
            assertEquals("ann,bob", run(c, "SELECT Name FROM Places#CACHE").replace(";", ","));
            run(c, "CACHE BEGIN TRANSACTION t1");
            // Transaction names ignore case, so T1 clashes with the open t1.
            assertTrue(error(c, "CACHE BEGIN TRANSACTION T1").contains("already open"));
            run(c, "CACHE Kept TRANSACTION t1 SELECT * FROM Other");
            run(c, "CACHE ROLLBACK TRANSACTION t1");
            // A table cached inside the rolled-back transaction is gone, and the closed name can
            // no longer be committed.
            assertTrue(error(c, "SELECT * FROM Kept#CACHE").contains("no such table"));
            assertTrue(error(c, "CACHE COMMIT TRANSACTION t1").contains("does not exist"));
            run(c, "CREATE TABLE Strict#CACHE (Id VARCHAR(255) PRIMARY KEY, Name TEXT, Qty DECIMAL CHECK (Qty < 8))");
            // The CHECK rejects bob's Qty of 10. With CONTINUEONERROR the other rows stay, yet the
            // statement still ends in an error naming row [2], and the failure is logged.
            assertTrue(error(c, "CACHE Strict WITH CONTINUEONERROR SELECT * FROM Sheet1").startsWith("Failed to cache row [2]"));
            assertEquals("ann;cy", run(c, "SELECT Name FROM Strict#CACHE"));
            assertTrue(Files.readString(dir.resolve("t.log")).contains("Cache: [Strict] failed."));
        }
        try (Connection c = connect(null, "")) {
            // Without CacheLocation, CACHE statements are refused.
            assertTrue(error(c, "CACHE SELECT * FROM Sheet1").contains("Cache has not been configured"));
        }
    }

    @Test
    void autoCacheOfflineAndMetadata() throws Exception {
        try (Connection c = connect("a.db", "AutoCache=true;CacheMetadata=true;AutoIndex=true;IndexLocation=" + dir.resolve("idx"))) {
            // With AutoCache, a query on only some columns is refused and the message points to
            // CachePartial, while COUNT(*) and SELECT * go through and fill Other#CACHE.
            assertTrue(error(c, "SELECT Name FROM Other").contains("CachePartial"));
            assertEquals("2", run(c, "SELECT COUNT(*) AS n FROM Other"));
            assertEquals(2, run(c, "SELECT * FROM Other").split(";").length);
            assertEquals("ann,Oslo;bob,Rome", run(c, "SELECT Name, City FROM Other#CACHE"));
            assertTrue(Files.readString(dir.resolve("idx/Other.idx")).contains("column=City,string"));
        }
        // new connections with no sign-in: the columns come from the cache; Offline, the statements run there
        try (Connection c = DriverManager.getConnection("jdbc:googlesheets:CacheMetadata=true;CacheLocation=" + dir.resolve("a.db"))) {
            // With CacheMetadata alone, the columns come from a.db, so the #TEMP row has Id, Name
            // and City, with the unset ones null.
            run(c, "INSERT INTO Other#TEMP (Name) VALUES ('x')");
            assertEquals("null,x,null", run(c, "SELECT * FROM Other#TEMP"));
        }
        try (Connection c = DriverManager.getConnection("jdbc:googlesheets:Offline=true;CacheLocation=" + dir.resolve("a.db"))) {
            // Offline, writes change a.db directly. TRUNCATE reports 0 here, and sys_tables and
            // sys_tablecolumns answer from the cache in direct mode.
            assertEquals("1", run(c, "INSERT INTO Other (Name, City) VALUES ('eve', 'Lima')"));
            assertEquals("eve", run(c, "SELECT Name FROM Other WHERE City = 'Lima'"));
            assertEquals("0", run(c, "TRUNCATE Other"));
            assertEquals("Other", run(c, "SELECT TableName FROM sys_tables"));
            assertEquals("Id;Name;City", run(c, "SELECT ColumnName FROM sys_tablecolumns WHERE TableName = 'Other'"));
        }
        // a batch goes where its single statement goes
        for (String r : new String[] { "CacheMetadata=true;Other#TEMP", "CacheMetadata=true;Other#CACHE", "Offline=true;Other" }) {
            // Each entry holds a connection setting and a target table, split at ';'. City carries
            // the setting, so each pass's rows are told apart from rows inserted earlier into the
            // same cache.
            String[] p = r.split(";");
            try (Connection c = DriverManager.getConnection("jdbc:googlesheets:" + p[0] + ";CacheLocation=" + dir.resolve("a.db"))) {
                PreparedStatement ps = c.prepareStatement("INSERT INTO " + p[1] + " (Name, City) VALUES (?, '" + p[0] + "')");
                ps.setString(1, "fay");
                ps.addBatch();
                ps.setString(1, "gil");
                ps.addBatch();
                // Each of the two batched inserts counts one row, whichever store it lands in.
                assertArrayEquals(new int[] { 1, 1 }, ps.executeBatch());
                assertEquals("fay;gil", run(c, "SELECT Name FROM " + p[1] + " WHERE City = '" + p[0] + "'"));
            }
        }
        try (Connection c = connect("b.db", "AutoCache=true;CachePartial=true")) {
            run(c, "SELECT s.Name, o.City FROM Sheet1 s JOIN Other o ON s.Name = o.Name");
            run(c, "SELECT Name FROM Sheet1");
            run(c, "SELECT Name FROM Sheet1");
            // Repeated reads leave each name once. SELECT * shows one value per row, so only the
            // queried Name column was cached.
            assertEquals("ann;bob;cy", run(c, "SELECT * FROM Sheet1#CACHE"));
        }
    }

    @Test
    void queryCacheAndReset() throws Exception {
        // QueryCache=60 keeps c's result for the repeated query. After other changes zed's City to
        // Pisa, c still sees Oslo while other, with no query cache, sees Pisa.
        try (Connection c = connect(null, "QueryCache=60"); Connection other = connect(null, "")) {
            assertEquals("Oslo", run(c, "SELECT City FROM Log WHERE Name = 'zed'"));
            assertEquals("cy", run(c, "SELECT Name FROM Sheet1 WHERE Name LIKE 'c%'"));
            run(other, "UPDATE Log SET City = 'Pisa' WHERE Name = 'zed'");
            assertEquals("Oslo", run(c, "SELECT City FROM Log WHERE Name = 'zed'"));
            assertEquals("Pisa", run(other, "SELECT City FROM Log WHERE Name = 'zed'"));
            // RESET LIMIT 1 trims the metadata cache, which is static and shared by every
            // connection; after Other is read it holds one entry.
            run(c, "RESET LIMIT 1");
            run(c, "SELECT * FROM Other");
            assertEquals(1, ConnectionContext.metadataCache.size());
            run(c, "RESET LIMIT 1000");
            // RESET ALL empties the cache.
            run(c, "RESET ALL");
            assertTrue(ConnectionContext.metadataCache.isEmpty());
        }
    }

    @Test
    void tempTablesAndUpdategrams() throws Exception {
        try (Connection c = connect(null, "")) {
            // LastResultInfo#TEMP has no rows before any write.
            assertTrue(error(c, "SELECT * FROM LastResultInfo#TEMP").contains("no results"));
            run(c, "INSERT INTO Log#TEMP (Name, City) VALUES ('gus', 'Bern')");
            run(c, "INSERT INTO Log#TEMP (Name, City) VALUES ('hal', 'Graz')");
            // Inserting from the #TEMP table sends both staged rows. LastResultInfo then lists
            // each new row's Id, which the server gives as an https URL.
            assertEquals("2", run(c, "INSERT INTO Log (Name, City) SELECT Name, City FROM Log#TEMP"));
            assertTrue(run(c, "SELECT Id, Name FROM LastResultInfo#TEMP").matches("https://\\S+,gus;https://\\S+,hal"));
            // A sync with only after elements inserts rows.
            run(c, "<sync><after><Log Name='ivy' City='Rome'/><Log Name='jo' City='Rome'/></after></sync>");
            assertEquals("ivy;jo", run(c, "SELECT Name FROM Log WHERE City = 'Rome'"));
            // The before elements pick rows by attribute and the after elements, pair by pair,
            // give the new values, so ivy moves to Kyiv and jo to Lyon.
            run(c, "<sync><before><Log Name='ivy'/><Log Name='jo'/></before><after><Log City='Kyiv'/><Log City='Lyon'/></after></sync>");
            assertEquals("Kyiv;Lyon", run(c, "SELECT City FROM Log WHERE Name = 'ivy' OR Name = 'jo'"));
            // Two syncs in one statement need EnableMultipleSyncs.
            assertTrue(error(c, "<r><sync><before><Log Name='jo'/></before></sync><sync/></r>").contains("EnableMultipleSyncs"));
        }
        try (Connection c = connect(null, "EnableMultipleSyncs=true")) {
            String e = error(c, "<r><sync><before><Log Name='jo'/></before></sync><sync><before><Nope A='1'/></before></sync></r>");
            // The error names the failing sync by its 1-based position. The first sync's deletion
            // of jo still stands, as the empty result below shows.
            assertTrue(e.startsWith("Updategrams error: Sync[2]"), e);
            // A sync with only before elements deletes the matching rows.
            run(c, "<sync><before><Log Name='gus'/><Log Name='ivy'/></before></sync>");
            assertEquals("", run(c, "SELECT Name FROM Log WHERE Name = 'jo' OR Name = 'gus' OR Name = 'ivy'"));
        }
        // local processing doesn't load Sheet1 over the staged Sheet1#TEMP
        try (Connection c = connect(null, "TempDbPath=" + dir.resolve("tmp.db"))) {
            run(c, "INSERT INTO Sheet1#TEMP (Name) VALUES ('dan')");
            // GROUP BY makes the driver process Sheet1 locally.
            run(c, "SELECT COUNT(*) AS n FROM Sheet1 GROUP BY Paid");
            assertEquals("dan", run(c, "SELECT Name FROM Sheet1#TEMP"));
        }
    }
}
