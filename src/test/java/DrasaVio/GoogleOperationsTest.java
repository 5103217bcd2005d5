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
        Files.writeString(dir.resolve("Shop/Sheet1.csv"), "Name,Qty,Price,Paid\nann,3,\"$1,234.50\",true\nbob,10,$5.00,false\ncy,6,$2.25,true\n");
        server = StandInServer.start(0, dir);
        ctx = context("true");
        ctx.setProperty("OAuthAccessToken", run("EXEC RefreshOAuthAccessToken OAuthRefreshToken = 'r'")[0].get("OAuthAuthToken"));
        noHeader = context("false");
        noHeader.setProperty("OAuthAccessToken", ctx.getProperty("OAuthAccessToken"));
    }

    static ConnectionContext context(String header) {
        ConnectionContext c = new ConnectionContext("google");
        c.url = "google-test-" + header;
        String[] props = { "ProxyAutoDetect", "false", "ProxyServer", "127.0.0.1", "ProxyPort", "" + server.getPort(), "SSLCert",
            server.getCertificatePath().toString(), "Spreadsheet", "Shop", "Header", header, "TypeDetectionScheme", "RowScan",
            "RowScanDepth", "15", "OAuthClientId", "id", "OAuthClientSecret", "secret" };
        for (int i = 0; i < props.length; i += 2) {
            c.setProperty(props[i], props[i + 1]);
        }
        return c;
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static Record[] run(String sql, Object... params) throws SqlException {
        return run(ctx, sql, params);
    }

    static Record[] run(ConnectionContext ctx, String sql, Object... params) throws SqlException {
        List<Parameter> ps = new ArrayList<Parameter>();
        for (int i = 0; i < params.length; i += 2) {
            ps.add(new Parameter((String) params[i], params[i + 1]));
        }
        return new ScriptEngine(ctx, new QueryState(0, SqlCommand.parse(sql), ps, ctx)).runStatement(new int[1]);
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
        assertEquals("(firstname = \"a b\" or qty != 3)", p.get("GSheetCriteria"));
        assertEquals("5 11 column:qty true", p.get("MaxResults") + " " + p.get("Start") + " " + p.get("OrderBy") + " " + p.get("Reverse"));
        assertThrows(SqlException.class, () -> CriteriaMapper.query(SqlCommand.parse("SELECT * FROM t WHERE a LIKE 'x%'").getSelect().where, null));
    }

    @Test
    void rowScanTypes() throws Exception {
        assertEquals("int long double boolean currency datetime string", String.join(" ", googlesheetsadoSysTableColumns.typeOf("-12"),
            googlesheetsadoSysTableColumns.typeOf("12345678901"), googlesheetsadoSysTableColumns.typeOf("1.5e3"), googlesheetsadoSysTableColumns.typeOf("TRUE"),
            googlesheetsadoSysTableColumns.typeOf("$1,234.50"), googlesheetsadoSysTableColumns.typeOf("3/31/2015"), googlesheetsadoSysTableColumns.typeOf("x1")));
        assertEquals("double currency string", String.join(" ", googlesheetsadoSysTableColumns.merge("int", "double"),
            googlesheetsadoSysTableColumns.merge("currency", "int"), googlesheetsadoSysTableColumns.merge("int", "boolean")));
        Record[] cols = run("SELECT * FROM sys_tablecolumns WHERE TableName = 'Sheet1'");
        assertEquals("Id,Name,Qty,Price,Paid", column(cols, "ColumnName"));
        assertEquals("string,string,int,decimal,boolean", column(cols, "DataType"));
        assertTrue(cols[0].get("other:feedlink").startsWith("https://spreadsheets.google.com/feeds/worksheets/"));
    }

    @Test
    void rowRoundTrip() throws Exception {
        String link = run("INSERT INTO Sheet1 (Name, Qty, Price, Paid) VALUES ('dan', 7, '$3.00', 'false')")[0].get("Id");
        assertTrue(link.startsWith("https://spreadsheets.google.com/feeds/list/"));
        Record[] rows = run("SELECT * FROM Sheet1 WHERE Qty >= @q AND Paid = 'true' ORDER BY Qty DESC", "@q", 3);
        assertEquals("cy,ann 1,234.50", column(rows, "Name") + " " + rows[1].get("Price"));
        run("UPDATE Sheet1 SET Qty = 8 WHERE Name = 'dan'");
        assertEquals("8", run("SELECT * FROM Sheet1 WHERE Id = @id", "@id", link)[0].get("Qty"));
        run("DELETE FROM Sheet1 WHERE Id = @id", "@id", link);
        assertEquals("ann,bob,cy", column(run("SELECT * FROM Sheet1"), "Name"));
        assertEquals("bob", column(run("SELECT * FROM Sheet1 LIMIT 1 OFFSET 1"), "Name"));
    }

    @Test
    void rangesWithoutHeader() throws Exception {
        assertEquals("ann 10", run(noHeader, "SELECT * FROM [Sheet1#A2:B3] WHERE Id = 2")[0].get("A") + " " + run(noHeader, "SELECT * FROM Sheet1 WHERE Id = 3")[0].get("B"));
        run(noHeader, "UPDATE Sheet1 SET B = 4 WHERE Id = 4");
        assertEquals("4", run(noHeader, "SELECT * FROM [Sheet1#B4:B4]")[0].get("B"));
        assertThrows(SqlException.class, () -> run(noHeader, "SELECT * FROM Sheet1 WHERE A = 'ann'"));
    }
}
