/*
 * Runs Daemon.start against a local HTTPS server with stdin holding three statements, one per
 * line, and checks what it prints. A SELECT prints a tab-separated header and rows, an INSERT
 * prints an affected-row count, and an incomplete SELECT prints an "Error: " line.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class DaemonTest {
    @Test
    void runsStandardInput(@TempDir Path dir) throws Exception {
        StandInServer server = StandInServer.start(0, Path.of("stubs/data"));
        PrintStream out = System.out;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The bare SELECT on the last line fails to parse, so it produces the final, error line.
        System.setIn(new ByteArrayInputStream("SELECT Name, Amount FROM Sheet1\nINSERT INTO Sheet1 (Name) VALUES ('Gas')\nSELECT\n".getBytes()));
        System.setOut(new PrintStream(b));
        // The refreshed OAuth token is written under the temp directory through
        // OAuthSettingsLocation.
        new Daemon().start("ProxyAutoDetect=false;ProxyServer=127.0.0.1;ProxyPort=" + server.getPort() + ";SSLCert=" + server.getCertificatePath()
            + ";InitiateOAuth=REFRESH;OAuthRefreshToken=a;OAuthClientId=a;OAuthClientSecret=a;OAuthSettingsLocation=" + dir + "/o;Spreadsheet=Budget");
        // System.out is restored before the assertions, so a failure prints normally.
        System.setOut(out);
        server.stop();
        String[] lines = b.toString().split("\n");
        assertEquals("Name\tAmount", lines[0]);
        assertTrue(lines[1].startsWith("Rent\t1200"));
        assertEquals("1 row(s) affected", lines[lines.length - 2]);
        assertTrue(lines[lines.length - 1].startsWith("Error: "));
    }
}
