/*
 * Writes Test.rsb and items.RSD to a temp directory and runs them through a ScriptEngine whose
 * Location points there. The lookups use other cases of the name and extension than the files
 * have. readInfo parses the info block of built-in scripts in the default repository. runScript
 * checks required inputs, defaults, the check/else branch, method-specific blocks, and
 * ignoreprefix on call results. The UPDATE test shows a WHERE without Id yielding the Id from the
 * item script's GET block.
 */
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

    static ScriptEngine engine(String sql) throws Exception {
        // If Opt is given, out becomes lower-cased Name, a dash, Kind, then '&'; otherwise out is
        // Opt with the fallback none. The GET block sets m, and Echo adds ggl:echo, which
        // ignoreprefix=ggl exposes as echo.
        Files.writeString(dir.resolve("Test.rsb"), "<rsb:info><input name=Name required=true/><input name=Kind default=Sheet/>"
            + "</rsb:info><rsb:check attr=_input.Opt><rsb:set attr=out value=\"[Name | tolower()]-[_input.Kind]&amp;\"/><rsb:else>"
            + "<rsb:set attr=out value=\"[Opt | def('none')]\"/></rsb:else></rsb:check><rsb:script method=GET><rsb:set attr=m value=get /></rsb:script>"
            + "<rsb:call op=Echo out=o ignoreprefix=ggl><rsb:push item=o/></rsb:call>");
        Files.writeString(dir.resolve("items.RSD"), "<rsb:script method=GET><rsb:set attr=Id value=r1/></rsb:script>"
            + "<rsb:call op=Echo out=o><rsb:push item=o/></rsb:call>");
        ConnectionContext c = ConnectionContextTest.context("Location", dir.toString());
        return new ScriptEngine(c, new QueryState(0, SqlCommand.parse(sql), List.of(new Parameter("@n", "x")), c));
    }

    static String get(Record r, String... names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(r.get(n)).append(',');
        }
        return sb.toString();
    }

    @Test
    void readInfo() throws Exception {
        ScriptRepository r = ScriptRepository.getDefault();
        List<Record> info = ScriptEngine.readInfo(r.getScript("authenticate.rsb"));
        // Record 0 holds the info: attributes, and each later record describes one input or
        // output.
        assertEquals("Authenticate,User,input,true,", get(info.get(0), "info:title") + get(info.get(1), "name", "kind", "required"));
        info = ScriptEngine.readInfo(r.getScript("DOWNLOADDOCUMENT.RSB"));
        assertEquals("PDF,Size,output,long,", get(info.get(3), "default") + get(info.get(9), "ColumnName", "kind", "DataType"));
        assertEquals("GET,MERGE,POST,DELETE", ScriptEngine.readInfo(r.getScript("SYS_DATA.RSD")).get(0).get("info:methods"));
    }

    @Test
    void runScript() throws Exception {
        ScriptEngine e = engine("SELECT 1");
        Record in = new Record();
        in.set("Name", "ABC");
        // With POST and no Opt, out is none and the GET block never runs, so m is null; in.copy()
        // leaves in unchanged.
        assertEquals("none,null,", get(e.runScript("test.rsb", "POST", in.copy())[0], "out", "m"));
        in.set("Opt", "y");
        // Worked example: "ABC" lower-cased is abc, Kind defaults to Sheet, and &amp; decodes to
        // '&', giving "abc-Sheet&".
        assertEquals("abc-Sheet&,get,", get(e.runScript("test.rsb", "GET", in)[0], "echo", "m"));
        assertEquals("Missing required input: Name", assertThrows(SqlException.class, () -> e.runScript("test.rsb", "GET", new Record())).getMessage());
        // EXEC arguments become inputs, and @n binds "x".
        assertEquals("x-Sheet&", engine("EXEC Test Name = @n, Opt = 1").runStatement(new int[1])[0].get("echo"));
    }

    @Test
    void updateWithoutIdReadsIds() throws Exception {
        ScriptEngine e = engine("UPDATE Items SET Name = @n, B = NULL WHERE Kind = 'a'");
        int[] affected = { -1 };
        Record row = e.runStatement(affected)[0];
        // One row is affected, taking Id r1 from items.RSD and Name from @n. B = NULL arrives as
        // an empty value, and the WHERE column Kind is not set on the row.
        assertEquals("1,r1,x,,Name,null,", affected[0] + "," + get(row, "Id", "Name", "B", "map:Name", "Kind"));
        e.getContext().setProperty("Readonly", "true");
        // Setting Readonly on the same context makes the same UPDATE fail.
        assertThrows(SqlException.class, () -> e.runStatement(affected));
    }
}
