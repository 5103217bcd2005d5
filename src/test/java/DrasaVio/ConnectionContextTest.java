package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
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
    void validateExpandsOtherThenRefusesBadValues() throws Exception {
        ConnectionContext c = context("Other", "Header=false; Timeout = 30");
        c.validate();
        assertEquals("false", c.getProperty("header"));
        assertEquals("30", c.getProperty("TIMEOUT"));
        context("ProxyAuthScheme", "ntlm").validate();
        context("Timeout", "").validate();
        for (String[] bad : new String[][] { { "Other", "Timeout=x" }, { "ProxyPort", "80a" }, { "InitiateOAuth", "ON" },
                { "FirewallType", "HTTP" }, { "TypeDetectionScheme", "Guess" }, { "ProxyAuthScheme", "KERBEROS" } }) {
            assertThrows(SqlException.class, () -> context(bad[0], bad[1]).validate(), bad[0]);
        }
    }

    @Test
    void logRollsOverPastMaxSize(@TempDir Path dir) throws Exception {
        File log = dir.resolve("driver.log").toFile();
        ConnectionContext c = context("Logfile", log.getPath());
        c.setProperty("MaxLogFileSize", "150");
        c.setProperty("Verbosity", "2");
        c.log("not written", 3);
        assertFalse(log.exists());
        String line = "x".repeat(98);
        for (int i = 0; i < 3; i++) {
            c.log(i + line, 2);
        }
        assertTrue(Files.readString(dir.resolve("driver.log.1")).endsWith("1" + line + System.lineSeparator()));
        assertTrue(Files.readString(log.toPath()).matches("\\S+ 2x+\\s+"));
    }
}
