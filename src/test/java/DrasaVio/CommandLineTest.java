package DrasaVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

class CommandLineTest {
    @Test
    void options() throws Exception {
        CommandLineOptions o = CommandLine.parse(new String[] {"-nodeid", "-connection", "Spreadsheet=Budget"});
        assertTrue(o.has(CommandLine.NODE_ID_OPTION));
        assertFalse(o.has(CommandLine.LICENSE_OPTION));
        assertEquals("Spreadsheet=Budget", o.get(CommandLine.CONNECTION_OPTION));
        assertTrue(assertThrows(Exception.class, () -> CommandLine.parse(new String[] {"-x"})).getMessage().contains("-x"));
    }

    @Test
    void keysNotSignedByTheServerAreRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(256);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(g.generateKeyPair().getPrivate());
        byte[] data = ("14;" + Licensing.LIC_GETNODEID() + ";Full").getBytes();
        s.update(data);
        Base64.Encoder b = Base64.getUrlEncoder();
        String sig = "." + b.encodeToString(s.sign()), other = b.encodeToString(("14;" + Licensing.LIC_GETNODEID() + ";Site").getBytes());
        int[] status = {1};
        for (String key : new String[] {b.encodeToString(data) + sig, other + sig, other, "KEY-1"}) {
            Licensing.checkRuntimeKey(14, getClass(), key, status);
            assertEquals(0, status[0]);
            assertEquals("None", LicenseInfo.LIC_TYPE_OF_LICENSE(key));
        }
    }

    @Test
    void licenceServerRefusesAndServiceStaysLocked(@TempDir Path home) throws Exception {
        StandInServer server = StandInServer.start(0, Path.of("stubs/data"));
        try {
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home, "-Dhttps.proxyHost=127.0.0.1",
                "-Dhttps.proxyPort=" + server.getPort(), "-Djavax.net.ssl.trustStore=" + server.getTrustStorePath(),
                "-Djavax.net.ssl.trustStorePassword=changeit", "cdata.jdbc.googlesheets.GoogleSheetsDriverMain", "-license"));
            assertTrue(main(cmd).endsWith("Key: Error: The licence server refused the activation (HTTP 403): activation refused: unknown serial key\n"));
            assertEquals(0, home.toFile().list().length);
            cmd.remove("-license");
            assertTrue(main(cmd).contains("Error: No valid licence for Northwind"));
        } finally {
            server.stop();
        }
    }

    static String main(List<String> cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        p.getOutputStream().write("Ann\nann@x.org\nKEY-1\n".getBytes());
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(255, p.waitFor(), out);
        return out;
    }
}
