/*
 * Tests the command-line entry. It covers option parsing and the refusal of licence keys whose
 * signature does not verify against the licence server. It also runs the main class in a child JVM
 * whose activation the local server refuses, and which then won't start without a licence.
 */
package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.*;
import java.util.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class CommandLineTest {
    @Test
    void options() throws Exception {
        // -nodeid is a flag and -connection takes the next argument; an unknown option throws.
        CommandLineOptions o = CommandLine.parse(new String[] {"-nodeid", "-connection", "a=b"});
        assertTrue(o.has(CommandLine.NODE_ID_OPTION) && !o.has(CommandLine.LICENSE_OPTION));
        assertEquals("a=b", o.get(CommandLine.CONNECTION_OPTION));
        assertThrows(Exception.class, () -> CommandLine.parse(new String[] {"-x"}));
    }

    @Test
    void keysNotSignedByTheServerAreRefused() throws Exception {
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate());
        Base64.Encoder b = Base64.getUrlEncoder();
        // The payload 'product;node;type' is base64url text, signed below by a freshly generated
        // EC key.
        String data = b.encodeToString(("14;" + Licensing.LIC_GETNODEID() + ";Full").getBytes());
        s.update(Base64.getUrlDecoder().decode(data));
        int[] status = {1};
        String key = data + "." + b.encodeToString(s.sign());
        // The signature can't verify against the licence server's key, so status drops from 1 to 0
        // and the type reads None.
        Licensing.checkRuntimeKey(14, getClass(), key, status);
        assertEquals(0, status[0]);
        assertEquals("None", LicenseInfo.LIC_TYPE_OF_LICENSE(key));
    }

    @Test
    void licenceRefusedServiceLocked(@TempDir Path home, @TempDir Path tmp) throws Exception {
        Path in = Files.writeString(tmp.resolve("in"), "Ann\nann@x.org\nKEY-1\n");
        StandInServer server = StandInServer.start(0, Path.of("stubs/data"));
        // The child JVM gets an empty user.home and sends HTTPS through the local server, trusting
        // its store, so activation reaches that server.
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + home, "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=" + server.getPort(), "-Djavax.net.ssl.trustStore="
            + server.getTrustStorePath(), "-Djavax.net.ssl.trustStorePassword=changeit", "cdata.jdbc.googlesheets.GoogleSheetsDriverMain", "-license"));
        // The server refuses KEY-1 with 403. The installer reports the body, and home stays empty,
        // so no key was written.
        assertTrue(main(cmd, in).endsWith("Error: The licence server refused the activation (HTTP 403): activation refused: unknown serial key\n"));
        assertEquals(0, home.toFile().list().length);
        // Without -license the same command runs the driver main, which stops for lack of a
        // licence.
        cmd.remove("-license");
        assertTrue(main(cmd, in).contains("Error: No valid licence"));
        server.stop();
    }

    /** Runs the program with its input read from a file, so that it may end before reading it. */
    static String main(List<String> cmd, Path in) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectInput(in.toFile()).start();
        String out = new String(p.getInputStream().readAllBytes());
        // Both runs must exit with 255, and the output is the failure message so a wrong exit
        // shows what the child printed.
        assertEquals(255, p.waitFor(), out);
        return out;
    }
}
