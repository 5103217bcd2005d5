/*
 * Unit tests for CacheConnection and CacheSchema on an in-memory SQLite database. ctx seeds the
 * static metadata cache with Sheet1's three columns so CacheSchema can resolve the table without a
 * server, and row builds DataRows with fixed lower-case names. Each write pass calls prepareTable,
 * then the row methods, then complete, before any query.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class CacheConnectionTest {
    static ConnectionContext ctx() {
        ConnectionContext ctx = new ConnectionContext("t");
        ctx.url = "cachetest";
        ctx.setProperty("CacheMetadata", "true");
        List<Record> cols = new ArrayList<Record>();
        for (String c : "Id string true,Name string false,N int false".split(",")) {
            String[] a = c.split(" ");
            Record r = new Record();
            r.set("ColumnName", a[0]);
            r.set("DataType", a[1]);
            r.set("IsKey", a[2]);
            cols.add(r);
        }
        // The entry is keyed by the context url, '|', and the table name in lower case.
        // CacheMetadata=true lets the schema read its columns from here.
        ConnectionContext.metadataCache.put("cachetest|sheet1", cols);
        return ctx;
    }

    static DataRow row(Object... v) {
        return new DataRow() {
            public int getColumnCount() { return v.length; }
            // The fourth name, other, appears only when four values are given. Metadata still ends
            // with three columns, so it is not kept.
            public String getColumnName(int i) { return "id name n other".split(" ")[i]; }
            public Object getValue(int i) { return v[i]; }
        };
    }

    static CacheSchema schema(String sql) throws Exception {
        return new CacheSchema(SqlCommand.parse(sql), ctx());
    }

    static String rows(CacheConnection c, String sql, Parameter... p) throws Exception {
        // Each row renders as column 1 then column 2 followed by ';', and release is called once
        // the rows are read.
        ResultSet r = c.executeQuery(sql, 0, Arrays.asList(p));
        String s = "";
        while (r.next()) {
            s += r.getString(1) + r.getString(2) + ";";
        }
        c.release();
        return s;
    }

    @Test
    void upsertUpdatesByKeyAndStoresMetadata() throws Exception {
        ConnectionContext ctx = ctx();
        CacheConnection c = new CacheConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        c.prepareTable("Sheet1", schema("SELECT * FROM [Sheet1#CACHE]"), false, false, ctx);
        c.upsertRow(row("a", "x", 1, "not cached"));
        c.upsertRow(row("b", "y", 2, null));
        // Upserting key a again replaces its Name with z, so the table holds az and by.
        c.upsertRow(row("a", "z", 3, null));
        c.complete(true);
        assertEquals("az;by;", rows(c, "SELECT Id, Name FROM Sheet1 ORDER BY Id"));
        c.prepareTable("Sheet1", schema("SELECT * FROM Sheet1"), false, false, null);
        // In this pass addRow stores only new keys: the existing a gives a row count of 0 and the
        // new c gives 1.
        c.addRow(row("a", "w", 4));
        assertEquals(0, c.getLastRowCount());
        c.addRow(row("c", "w", 4));
        assertEquals(1, c.getLastRowCount());
        c.complete(true);
        // @n binds by name and ? by position (p1 = 'b'), while '@n ?' inside quotes stays literal.
        // N > 2 keeps a (3) and c (4), and Id <> 'b' drops neither.
        assertEquals("az;cw;", rows(c, "SELECT Id, Name FROM Sheet1 WHERE N > @n AND Name <> '@n ?' AND Id <> ? ORDER BY Id", new Parameter("@n", 2), new Parameter("p1", "b")));
        // An unbound @missing fails with SqlException rather than matching nothing.
        assertThrows(SqlException.class, () -> c.executeUpdate("DELETE FROM Sheet1 WHERE Id = @missing", new ArrayList<Parameter>()));
        // Metadata lookup ignores table-name case and keeps column order, with N third.
        assertEquals("N", c.readMetadata("SHEET1").get(2).get("ColumnName"));
        c.renameTable("Sheet1", "Renamed");
        assertTrue(c.tableExists("Renamed") && !c.tableExists("Sheet1"));
        // Renaming moves the stored metadata along with the table.
        assertEquals(3, c.readMetadata("renamed").size());
        c.close();
    }

    @Test
    void failedBulkInsertRollsBack() throws Exception {
        CacheConnection c = new CacheConnection("org.sqlite.JDBC", "jdbc:sqlite::memory:");
        c.prepareTable("Sheet1", schema("SELECT * FROM Sheet1"), false, false, null);
        c.insertRow(row("a", "x", 1));
        c.complete(true);
        // With the last flag true, a committed pass leaves only its own rows, so by below replaces
        // ax. complete(false) undoes the whole pass and ax remains.
        c.prepareTable("Sheet1", schema("SELECT * FROM Sheet1"), false, true, null);
        c.beginBulkInsert();
        c.insertRow(row("b", "y", 2));
        c.complete(false);
        assertEquals("ax;", rows(c, "SELECT Id, Name FROM Sheet1"));
        c.prepareTable("Sheet1", schema("SELECT * FROM Sheet1"), false, true, null);
        c.upsertRow(row("b", "y", 2));
        c.complete(true);
        assertEquals("by;", rows(c, "SELECT Id, Name FROM Sheet1"));
        c.close();
    }

    @Test
    void schemaOfProjection() throws Exception {
        CacheSchema s = schema("SELECT Name AS Title, 'k' AS K FROM Sheet1");
        // An aliased projection doesn't read all columns; the alias becomes ColumnName and the
        // literal gets string.
        assertFalse(s.readsAllColumns());
        assertEquals("Title", s.getColumns().get(0).get("ColumnName"));
        assertEquals("string", s.getColumns().get(1).get("DataType"));
        // Naming all three columns in another order still counts as reading all of them.
        assertTrue(schema("SELECT N, Name, Id FROM Sheet1").readsAllColumns());
        // The key column comes from IsKey in the seeded metadata.
        assertEquals(Arrays.asList("Id"), schema("SELECT * FROM Sheet1").getKeyColumns());
    }
}
