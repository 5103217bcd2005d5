/*
 * Tests two parts of ConnectionContext. validate() expands the Other property, a string of
 * semicolon-separated name=value pairs, into ordinary properties that can be read under any case,
 * and it rejects values it does not support. log() writes only messages at or below Verbosity, and
 * it moves the file aside once it grows past MaxLogFileSize. The context helper is also used by
 * ScriptEngineTest.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionContextTest {
    static ConnectionContext context(String name, String value) {
        ConnectionContext c = new ConnectionContext("test");
        c.setProperty(name, value);
        return c;
    }

    @Test
    void validate() throws Exception {
        ConnectionContext c = context("Other", "Header=false; Timeout = 30");
        c.validate();
        // Spaces around '=' are trimmed, and names ignore case: " Timeout = 30" reads back as "30"
        // through TIMEOUT.
        assertEquals("false30", c.getProperty("header") + c.getProperty("TIMEOUT"));
        // An empty Timeout passes validation.
        context("Timeout", "").validate();
        // Each pair is a property name and a value that validate must refuse, so the loop steps by
        // two.
        String[] bad = { "Other", "Timeout=x", "InitiateOAuth", "ON", "FirewallType", "HTTP", "TypeDetectionScheme", "Guess", "ProxyAuthScheme", "NTLM" };
        for (int i = 0; i < bad.length; i += 2) {
            ConnectionContext b = context(bad[i], bad[i + 1]);
            assertThrows(SqlException.class, b::validate);
        }
    }

    @Test
    void logRollsOver(@TempDir Path dir) throws Exception {
        Path log = dir.resolve("driver.log");
        ConnectionContext c = context("Logfile", log.toString());
        c.setProperty("MaxLogFileSize", "150");
        c.setProperty("Verbosity", "2");
        // Level 3 is above Verbosity 2, so nothing is written and the file is never created.
        c.log("not written", 3);
        assertFalse(Files.exists(log));
        String line = "x".repeat(98);
        for (int i = 0; i < 3; i++) {
            c.log(i + line, 2);
        }
        // Each entry is about 100 bytes against a 150-byte limit, so the rollover falls between
        // the second and third entries.
        assertTrue(Files.readString(dir.resolve("driver.log.1")).endsWith("1" + line + System.lineSeparator()));
        // The live file holds only the third entry: a prefix with no spaces, then the text.
        assertTrue(Files.readString(log).matches("\\S+ 2x+\\s+"));
    }
}
