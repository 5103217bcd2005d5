/*
 * Checks ScriptRepository lookups: getScript ignores case and returns null for an unknown name,
 * googlesheets holds 16 scripts, the default repository lists names in upper case, and an unknown
 * repository is empty.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ScriptRepositoryTest {
    @Test
    void lookups() throws Exception {
        ScriptRepository r = ScriptRepository.forName("googlesheets");
        assertTrue(r.getScript("sys_Tables.rsd").contains("rsb:script"));
        assertNull(r.getScript("nothing.rsd"));
        assertEquals(16, r.getScriptNames().length);
        assertTrue(Arrays.asList(ScriptRepository.getDefault().getScriptNames()).contains("ADDWORKSHEET.RSB"));
        assertEquals(0, ScriptRepository.forName("other").getScriptNames().length);
    }
}
