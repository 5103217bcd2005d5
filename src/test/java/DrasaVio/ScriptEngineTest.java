package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptEngineTest {
    @TempDir
    static Path dir;

    static ScriptEngine engine(String sql, String script) throws Exception {
        Files.writeString(dir.resolve("Test.rsb"), "<rsb:script xmlns:rsb='x'><!-- c --><rsb:info title=T><input name=Name required=true/>"
            + "<input name=Kind default=Sheet/></rsb:info><rsb:check attr=_input.Opt><rsb:set attr=out value=\"[Name | tolower()]-[_input.Kind]&amp;\"/>"
            + "<rsb:else><rsb:set attr=out value=\"[Opt | def('none')]\"/></rsb:else></rsb:check><rsb:script method=GET><rsb:set attr=m value=get /></rsb:script>"
            + "<rsb:call op=EchoOperation out=o ignoreprefix=ggl><rsb:push item=o/></rsb:call></rsb:script>");
        Files.writeString(dir.resolve("items.RSD"), "<rsb:script><rsb:script method=GET><rsb:set attr=Id value=r1/></rsb:script>"
            + "<rsb:call op=EchoOperation out=o><rsb:push item=o/></rsb:call></rsb:script>");
        ConnectionContext c = ConnectionContextTest.context("Location", dir.toString());
        c.queryState = new QueryState(0, SqlCommand.parse(sql), List.of(new Parameter("@n", "x")), c);
        return new ScriptEngine(c, c.queryState);
    }

    @Test
    void readInfoTakesUnquotedAttributes() throws Exception {
        ScriptRepository r = ScriptRepository.getDefault();
        List<Record> info = ScriptEngine.readInfo(r.getScript("AUTHENTICATE.RSB"));
        assertEquals("Authenticate", info.get(0).get("info:title"));
        assertEquals("User,input,true,", info.get(1).get("name") + "," + info.get(1).get("kind") + "," + info.get(1).get("required") + "," + info.get(0).get("info:methods"));
        info = ScriptEngine.readInfo(r.getScript("DOWNLOADDOCUMENT.RSB"));
        assertEquals("PDF", info.get(3).get("default"));
        assertEquals("Size,output,long", info.get(9).get("ColumnName") + "," + info.get(9).get("kind") + "," + info.get(9).get("DataType"));
        assertEquals("GET,MERGE,POST,DELETE", ScriptEngine.readInfo(r.getScript("SYS_DATA.RSD")).get(0).get("info:methods"));
    }

    @Test
    void runScriptSetsChecksCallsAndPushes() throws Exception {
        ScriptEngine e = engine("SELECT 1", null);
        Record in = new Record();
        in.set("Name", "ABC");
        in.set("Opt", "y");
        Record row = e.runScript("test.rsb", "GET", in)[0];
        assertEquals("abc-Sheet&,get", row.get("echo") + "," + row.get("m"));
        in = new Record();
        in.set("Name", "ABC");
        row = e.runScript("test.rsb", "POST", in)[0];
        assertEquals("none,null", row.get("out") + "," + row.get("m"));
        assertEquals("Missing required input: Name", assertThrows(SqlException.class, () -> e.runScript("test.rsb", "GET", new Record())).getMessage());
        assertEquals("x-Sheet&", engine("EXEC Test Name = @n, Opt = 1", null).runStatement(new int[1])[0].get("echo"));
    }

    @Test
    void updateWithoutIdReadsIdsFirst() throws Exception {
        ScriptEngine e = engine("UPDATE Items SET Name = @n, B = NULL WHERE Kind = 'a'", null);
        int[] affected = { -1 };
        Record row = e.runStatement(affected)[0];
        assertEquals("1,r1,x,,Name,null", affected[0] + "," + row.get("Id") + "," + row.get("Name") + "," + row.get("B") + "," + row.get("map:Name") + "," + row.get("Kind"));
        e.getContext().setProperty("Readonly", "true");
        assertThrows(SqlException.class, () -> e.runStatement(affected));
    }
}
