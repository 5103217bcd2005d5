/*
 * Runs SQL through ScriptEngine against a local server that serves the CSV written in BeforeAll as
 * spreadsheet Shop, worksheet Sheet1. Both contexts share one access token obtained through the
 * RefreshOAuthAccessToken procedure. ctx treats row one as column names, while noHeader addresses
 * cells by column letter and row number. All tests work on the same server data, so rowRoundTrip
 * deletes the row it adds and the three CSV rows remain.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class GoogleOperationsTest {
    @TempDir
    static Path dir;
    static StandInServer server;
    static ConnectionContext ctx, noHeader;

    @BeforeAll
    static void start() throws Exception {
        Files.createDirectories(dir.resolve("Shop"));
        // ann's Price is quoted because it contains a comma.
        Files.writeString(dir.resolve("Shop/Sheet1.csv"), "Name,Qty,Price,Paid\nann,3,\"$1,234.50\",true\nbob,10,$5.00,false\ncy,6,$2.25,true\n");
        server = StandInServer.start(0, dir);
        // ctx must be set before run, which uses it for the procedure call.
        ctx = context("true");
        // The procedure returns the token under OAuthAuthToken, but it is stored as the
        // OAuthAccessToken property.
        String token = run("EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'r'")[0].get("OAuthAuthToken");
        ctx.setProperty("OAuthAccessToken", token);
        noHeader = context("false");
        noHeader.setProperty("OAuthAccessToken", token);
    }

    static ConnectionContext context(String header) throws SqlException {
        ConnectionContext c = new ConnectionContext("google");
        // Each context gets its own url, built from its Header value.
        c.url = "google-test-" + header;
        ConnectionStringParser.parse("ProxyAutoDetect=false;ProxyServer=127.0.0.1;ProxyPort=" + server.getPort() + ";SSLCert=" + server.getCertificatePath()
            + ";Spreadsheet=Shop;TypeDetectionScheme=RowScan;RowScanDepth=15;OAuthClientId=id;OAuthClientSecret=s;Header=" + header).forEach(c::setProperty);
        return c;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Record[] run(String sql, Object... params) throws SqlException {
        return run(ctx, sql, params);
    }

    static Record[] run(ConnectionContext c, String sql, Object... params) throws SqlException {
        List<Parameter> ps = new ArrayList<Parameter>();
        // params alternate name and value, so an odd count runs past the end of the array.
        for (int i = 0; i < params.length; i += 2) {
            ps.add(new Parameter((String) params[i], params[i + 1]));
        }
        // runStatement receives a one-element array it can write an affected count into; this
        // helper ignores that count.
        return new ScriptEngine(c, new QueryState(0, SqlCommand.parse(sql), ps, c)).runStatement(new int[1]);
    }

    static String column(Record[] rows, String name) {
        StringBuilder sb = new StringBuilder();
        for (Record r : rows) {
            sb.append(sb.length() > 0 ? "," : "").append(r.get(name));
        }
        return sb.toString();
    }

    @Test
    void structuredQueryFromWhere() throws Exception {
        Record p = new Record();
        String sql = "SELECT * FROM t WHERE (Id = 'x' AND [First Name] = 'a b') OR Qty <> @q ORDER BY Qty DESC LIMIT 5 OFFSET 10";
        CriteriaMapper.mapCriteria(new ScriptEngine(ctx, new QueryState(0, SqlCommand.parse(sql), List.of(new Parameter("@q", 3)), ctx)), p,
            new String[] { "GSheetCriteria", "MaxResults", "Start", "OrderBy" });
        // Worked mapping: the Id term is dropped, [First Name] becomes firstname, and <> with @q =
        // 3 becomes qty != 3. LIMIT 5 becomes MaxResults 5, OFFSET 10 becomes Start 11 because
        // Start counts from 1, and ORDER BY Qty DESC becomes column:qty with Reverse true.
        assertEquals("(firstname = \"a b\" or qty != 3) 5 11 column:qty true",
            String.join(" ", p.get("GSheetCriteria"), p.get("MaxResults"), p.get("Start"), p.get("OrderBy"), p.get("Reverse")));
        // LIKE has no structured-query form, so query() refuses it.
        assertThrows(SqlException.class, () -> CriteriaMapper.query(SqlCommand.parse("SELECT * FROM t WHERE a LIKE 'x%'").getSelect().where, null, false));
    }

    @Test
    void rowScanTypes() throws Exception {
        for (String t : "int:-12 long:12345678901 double:1.5e3 boolean:TRUE currency:$1,234.50 datetime:3/31/2015 string:x1".split(" ")) {
            // Each token is type:sample, and the text after the first colon is the sample: for
            // example, "$1,234.50" is currency and "x1" falls back to string.
            assertEquals(t.split(":")[0], googlesheetsadoSysTableColumns.typeOf(t.substring(t.indexOf(':') + 1)));
        }
        // merge widens two types to one that holds both: currency holds int, and int and boolean
        // meet only at string.
        assertEquals("currency", googlesheetsadoSysTableColumns.merge("currency", "int"));
        assertEquals("string", googlesheetsadoSysTableColumns.merge("int", "boolean"));
        Record[] cols = run("SELECT * FROM sys_tablecolumns WHERE TableName = 'Sheet1'");
        // Id comes first as the key. Qty cells (3, 10, 6) scan as int, Price as currency, which is
        // listed as decimal, and Paid as boolean.
        assertEquals("Id,Name,Qty,Price,Paid string,string,int,decimal,boolean", column(cols, "ColumnName") + " " + column(cols, "DataType"));
        assertTrue(cols[0].get("other:feedlink").startsWith("https://spreadsheets.google.com/feeds/worksheets/"));
    }

    @Test
    void rowRoundTrip() throws Exception {
        // The insert returns the new row's Id, a list-feed link that is reused below to address
        // the row.
        String link = run("INSERT INTO Sheet1 (Name, Qty, Price, Paid) VALUES ('dan', 7, '$3.00', 'false')")[0].get("Id");
        assertTrue(link.startsWith("https://spreadsheets.google.com/feeds/list/"));
        Record[] rows = run("SELECT * FROM Sheet1 WHERE Qty >= @q AND Paid = 'true' ORDER BY Qty DESC", "@q", 3);
        // Paid rows with Qty ≥ 3, in descending Qty order, are cy (6) and ann (3); dan and bob are
        // unpaid. Price comes back without the dollar sign.
        assertEquals("cy,ann 1,234.50", column(rows, "Name") + " " + rows[1].get("Price"));
        run("UPDATE Sheet1 SET Qty = 8 WHERE Name = 'dan'");
        assertEquals("8", run("SELECT * FROM Sheet1 WHERE Id = @id", "@id", link)[0].get("Qty"));
        run("DELETE FROM Sheet1 WHERE Id = @id", "@id", link);
        // After the delete only the CSV rows remain, and OFFSET 1 skips ann, so bob is returned.
        assertEquals("ann,bob,cy bob", column(run("SELECT * FROM Sheet1"), "Name") + " " + column(run("SELECT * FROM Sheet1 LIMIT 1 OFFSET 1"), "Name"));
    }

    @Test
    void rangesWithoutHeader() throws Exception {
        // Without a header, Id is the sheet row number. In range A1:B3, row 2 column A holds ann,
        // and row 3 column B holds bob's 10, because row 1 holds the header text.
        assertEquals("ann 10", run(noHeader, "SELECT * FROM [Sheet1#a1:b3] WHERE Id = 2")[0].get("A") + " " + run(noHeader, "SELECT * FROM Sheet1 WHERE Id = 3")[0].get("B"));
        // Row 4 is cy's row, and B is its Qty cell.
        run(noHeader, "UPDATE Sheet1 SET B = 4 WHERE Id = 4");
        assertEquals("4", column(run(noHeader, "SELECT * FROM [Sheet1#B4]"), "B"));
        // In this mode, filtering on any cell other than Id is refused.
        assertThrows(SqlException.class, () -> run(noHeader, "SELECT * FROM Sheet1 WHERE A = 'ann'"));
    }
}
